/*
 * Asks for one named item from one library as packet type 3, laid out as type byte, library name,
 * then item name. The stream constructor reads the two strings in that order. write and
 * writePacket emit matching bytes, and runHandler passes the packet to libraryItemRequestPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryItemRequestPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 3;
    private final String itemName;
    private final String libraryName;

    /**
     * Needs the stream positioned just past the type byte; reading the names in another order
     * would swap them.
     */
    public LibrarianLibraryItemRequestPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        itemName = in.readUTF();
    }

    /**
     * Item name first in the arguments, library name first on the wire.
     */
    public LibrarianLibraryItemRequestPacket(String name, String libraryName)
    {
        this.libraryName = libraryName;
        this.itemName = name;
    }

    public String getItemName()
    {
        return itemName;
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
                out.writeUTF(itemName);
                break;
        }
    }

    /**
     * Static counterpart of write for senders holding only the names; every version shares the
     * single default layout.
     */
    public static void writePacket(DataOutputStream out, int version, String itemName, String libraryName) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(itemName);
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryItemRequestPacket(this);
    }

    @Override
    public String toString()
    {
        return "{" + itemName + "," + libraryName + "}";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryItemRequestPacket) == false) return false;

        LibrarianLibraryItemRequestPacket other = (LibrarianLibraryItemRequestPacket) obj;
        // Both names must match; e.g. item intro in library main differs from intro in library
        // draft.
        return itemName.equals(other.itemName) && libraryName.equals(other.libraryName);
    }

}
