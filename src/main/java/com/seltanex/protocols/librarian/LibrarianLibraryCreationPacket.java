/*
 * Names a library to create, as message type 10, whose payload is that name in modified UTF-8.
 * write delegates to the static writePacket, so both emit the same type byte and name. The stream
 * constructor reads the name back, and runHandler passes the packet to the handler's
 * libraryCreationPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryCreationPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 10;

    private final String libraryName;

    /**
     * Starts at the name's two-byte length. Whoever chose this class is expected to have read the
     * type byte already.
     */
    public LibrarianLibraryCreationPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianLibraryCreationPacket(String name)
    {
        libraryName = name;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, libraryName);
    }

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
        packetHandler.libraryCreationPacket(this);
    }

    public String toString()
    {
        return "{" + libraryName + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianLibraryCreationPacket))
            return false;
        LibrarianLibraryCreationPacket that = (LibrarianLibraryCreationPacket)other;
        return libraryName.equals(that.libraryName);
    }
}
