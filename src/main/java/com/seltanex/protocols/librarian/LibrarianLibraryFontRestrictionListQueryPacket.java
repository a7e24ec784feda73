/*
 * Asks about the font restriction list of one library using packet type 17, whose body is only the
 * library name. The stream constructor, write and writePacket all share that layout, and
 * runHandler sends the packet to libraryFontRestrictionListQueryPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryFontRestrictionListQueryPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 17;
    private final String libraryName;

    /**
     * Reads the name directly, so the type byte has to be consumed by whoever chose this class
     * from it.
     */
    public LibrarianLibraryFontRestrictionListQueryPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianLibraryFontRestrictionListQueryPacket(String libraryName)
    {
        this.libraryName = libraryName;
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
                break;
        }
    }

    /**
     * Produces the same bytes as write for callers without an instance; version has no effect
     * because only the default branch exists.
     */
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
        packetHandler.libraryFontRestrictionListQueryPacket(this);
    }

    @Override
    public String toString()
    {
        return "LibrarianLibraryFontRestrictionListQueryPacket for \"" + libraryName + "\"";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryFontRestrictionListQueryPacket) == false) return false;

        LibrarianLibraryFontRestrictionListQueryPacket other = (LibrarianLibraryFontRestrictionListQueryPacket) obj;
        // Equality depends only on the library name, so two queries for the same library are
        // interchangeable.
        return libraryName.equals(other.libraryName);
    }
}
