/*
 * Names one item to delete, as message type 8, whose payload is that name in modified UTF-8. write
 * and writePacket emit the type byte and then the name. The stream constructor reads only the
 * name, and runHandler passes the packet to the handler's itemDeletionPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianItemDeletionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 8;

    private final String itemName;

    /**
     * Reads the payload only. The type byte must already have been consumed, or it would be taken
     * as the first byte of the name's length.
     */
    public LibrarianItemDeletionPacket(DataInputStream in) throws IOException
    {
        itemName = in.readUTF();
    }

    public LibrarianItemDeletionPacket(String name)
    {
        itemName = name;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            out.writeUTF(itemName);
	            break;
            }
    }

    public static void writePacket(DataOutputStream out, int version, String itemName) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            out.writeUTF(itemName);
	            break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.itemDeletionPacket(this);
    }

    public String toString()
    {
        return "{" + itemName + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianItemDeletionPacket))
            return false;
        LibrarianItemDeletionPacket that = (LibrarianItemDeletionPacket)other;
        return that.itemName.equals(itemName);
    }
}
