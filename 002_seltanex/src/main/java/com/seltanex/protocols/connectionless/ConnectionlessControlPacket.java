package com.seltanex.protocols.connectionless;

import java.io.IOException;

public abstract class ConnectionlessControlPacket
{
	public abstract int getPacketID();
	
	/**
	 * The first byte selects the packet type, read unsigned so values 0-255 map directly; an empty
	 * array throws ArrayIndexOutOfBoundsException rather than IOException.
	 */
	public static ConnectionlessControlPacket readPacket(byte[] packet) throws IOException
	{
		switch(packet[0]&0xFF)
		{
		case 0: // resync packet
			return new ConnectionlessControlResyncPacket(packet);
		default:
			throw new IOException("Unrecognized packet type "+(packet[0]&0xFF));
		}
	}
}
