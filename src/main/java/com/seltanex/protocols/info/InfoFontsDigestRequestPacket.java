package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the MD5 digest of the installed fonts; the reply is an InfoFontsDigestPacket. No body.
 */
public class InfoFontsDigestRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 20;

	public InfoFontsDigestRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoFontsDigestRequestPacket(DataInput in) throws IOException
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
		h.fontsDigestRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontsDigestRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoFontsDigestRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
