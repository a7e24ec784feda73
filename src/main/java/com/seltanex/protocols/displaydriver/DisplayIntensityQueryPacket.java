/*
 * Asks the peer for its display intensity on the display driver protocol. It is a bare type byte
 * with no payload, so the stream constructor reads nothing and any two instances are equal.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DisplayIntensityQueryPacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 0x05;

	public DisplayIntensityQueryPacket(DataInputStream in)
	{
	}

	public DisplayIntensityQueryPacket()
	{
	}


	@Override
	public int packetType()
	{
		return PACKET_TYPE;
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}


	@Override
	public void runHandler(PacketHandler packetHandler)
	{
		packetHandler.displayIntensityQueryPacket(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof DisplayIntensityQueryPacket;
	}
	
	@Override
	public String toString()
	{
		return "{DisplayIntensityQueryPacket}";
	}
}
