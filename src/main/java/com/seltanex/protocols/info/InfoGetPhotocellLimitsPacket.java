package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the photocell limits; the reply is an InfoSetPhotocellLimitsPacket. No body.
 */
public class InfoGetPhotocellLimitsPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 13;

	public InfoGetPhotocellLimitsPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoGetPhotocellLimitsPacket(DataInput in) throws IOException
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
		h.getPhotocellLimitsPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoGetPhotocellLimitsPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoGetPhotocellLimitsPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
