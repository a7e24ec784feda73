package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the unit time; the reply is an InfoSetTimePacket. No body.
 */
public class InfoGetTimePacket extends InfoPacket
{
	public static final int PACKET_TYPE = 11;

	public InfoGetTimePacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoGetTimePacket(DataInput in) throws IOException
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
		h.getTimePacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoGetTimePacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoGetTimePacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
