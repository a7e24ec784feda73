/*
 * Sends the names of all items in a library as packet type 7: type byte, library name, a four-byte
 * signed count, then each name as modified UTF-8. The stream constructor rejects negative counts
 * and rebuilds the array. write and writePacket emit the same layout, and runHandler forwards the
 * packet to libraryItemListPacket. Equality needs the same library name and the same names in the
 * same order.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class LibrarianLibraryItemListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 7;
    private final String[] items;
    private final String libraryName;

    public LibrarianLibraryItemListPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        // The count is a signed int, so it is checked before use; -1 raises Invalid item count
        // (-1).
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid item count (" + count + ")");
        }
        // The list grows one string at a time, so memory follows the strings actually read rather
        // than the declared count; a stream that ends early stops with EOFException from readUTF.
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            list.add(in.readUTF());
        }
        // Converts to a plain array to match the array-taking constructor; zero names give an
        // empty array.
        items = list.toArray(new String[list.size()]);
    }

    /**
     * Holds the caller's array by reference.
     */
    public LibrarianLibraryItemListPacket(String[] items, String libraryName)
    {
        this.libraryName = libraryName;
        this.items = items;
    }

    public String[] getItems()
    {
        return items;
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
                // Written as four bytes to match the readInt on the receiving side.
                out.writeInt(items.length);
                for (int i = 0; i < items.length; i++) {
                    out.writeUTF(items[i]);
                }
                break;
        }
    }

    public static void writePacket(DataOutputStream out, int version, String[] items, String libraryName) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeInt(items.length);
                for (int i = 0; i < items.length; i++) {
                    out.writeUTF(items[i]);
                }
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryItemListPacket(this);
    }

    @Override
    public String toString()
    {
        return "{" + Arrays.toString(items) + "," + libraryName + "}";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryItemListPacket) == false) return false;

        LibrarianLibraryItemListPacket other = (LibrarianLibraryItemListPacket) obj;
        return libraryName.equals(other.libraryName) && Arrays.equals(items, other.items);
    }
}
