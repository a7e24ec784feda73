package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the display driver for the sequence it shows; the reply is a SequencePacket. No body.
 */
public class SequenceQueryPacket extends DisplayDriverPacket
{
	public static final int PACKET_TYPE = 0x01;

	public SequenceQueryPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public SequenceQueryPacket(DataInputStream in) throws IOException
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
		h.sequenceQueryPacket(this);
	}

	@Override
	public String toString()
	{
		return "{SequenceQueryPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SequenceQueryPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
