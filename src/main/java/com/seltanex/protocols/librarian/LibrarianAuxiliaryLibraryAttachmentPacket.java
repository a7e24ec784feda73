/*
 * Pairs a library name with the name of an auxiliary library to attach to it, as message type 26.
 * On the wire libraryName comes before attachLibraryName, and the stream constructor reads them in
 * that order. The object constructor and writePacket both take attachLibraryName first. runHandler
 * passes the packet to the handler's auxiliaryLibraryAttachmentPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianAuxiliaryLibraryAttachmentPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 26;
    
    private final String libraryName;
    private final String attachLibraryName;

    public LibrarianAuxiliaryLibraryAttachmentPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        attachLibraryName = in.readUTF();
    }

    /**
     * Argument order is attach name, then library name, which is the reverse of the wire order.
     * Swapping the two arguments at a call site would exchange the names as the receiving side
     * sees them.
     */
    public LibrarianAuxiliaryLibraryAttachmentPacket(String attachLibraryName, String libraryName)
    {
        this.libraryName = libraryName;
        this.attachLibraryName = attachLibraryName;
    }

    public String getAttachLibraryName()
    {
        return attachLibraryName;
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
                out.writeUTF(attachLibraryName);
                break;
            }
    }

    /**
     * Writes the type byte, then the two names in wire order with the library first, whatever the
     * order of the parameters. The version argument does not change the bytes.
     */
    public static void writePacket(DataOutputStream out, int version, String attachLibraryName, String libraryName) throws IOException
    {
        switch(version)
            {
	    default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(attachLibraryName);
                break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.auxiliaryLibraryAttachmentPacket(this);
    }

    public String toString()
    {
        return "{" + (attachLibraryName) + "," + (libraryName) + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianAuxiliaryLibraryAttachmentPacket))
            return false;
        LibrarianAuxiliaryLibraryAttachmentPacket that = (LibrarianAuxiliaryLibraryAttachmentPacket)other;
        return that.libraryName.equals(libraryName) && that.attachLibraryName.equals(attachLibraryName);
    }
}
