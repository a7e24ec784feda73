/*
 * Reports the auxiliary libraries of one library as message type 29. The payload is the library
 * name, a 16-bit count and that many names, each name in modified UTF-8. write and writePacket
 * produce it, and the stream constructor reads it back in the same order. runHandler passes the
 * packet to the handler's auxiliaryLibraryListPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class LibrarianAuxiliaryLibraryListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 29;

    private final String libraryName;
    private final String[] auxLibraries;

    public LibrarianAuxiliaryLibraryListPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        // The count is read as unsigned, so it lies in 0..65535. A count of zero yields an empty
        // array, and a stream that ends before all the names arrive makes readUTF throw.
        int count = in.readUnsignedShort();
        auxLibraries = new String[count];
        for(int i = 0; i < count; i++)
            auxLibraries[i] = in.readUTF();
    }

    /**
     * Keeps the caller's array reference as it is, and getAuxiliaryLibraries hands that same
     * reference back.
     */
    public LibrarianAuxiliaryLibraryListPacket(String[] auxLibraries, String libraryName)
    {
        this.libraryName = libraryName;
        this.auxLibraries = auxLibraries;
    }

    public String[] getAuxiliaryLibraries()
    {
        return auxLibraries;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
            {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);

                // writeShort keeps only the low 16 bits, and the reader treats them as unsigned,
                // so the count survives a round trip only for 0 to 65535 names. For example, 3
                // names give the bytes 0x00 0x03.
                out.writeShort(auxLibraries.length);

                for(int i = 0; i < auxLibraries.length; i++)
                    out.writeUTF(auxLibraries[i]);
                break;
            }
    }
    
    public static void writePacket(DataOutputStream out, int version, String[] auxLibraries, String libraryName) throws IOException
    {
        switch(version)
            {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);

                out.writeShort(auxLibraries.length);

                for(int i = 0; i < auxLibraries.length; i++)
                    out.writeUTF(auxLibraries[i]);
                break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryListPacket(this);
    }

    public String toString()
    {
        return "{" + Arrays.toString(auxLibraries) + "," + libraryName + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianAuxiliaryLibraryListPacket))
            return false;
        LibrarianAuxiliaryLibraryListPacket that = (LibrarianAuxiliaryLibraryListPacket)other;
        return that.libraryName.equals(libraryName) && Arrays.equals(that.auxLibraries, auxLibraries);
    }
}
