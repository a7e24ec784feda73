package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for one font file by name; the reply is an InfoFontPacket.
 */
public class InfoGetFontPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 24;

	public final String fontName;

	public InfoGetFontPacket(String fontName)
	{
		this.fontName = fontName;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoGetFontPacket(DataInput in) throws IOException
	{
		fontName = in.readUTF();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, fontName);
	}

	public static void writePacket(DataOutput out, int version, String fontName) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(fontName);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.getFontPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoGetFontPacket" + ": " + fontName + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoGetFontPacket)) return false;
		InfoGetFontPacket other = (InfoGetFontPacket) o;
		return java.util.Objects.equals(fontName, other.fontName);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(fontName));
	}
}
