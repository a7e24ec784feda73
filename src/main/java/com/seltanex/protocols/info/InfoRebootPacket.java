package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the unit to reboot. No body.
 */
public class InfoRebootPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 26;

	public InfoRebootPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoRebootPacket(DataInput in) throws IOException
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
		h.rebootPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoRebootPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoRebootPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
