package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base class of the scheduler protocol packets. Each packet writes itself (type byte first),
 * calls the handler method for its own type and gives the schedule it carries.
 */
public abstract class SchedulerPacket
{
	/**
	 * Writes the whole packet, type byte included, in the layout of the given protocol version.
	 */
	public abstract void write(DataOutput out, int version) throws IOException;

	/**
	 * Calls the method of the handler that matches this packet's type.
	 */
	public abstract void runHandler(SchedulerPacketHandler packetHandler);

	/**
	 * The schedule this packet carries, or null for requests and notifications that carry none.
	 */
	public abstract Schedule getSchedule();
}
