/*
 * Pairs a library name with a read-only flag as packet type 22: type byte, library name, then one
 * flag byte. The stream constructor turns the flag byte into a boolean. write and writePacket
 * encode it back as 1 or 0, and runHandler passes the packet to libraryReadOnlyFlagPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryReadOnlyFlagPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 22;
    private final boolean readOnly;
    private final String libraryName;

    /**
     * Starts at the library name; the type byte is expected to be consumed already.
     */
    public LibrarianLibraryReadOnlyFlagPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        // Only the byte value 1 counts as true; 0, 2 or 255 all read as false.
        readOnly = in.readUnsignedByte() == 1;
    }

    public LibrarianLibraryReadOnlyFlagPacket(String libraryName, boolean readOnly)
    {
        this.readOnly = readOnly;
        this.libraryName = libraryName;
    }

    public boolean readOnly()
    {
        return readOnly;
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
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                // true is sent as 1 and false as 0, which the reader maps back to the same
                // booleans.
                out.writeByte(readOnly ? 1 : 0);
                break;
        }
    }

    public static void writePacket(DataOutputStream out, int version, String libraryName, boolean readOnly) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeByte(readOnly ? 1 : 0);
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryReadOnlyFlagPacket(this);
    }

    @Override
    public String toString()
    {
        // E.g. LibrarianLibraryReadOnlyFlagPacket main,true.
        return "LibrarianLibraryReadOnlyFlagPacket " + libraryName + "," + readOnly;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryReadOnlyFlagPacket) == false) return false;

        LibrarianLibraryReadOnlyFlagPacket other = (LibrarianLibraryReadOnlyFlagPacket) obj;
        return libraryName.equals(other.libraryName) && (readOnly == other.readOnly);
    }
}
