/*
 * Names one font and one library in packet type 16; on the wire the library name comes before the
 * font name, each as a length-prefixed modified UTF-8 string. Instances come from a stream or from
 * the two-string constructor. write and the static writePacket produce identical bytes, and
 * runHandler dispatches the packet to libraryFontRestrictionListDeletionPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryFontRestrictionListDeletionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 16;
    private final String fontName;
    private final String libraryName;

    /**
     * Starts at the library name, so the packet's type byte must already have been read; the field
     * order here has to match write.
     */
    public LibrarianLibraryFontRestrictionListDeletionPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        fontName = in.readUTF();
    }

    /**
     * Arguments are font first and library second, the reverse of the wire order.
     */
    public LibrarianLibraryFontRestrictionListDeletionPacket(String fontName, String libraryName)
    {
        this.libraryName = libraryName;
        this.fontName = fontName;
    }

    public String getFontName()
    {
        return fontName;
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
                out.writeUTF(fontName);
                break;
        }
    }

    /**
     * Lets a sender emit the packet without building an object; every version takes the default
     * branch, so the version argument changes nothing.
     */
    public static void writePacket(DataOutputStream out, int version, String fontName, String libraryName) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeUTF(fontName);
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryFontRestrictionListDeletionPacket(this);
    }

    @Override
    public String toString()
    {
        return "{" + fontName + "," + libraryName + "}";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryFontRestrictionListDeletionPacket) == false) return false;

        LibrarianLibraryFontRestrictionListDeletionPacket other = (LibrarianLibraryFontRestrictionListDeletionPacket) obj;
        return
            fontName.equals(other.fontName)
            && libraryName.equals(other.libraryName);
    }
}
