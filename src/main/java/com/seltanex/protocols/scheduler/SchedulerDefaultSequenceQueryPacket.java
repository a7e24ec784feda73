package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the default sequence; the reply is a SchedulerSequencePacket. No body.
 */
public final class SchedulerDefaultSequenceQueryPacket extends SchedulerPacket
{
	public static final int PACKET_TYPE = 0x0E;

	public SchedulerDefaultSequenceQueryPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public SchedulerDefaultSequenceQueryPacket(DataInput in) throws IOException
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
	public void runHandler(SchedulerPacketHandler h)
	{
		h.defaultSequenceQueryPacket(this);
	}

	@Override
	public Schedule getSchedule()
	{
		// A request carries no schedule.
		return null;
	}

	@Override
	public String toString()
	{
		return "{SchedulerDefaultSequenceQueryPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SchedulerDefaultSequenceQueryPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
