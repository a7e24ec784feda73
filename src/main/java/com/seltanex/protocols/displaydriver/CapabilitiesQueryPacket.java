/*
 * Asks the peer for its capabilities on the display driver protocol. It is a bare type byte with
 * no payload, so any two instances are equal.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CapabilitiesQueryPacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 0x02;

	/**
	 * Nothing is read, because the payload is empty and readPacket has already consumed the type
	 * byte.
	 */
	public CapabilitiesQueryPacket(DataInputStream in)
	{
	}

	public CapabilitiesQueryPacket()
	{
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}


	@Override
	public int packetType()
	{
		return PACKET_TYPE;
	}


	@Override
	public void runHandler(PacketHandler packetHandler)
	{
		packetHandler.capabilitiesQueryPacket(this);
	}


	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CapabilitiesQueryPacket;
	}


	@Override
	public String toString()
	{
		return "{CapabilitiesQueryPacket}";
	}

}
