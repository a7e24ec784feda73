package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the current EMS readings; the reply is an InfoEmsCurrentDataPacket. No body.
 */
public class InfoEmsCurrentDataRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 36;

	public InfoEmsCurrentDataRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoEmsCurrentDataRequestPacket(DataInput in) throws IOException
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
		h.emsCurrentDataRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoEmsCurrentDataRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoEmsCurrentDataRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
