package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks the information daemon to clear the notes of every component. No body.
 */
public class InfoClearNotesPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 10;

	public InfoClearNotesPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public InfoClearNotesPacket(DataInput in) throws IOException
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
		h.clearNotesPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoClearNotesPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoClearNotesPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
