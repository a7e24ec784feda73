/*
 * Pairs a library name with the name of an auxiliary library to detach from it, as message type
 * 27. The wire order is libraryName then detachLibraryName, and the stream constructor reads them
 * that way. The object constructor and writePacket take detachLibraryName first instead.
 * runHandler passes the packet to the handler's auxiliaryLibraryDetachmentPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryDetachmentPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 27;
    
    private final String libraryName;
    private final String detachLibraryName;

    public LibrarianAuxiliaryLibraryDetachmentPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        detachLibraryName = in.readUTF();
    }

    /**
     * Takes the detach name first and the library name second, the opposite of how the names
     * travel on the wire. A call with the arguments swapped still compiles but exchanges the two
     * names.
     */
    public LibrarianAuxiliaryLibraryDetachmentPacket(String detachLibraryName, String libraryName)
    {
        this.libraryName = libraryName;
        this.detachLibraryName = detachLibraryName;
    }

    public String getDetachLibraryName()
    {
        return detachLibraryName;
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
                out.writeUTF(detachLibraryName);
                break;
            }
    }

    /**
     * Static twin of write: type byte, library name, then detach name, whichever order the
     * parameters arrive in. Every version takes the default branch, so the output never varies by
     * version.
     */
    public static void writePacket(DataOutputStream out, int version, String detachLibraryName, String libraryName) throws IOException
    {
        switch(version)
            {
	    default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(detachLibraryName);
                break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryDetachmentPacket(this);
    }

    public String toString()
    {
        return "{" + (detachLibraryName) + "," + (libraryName) + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianAuxiliaryLibraryDetachmentPacket))
            return false;
        LibrarianAuxiliaryLibraryDetachmentPacket that = (LibrarianAuxiliaryLibraryDetachmentPacket)other;
        return that.libraryName.equals(libraryName) && that.detachLibraryName.equals(detachLibraryName);
    }
}
