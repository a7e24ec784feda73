/*
 * Asks for one item by name as message type 2, with the name in modified UTF-8 as the whole
 * payload. write and writePacket emit the type byte and then the name. The stream constructor
 * reads the name alone, and runHandler passes the packet to the handler's itemRequestPacket
 * method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianItemRequestPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 2;

    private final String itemName;

    public LibrarianItemRequestPacket(DataInputStream in) throws IOException
    {
        itemName = in.readUTF();
    }

    public LibrarianItemRequestPacket(String name)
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
        packetHandler.itemRequestPacket(this);
    }

    /**
     * Unlike the sibling packets, which print their fields in braces, this returns a readable
     * sentence with the item name in double quotes. For an item named abc it gives Item Request
     * Packet for "abc".
     */
    public String toString()
    {
        return "Item Request Packet for \"" + itemName + "\"";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianItemRequestPacket))
            return false;
        LibrarianItemRequestPacket that = (LibrarianItemRequestPacket)other;
        return itemName.equals(that.itemName);
    }
}
