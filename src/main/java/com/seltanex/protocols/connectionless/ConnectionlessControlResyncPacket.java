package com.seltanex.protocols.connectionless;

import com.seltanex.util.Md5Hmac;
import com.seltanex.util.Utilities;

import java.io.IOException;

import javax.crypto.Cipher;

/**
 * Tells the other side to resynchronise one of its inbound queues (high or low priority): drop
 * all queued packets, or those numbered below newPacketNumber, and expect newPacketNumber next.
 * Layout: type byte 0, a flag byte (1 high priority, 2 drop all, 4 drop earlier), then
 * newPacketNumber as a big-endian long.
 */
public class ConnectionlessControlResyncPacket extends ConnectionlessControlPacket
{
	public static final int PACKET_ID = 0;

	private static final int FLAG_HIGH_PRIORITY = 1;
	private static final int FLAG_DROP_ALL = 2;
	private static final int FLAG_DROP_EARLIER = 4;

	public boolean highPriority;
	public boolean dropAllPackets;
	public boolean dropEarlierPackets;
	public long newPacketNumber;

	public ConnectionlessControlResyncPacket()
	{
	}

	public ConnectionlessControlResyncPacket(byte[] packet) throws IOException
	{
		if(packet.length < 10)
			throw new IOException("Resync packet too short (" + packet.length + " bytes)");
		int flags = packet[1] & 0xFF;
		highPriority = (flags & FLAG_HIGH_PRIORITY) != 0;
		dropAllPackets = (flags & FLAG_DROP_ALL) != 0;
		dropEarlierPackets = (flags & FLAG_DROP_EARLIER) != 0;
		newPacketNumber = Utilities.parseLong(packet, 2, true);
	}

	@Override
	public int getPacketID()
	{
		return PACKET_ID;
	}

	/**
	 * The payload of the packet; the resync packet is not signed on its own.
	 */
	public byte[] getControlPacket()
	{
		byte[] packet = new byte[10];
		packet[0] = PACKET_ID;
		int flags = 0;
		if(highPriority) flags |= FLAG_HIGH_PRIORITY;
		if(dropAllPackets) flags |= FLAG_DROP_ALL;
		if(dropEarlierPackets) flags |= FLAG_DROP_EARLIER;
		packet[1] = (byte) flags;
		Utilities.storeLong(packet, 2, true, newPacketNumber);
		return packet;
	}

	@Override
	public byte[] getControlPacket(Cipher cipher, Md5Hmac mac)
	{
		return getControlPacket();
	}

	@Override
	public String toString()
	{
		return String.format("{resync %s: dropAll=%b, dropEarlier=%b, next=%d}", highPriority ? "high" : "low", dropAllPackets, dropEarlierPackets, newPacketNumber);
	}
}
