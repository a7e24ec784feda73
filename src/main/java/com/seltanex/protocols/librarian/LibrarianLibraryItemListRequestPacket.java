/*
 * Requests the item list of a named library with packet type 5, whose body is only that name.
 * write forwards to writePacket, which writes while holding the stream's lock, and runHandler
 * calls libraryItemListRequestPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryItemListRequestPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 5;
    private final String libraryName;

    /**
     * The type byte is assumed already read; only the name follows it.
     */
    public LibrarianLibraryItemListRequestPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
    }

    public LibrarianLibraryItemListRequestPacket(String libraryName)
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
        writePacket(out, version, libraryName);
    }

    public static void writePacket(DataOutputStream out, int version, String libraryName) throws IOException
    {
        switch (version) {
            default:
                // Holding the stream's monitor stops other writers that lock the same stream from
                // slipping bytes between the type byte and the name.
                synchronized (out) {
                    out.writeByte(PACKET_TYPE);
                    out.writeUTF(libraryName);
                }
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryItemListRequestPacket(this);
    }

    @Override
    public String toString()
    {
        return "LibrarianLibraryItemListRequestPacket for \"" + libraryName + "\"";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryItemListRequestPacket) == false) return false;

        LibrarianLibraryItemListRequestPacket other = (LibrarianLibraryItemListRequestPacket) obj;
        return libraryName.equals(other.libraryName);
    }
}
