/*
 * Carries one Sequence item to insert, as message type 0. Reading takes a tag byte that picks the
 * concrete type, Message or NestedSequence, and lets that class read the rest of the stream.
 * Writing emits the packet type byte and hands the stream to the item's own write, passing 0 for
 * protocol version 0 and 1 for any other version. runHandler passes the packet to the handler's
 * itemInsertionPacket method.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianItemInsertionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 0;

    private final Sequence item;

    public LibrarianItemInsertionPacket(DataInputStream in) throws IOException
    {
		// The tag is read as unsigned, so it lies in 0..255. Any tag other than 0 or 1 ends
		// construction with an IOException; a tag of 7, for example, gives the message
		// "Unsupported data type (type 7)".
		int type = in.readUnsignedByte();
		// 0 = plain message, 1 = nested sequence
		switch (type)
		{
		    case 0:
		    	item = new Message(in);
		    	break;
		    case 1:
		    	item = new NestedSequence(in);
		    	break;
		    default:
				item = null;
				throw new IOException("Unsupported data type (type " + type + ")");
		}
    }

    public LibrarianItemInsertionPacket(Sequence item)
    {
        this.item = item;
    }

    public Sequence getItem()
    {
        return item;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
		switch(version)
		{
		    case 0:
				out.writeByte(PACKET_TYPE);
				item.write(out, 0);
				break;
		    default:
				out.writeByte(PACKET_TYPE);
				item.write(out, 1);
				break;
		}
    }

    public static void writePacket(DataOutputStream out, int version, Sequence item) throws IOException
    {
		switch(version)
		{
		    case 0:
				out.writeByte(PACKET_TYPE);
				item.write(out, 0);
				break;
		    default:
				out.writeByte(PACKET_TYPE);
				item.write(out, 1);
				break;
		}
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.itemInsertionPacket(this);
    }

    public String toString()
    {
        return "{" + item.toString() + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianItemInsertionPacket))
            return false;
        LibrarianItemInsertionPacket that = (LibrarianItemInsertionPacket)other;
        return that.item.equals(item);
    }
}
