/*
 * Carries a font name and a library name in packet type 15, written as type byte, library name,
 * then font name. The stream constructor reads the two strings back in that order. write and
 * writePacket produce the same bytes, and runHandler routes the packet to
 * libraryFontRestrictionListInsertionPacket.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianLibraryFontRestrictionListInsertionPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 15;
    private final String fontName;
    private final String libraryName;

    /**
     * Expects the type byte to be gone from the stream already; reading stops right after the font
     * name.
     */
    public LibrarianLibraryFontRestrictionListInsertionPacket(DataInputStream in) throws IOException
    {
        libraryName = in.readUTF();
        fontName = in.readUTF();
    }

    /**
     * Takes the font before the library, while the stream holds them the other way round.
     */
    public LibrarianLibraryFontRestrictionListInsertionPacket(String fontName, String libraryName)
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
     * Static twin of write for callers that hold only the two strings; any version value yields
     * the same layout.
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
        packetHandler.libraryFontRestrictionListInsertionPacket(this);
    }

    @Override
    public String toString()
    {
        // Font first, then library, e.g. {serif,main}.
        return "{" + fontName + "," + libraryName + "}";
    }

    @Override
    public boolean equals(Object obj)
    {
        if ((obj instanceof LibrarianLibraryFontRestrictionListInsertionPacket) == false) return false;

        LibrarianLibraryFontRestrictionListInsertionPacket other = (LibrarianLibraryFontRestrictionListInsertionPacket) obj;
        return
            fontName.equals(other.fontName)
            && libraryName.equals(other.libraryName);
    }
}
