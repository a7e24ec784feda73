/*
 * Identifies one item inside one library for packet type 9, serialized as type byte, library name,
 * then item name. write delegates to the static writePacket, so both produce identical bytes.
 * runHandler passes the packet to libraryItemDeletionPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryItemDeletionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 9;
    private final String itemName;
    private final String libraryName;

    /**
     * Begins at the library name, so the type byte must already be read; the order must stay in
     * step with writePacket.
     */
    public LibrarianLibraryItemDeletionPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        itemName = in.readUTF();
    }

    /**
     * The item name comes first in the arguments but second on the wire.
     */
    public LibrarianLibraryItemDeletionPacket(String name, String libraryName)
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
        // Routing through writePacket keeps a single definition of the layout for both instance
        // and static senders.
        writePacket(out, version, itemName, libraryName);
    }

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
        packetHandler.libraryItemDeletionPacket(this);
    }

    @Override
    public String toString()
    {
        // Example output: Library Item Deletion Packet for main:intro.
        return "Library Item Deletion Packet for " + libraryName + ":" + itemName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryItemDeletionPacket) == false) return false;

        LibrarianLibraryItemDeletionPacket other = (LibrarianLibraryItemDeletionPacket) obj;
        return
            itemName.equals(other.itemName)
            && libraryName.equals(other.libraryName);
    }

}
