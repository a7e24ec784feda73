/*
 * Acknowledges an insertion by naming a library and a title, as message type 18. write forwards to
 * writePacket, so there is a single encoding: type byte, library name, title, with each string as
 * a two-byte length and its modified UTF-8 bytes. The stream constructor reads the two names back
 * in that order, and runHandler passes the packet to the handler's insertionAcknowledgementPacket
 * method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianInsertionAcknowledgementPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 18;

    /**
     * These fields are package-private, so code in this package may read them without the getters.
     */
    final String libraryName;
    final String title;

    public LibrarianInsertionAcknowledgementPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        title = in.readUTF();
    }

    public LibrarianInsertionAcknowledgementPacket(String libraryName, String title)
    {
        this.libraryName = libraryName;
        this.title = title;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    public String getTitle()
    {
        return title;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, libraryName, title);
    }


    public static void writePacket(DataOutputStream out, int version, String libraryName, String title) throws IOException
    {
        switch(version)
            {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(title);
                break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.insertionAcknowledgementPacket(this);
    }

    @Override
    public String toString()
    {
        return "{" + libraryName + "," + title + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianInsertionAcknowledgementPacket))
            return false;
        LibrarianInsertionAcknowledgementPacket that = (LibrarianInsertionAcknowledgementPacket)other;
        // Two packets are equal only when both the library name and the title match exactly under
        // String.equals.
        return that.libraryName.equals(libraryName) && that.title.equals(title);
    }
}
