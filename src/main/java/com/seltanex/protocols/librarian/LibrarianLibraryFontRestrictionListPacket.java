/*
 * Moves a library's list of font names as packet type 14: type byte, library name, a two-byte
 * count, then each font as a modified UTF-8 string. Reading and writing mirror each other, and
 * runHandler hands the packet to libraryFontRestrictionListPacket. Equality compares the font
 * arrays element by element with Arrays.equals, so the same fonts in a different order are not
 * equal.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class LibrarianLibraryFontRestrictionListPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 14;
    private final String[] fonts;
    private final String libraryName;

    /**
     * The count is read unsigned, so it falls in 0 to 65535; a count of zero gives an empty array
     * rather than null.
     */
    public LibrarianLibraryFontRestrictionListPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        int count = in.readUnsignedShort();
        // Sized up front from the count; a stream that ends early makes readUTF throw EOFException
        // partway through filling it.
        fonts = new String[count];
        for (int i = 0; i < count; i++) {
            fonts[i] = in.readUTF();
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getFontRestrictions and
     * in what write sends.
     */
    public LibrarianLibraryFontRestrictionListPacket(String[] fonts, String libraryName)
    {
        this.libraryName = libraryName;
        this.fonts = fonts;
    }

    public String[] getFontRestrictions()
    {
        return fonts;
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
                // The count precedes the names so the reader knows how many strings to take before
                // the next packet begins.
                out.writeShort(fonts.length);
                for (int i = 0; i < fonts.length; i++) {
                    out.writeUTF(fonts[i]);
                }
                break;
        }
    }

    public static void writePacket(DataOutputStream out, int version, String[] fonts, String libraryName) throws IOException
    {
        switch (version) {
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(libraryName);
                out.writeShort(fonts.length);
                for (int i = 0; i < fonts.length; i++) {
                    out.writeUTF(fonts[i]);
                }
                break;
        }
    }

    @Override
    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.libraryFontRestrictionListPacket(this);
    }

    @Override
    public String toString()
    {
        return "{" + Arrays.toString(fonts) + "," + libraryName + "}";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryFontRestrictionListPacket) == false) return false;

        LibrarianLibraryFontRestrictionListPacket other = (LibrarianLibraryFontRestrictionListPacket) obj;
        return
            Arrays.equals(fonts, other.fonts)
            && libraryName.equals(other.libraryName);
    }
}
