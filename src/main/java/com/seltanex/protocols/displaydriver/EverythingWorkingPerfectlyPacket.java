package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the peer that the display works without faults. No body.
 */
public class EverythingWorkingPerfectlyPacket extends DisplayDriverPacket
{
	public static final int PACKET_TYPE = 0x07;

	public EverythingWorkingPerfectlyPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public EverythingWorkingPerfectlyPacket(DataInputStream in) throws IOException
	{
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version);
	}

	public static void writePacket(DataOutputStream out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}

	@Override
	public int packetType()
	{
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler h)
	{
		h.everythingWorkingPerfectlyPacket(this);
	}

	@Override
	public String toString()
	{
		return "{EverythingWorkingPerfectlyPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof EverythingWorkingPerfectlyPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
