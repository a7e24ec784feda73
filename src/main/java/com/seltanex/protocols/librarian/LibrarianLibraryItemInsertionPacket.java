/*
 * Carries one item, either a Message or a NestedSequence, together with the library it goes into,
 * as packet type 1. Reading takes the library name, then a one-byte kind code that picks which
 * Sequence subtype parses the rest of the stream. Writing emits the type byte and library name and
 * leaves the item's own bytes to the item's write method, passing it a format version. runHandler
 * delivers the packet to libraryItemInsertionPacket.
 */
package com.seltanex.protocols.librarian;

import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryItemInsertionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 1;
    private final Sequence item;
    private final String libraryName;

    public LibrarianLibraryItemInsertionPacket (DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        // Kind 0 selects Message and 1 selects NestedSequence; each of those constructors reads
        // its own body from the same stream.
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                item = new Message(in);
                break;
            case 1:
                item = new NestedSequence(in);
                break;
            default:
                // Any other kind code aborts construction with an IOException naming the code,
                // e.g. 7 gives Unsupported data type (type 7).
                item = null;
                throw new IOException("Unsupported data type (type " + type + ")");
        }
    }

    /**
     * Stores the given item reference as passed.
     */
    public LibrarianLibraryItemInsertionPacket(Sequence item, String libraryName)
    {
        this.libraryName = libraryName;
        this.item = item;
    }

    public Sequence getItem ()
    {
        return item;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        // Version 0 asks the item for format 0; every other version, including negatives and
        // values above 1, asks for format 1.
        switch (version) {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                item.write(out,0);
                break;
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                item.write(out,1);
                break;
        }
    }

    /**
     * Same branches as write, for callers that have the item and library name but no packet
     * object.
     */
    public static void writePacket(DataOutputStream out, int version, Sequence item, String libraryName) throws IOException
    {
        switch (version) {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                item.write(out, 0);
                break;
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                item.write(out, 1);
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryItemInsertionPacket(this);
    }

    @Override
    public String toString()
    {
        // Item text first, then the library name after a comma.
        return item.toString() + "," + libraryName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryItemInsertionPacket) == false) return false;

        LibrarianLibraryItemInsertionPacket other = (LibrarianLibraryItemInsertionPacket) obj;
        // Compares library names first, then leaves item equality to the Sequence's own equals.
        return
            other.libraryName.equals(libraryName)
            && other.item.equals(item);
    }

}
