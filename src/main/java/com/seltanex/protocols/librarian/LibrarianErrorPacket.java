/*
 * Reports an error as message type 20, carrying a numeric code and a text. The payload is the code
 * as a four-byte big-endian int, then the text in modified UTF-8. write and writePacket produce
 * that, and the stream constructor reads the fields in the same order. runHandler passes the
 * packet to the handler's errorPacket method.
 */
package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LibrarianErrorPacket extends LibrarianPacket
{
    public static int PACKET_TYPE = 20;

    private final String errorString;
    private final int errorCode;

    /**
     * Reads the code first and the text second, matching write. toString lists them the other way
     * round, text then code.
     */
    public LibrarianErrorPacket(DataInputStream in) throws IOException
    {
        errorCode = in.readInt();
        errorString = in.readUTF();
    }

    public LibrarianErrorPacket(int errorCode, String errorString)
    {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getError()
    {
        return errorString;
    }

    public void write(DataOutputStream out, int version) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            out.writeInt(errorCode);
	            out.writeUTF(errorString);
	            break;
            }
    }

    public static void writePacket(DataOutputStream out, int version, int errorCode, String errorString) throws IOException
    {
        switch(version)
            {
            default:
	            out.writeByte(PACKET_TYPE);
	            out.writeInt(errorCode);
	            out.writeUTF(errorString);
	            break;
            }
    }

    public void runHandler(LibrarianPacketHandler packetHandler)
    {
        packetHandler.errorPacket(this);
    }

    public String toString()
    {
        return "{" + errorString + "," + errorCode + "}";
    }

    public boolean equals(Object other)
    {
        if(!(other instanceof LibrarianErrorPacket))
            return false;
        LibrarianErrorPacket that = (LibrarianErrorPacket)other;
        // Both the code and the text must match, so two packets with the same code but different
        // wording are not equal.
        return that.errorCode == errorCode && that.errorString.equals(errorString);
    }

}
