package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the override sequence; the reply is a SchedulerOverrideSequencePacket. No body.
 */
public final class SchedulerOverrideSequenceQueryPacket extends SchedulerPacket
{
	public static final int PACKET_TYPE = 0x0D;

	public SchedulerOverrideSequenceQueryPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public SchedulerOverrideSequenceQueryPacket(DataInput in) throws IOException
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
		h.overrideSequenceQueryPacket(this);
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
		return "{SchedulerOverrideSequenceQueryPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SchedulerOverrideSequenceQueryPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
