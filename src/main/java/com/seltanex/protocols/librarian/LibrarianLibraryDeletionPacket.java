/*
 * Carries the name of a library in packet type 11, read from or written to a data stream as a type
 * byte followed by the name in modified UTF-8. A receiver builds it from a stream, and runHandler
 * then passes it to the handler's libraryDeletionPacket callback.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryDeletionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 11;
    private final String libraryName;

    /**
     * Reads only the name, so the caller must already have consumed the type byte that write puts
     * in front of it.
     */
    public LibrarianLibraryDeletionPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianLibraryDeletionPacket(String name)
    {
        libraryName = name;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        switch (version) {
            default:
                // The name goes out with writeUTF's two-byte length prefix; a name whose encoding
                // exceeds 65535 bytes makes this throw.
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                break;
        }
    }

    public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryDeletionPacket(this);
    }

    @Override
    public String toString()
    {
        return "LibrarianLibraryDeletionPacket for \"" + libraryName + "\"";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryDeletionPacket) == false) return false;

        LibrarianLibraryDeletionPacket other = (LibrarianLibraryDeletionPacket) obj;
        return libraryName.equals(other.libraryName);
    }
    
}
