package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Carries the font list (the text of fontList.txt).
 */
public class InfoFontListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 17;

	private final String text;

	public InfoFontListPacket(String text)
	{
		this.text = text;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoFontListPacket(DataInput in) throws IOException
	{
		text = in.readUTF();
	}

	public String getText()
	{
		return text;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, text);
	}

	public static void writePacket(DataOutput out, int version, String text) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(text);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontListPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontListPacket" + ": " + text + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoFontListPacket)) return false;
		InfoFontListPacket other = (InfoFontListPacket) o;
		return java.util.Objects.equals(text, other.text);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(text));
	}
}
