/*
 * Asks for the auxiliary library list of one named library as message type 28, whose payload is
 * just that name in modified UTF-8. write and writePacket emit the type byte and then the name.
 * The stream constructor reads the name alone, and runHandler passes the packet to the handler's
 * auxiliaryLibraryListQueryPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryListQueryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 28;
    
    private final String libraryName;

    /**
     * Expects the stream to be positioned just past the type byte, at the two-byte length that
     * begins the name.
     */
    public LibrarianAuxiliaryLibraryListQueryPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianAuxiliaryLibraryListQueryPacket(String libraryName)
    {
        this.libraryName = libraryName;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
            {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                break;
            }
    }

    /**
     * Static form of write for senders that have only the name. The version argument does not
     * change the output.
     */
    public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException
    {
        switch(version)
            {
	    default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryListQueryPacket(this);
    }

    public String toString()
    {
        return "{" + libraryName + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianAuxiliaryLibraryListQueryPacket))
            return false;
        LibrarianAuxiliaryLibraryListQueryPacket that = (LibrarianAuxiliaryLibraryListQueryPacket)other;
        return that.libraryName.equals(libraryName);
    }
}
