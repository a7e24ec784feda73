package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the font list text; the reply is an InfoFontListPacket. No body.
 */
public class InfoFontListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 16;

	public InfoFontListRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoFontListRequestPacket(DataInput in) throws IOException
	{
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version);
	}

	public static void writePacket(DataOutput out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontListRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontListRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoFontListRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
