/*
 * Carries the names of every library as packet type 31: type byte, a four-byte count, then each
 * name in modified UTF-8. There is no single library name field here, only the array. The stream
 * constructor checks the count and rebuilds the array, write delegates to writePacket, and
 * runHandler hands the packet to libraryListPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class LibrarianLibraryListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 31;
    private final String[] libraries;

    public LibrarianLibraryListPacket(DataInputStream in) throws IOException
    {
        // A negative count stops parsing with an IOException; zero yields an empty array.
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Invalid library count (" + count + ")");
        }
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            list.add(in.readUTF());
        }
        libraries = list.toArray(new String[list.size()]);
    }

    /**
     * The array is stored as given.
     */
    public LibrarianLibraryListPacket(String[] libraries)
    {
        this.libraries = libraries;
    }

    public String[] getLibraries()
    {
        return libraries;
    }

    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, libraries);
    }

    public static void writePacket(DataOutputStream out, int version, String[] libraries) throws IOException
    {
        // Only the default branch exists, so the version value never changes the bytes.
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeInt(libraries.length);
                for (int i = 0; i < libraries.length; i++) {
                    out.writeUTF(libraries[i]);
                }
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryListPacket(this);
    }

    @Override
    public String toString()
    {
        return "LibrarianLibraryListPacket for \"" + Arrays.toString(libraries) + "\"";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryListPacket) == false) return false;

        LibrarianLibraryListPacket other = (LibrarianLibraryListPacket) obj;
        // Element-wise comparison, so the same names in a different order are not equal.
        return Arrays.equals(libraries, other.libraries);
    }
}
