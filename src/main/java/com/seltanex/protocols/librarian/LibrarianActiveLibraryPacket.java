/*
 * Carries one library name as protocol message type 13. write and writePacket both emit the type
 * byte and then the name in modified UTF-8; the stream constructor reads the name back, and
 * runHandler passes the packet to the handler's activeLibraryPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianActiveLibraryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 13;

    private final String libraryName;

    /**
     * Reads only the payload. The caller must already have taken the type byte that write puts
     * first off the stream, or that byte would be read as part of the name's length.
     */
    public LibrarianActiveLibraryPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianActiveLibraryPacket(String name)
    {
        libraryName = name;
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
     * Emits the same bytes as write without building a packet object. Every version takes the
     * default branch, so the bytes do not depend on version.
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

    public int packetType()
    {
        return PACKET_TYPE;
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.activeLibraryPacket(this);
    }

    public String toString()
    {
        return "{" + libraryName + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianActiveLibraryPacket))
            return false;
        LibrarianActiveLibraryPacket that = (LibrarianActiveLibraryPacket)other;
        return that.libraryName.equals(libraryName);
    }

}
