/*
 * Acknowledges a deletion by naming the library and the title, as message type 19. write delegates
 * to the static writePacket, so both paths share one encoding: type byte, library name, title. The
 * stream constructor reads the two strings in that same order, and runHandler passes the packet to
 * the handler's deletionAcknowledgementPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianDeletionAcknowledgementPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 19;

    /**
     * These fields are package-private, so other classes in this package can read them directly as
     * well as through getLibrary and getTitle.
     */
    final String libraryName;
    final String title;

    public LibrarianDeletionAcknowledgementPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        title = in.readUTF();
    }

    public LibrarianDeletionAcknowledgementPacket(String libraryName, String title)
    {
        this.libraryName = libraryName;
        this.title = title;
    }

    public String getLibrary()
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

    /**
     * Each string goes out as a two-byte length followed by its modified UTF-8 bytes. writeUTF
     * throws if an encoded string exceeds 65535 bytes.
     */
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
        packetHandler.deletionAcknowledgementPacket(this);
    }

    public String toString()
    {
        return "{" + libraryName + "," + title + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianDeletionAcknowledgementPacket))
            return false;
        LibrarianDeletionAcknowledgementPacket that = (LibrarianDeletionAcknowledgementPacket)other;
        return that.libraryName.equals(libraryName) && that.title.equals(title);
    }
}
