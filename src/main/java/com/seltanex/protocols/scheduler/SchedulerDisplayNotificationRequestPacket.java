/*
 * Encodes a request for display notifications as the ID byte and one byte of option bits, bit 1
 * for notify and bit 2 for frequent events, and decodes that same byte. The no-argument
 * constructor asks for notifications without frequent events.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDisplayNotificationRequestPacket extends SchedulerPacket
{
	public static final int ID = 0x0F;
	
	public boolean notifyOfMessage;
	public boolean includeFrequentEvents;
	
	public SchedulerDisplayNotificationRequestPacket()
	{
		notifyOfMessage = true;
		includeFrequentEvents = false;
	}
	
	public SchedulerDisplayNotificationRequestPacket(DataInput in) throws IOException
	{
		int val = in.readUnsignedByte();
		
		notifyOfMessage = (val&1) == 1;
		// Other bits are ignored; for example, 3 sets both options and 2 sets only
		// includeFrequentEvents.
		includeFrequentEvents = (val&2) == 2;
	}
	
	@Override
	public void runHandler(SchedulerPacketHandler packetHandler)
	{
		packetHandler.displayNotificationRequest(this);
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out,version,notifyOfMessage,includeFrequentEvents);
	}
	
	/**
	 * Writes the packet with bit 1 for notify and bit 2 for frequent events.
	 */
	static public void writePacket(DataOutput out, int version, boolean notify, boolean includeFrequentEvents) throws IOException
	{
		// Throws before any byte is written, so the stream is untouched below version 11.
		if (version<11) throw new IllegalArgumentException("The Display Notification Request Packet requires at least protocol version 11. (" + version+")");
		
		out.writeByte(ID);
		byte val = 0;
		if (notify) val |= 1;
		if (includeFrequentEvents) val |= 2;
		out.writeByte(val);
		
	}

	@Override
	public Schedule getSchedule()
	{
		return null;
	}
}
