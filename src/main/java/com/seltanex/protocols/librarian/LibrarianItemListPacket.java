/*
 * Lists item names as message type 6. The payload is a four-byte signed count followed by that
 * many names in modified UTF-8. write and writePacket emit it after the type byte, and the stream
 * constructor checks the count and then reads the names back in order. runHandler passes the
 * packet to the handler's itemListPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LibrarianItemListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 6;

    private final String[] items;

    public LibrarianItemListPacket(DataInputStream in) throws IOException
    {
        // A negative count, such as -1 from the bytes 0xFF 0xFF 0xFF 0xFF, is rejected with an
        // IOException before any name is read. A count of zero gives an empty array.
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Invalid item count (" + count + ")");
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++)
            list.add(in.readUTF());
        items = list.toArray(new String[list.size()]);
    }

    public LibrarianItemListPacket(String[] items)
    {
        this.items = items;
    }

    public String[] getItems()
    {
        return items;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            // The count is written as a full int, so unlike the 16-bit count in the auxiliary
	            // list any array length fits. For example, two names are preceded by the bytes
	            // 0x00 0x00 0x00 0x02.
	            out.writeInt(items.length);
	            for (int i = 0; i < items.length; i++) {
	            out.writeUTF(items[i]);
	            }
	            break;
            }
    }

    public static void writePacket(DataOutputStream out, int version, String[] items) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            out.writeInt(items.length);
	            for (int i = 0; i < items.length; i++) {
	            out.writeUTF(items[i]);
	            }
	            break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.itemListPacket(this);
    }

    public String toString()
    {
        return "{" + Arrays.toString(items) + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianItemListPacket))
            return false;
        LibrarianItemListPacket that = (LibrarianItemListPacket)other;
        return Arrays.equals(items, that.items);
    }
}
