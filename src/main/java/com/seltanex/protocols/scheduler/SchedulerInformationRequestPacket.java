package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the list of schedules; the reply is a SchedulerInformationPacket. No body.
 */
public final class SchedulerInformationRequestPacket extends SchedulerPacket
{
	public static final int PACKET_TYPE = 0x06;

	public SchedulerInformationRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public SchedulerInformationRequestPacket(DataInput in) throws IOException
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
		h.informationRequestPacket(this);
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
		return "{SchedulerInformationRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SchedulerInformationRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
