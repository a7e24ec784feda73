package com.seltanex.protocols.events;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet of the events (data source) protocol. Each packet writes itself (type byte first) and
 * calls the handler method for its own type.
 */
public interface EventsPacket extends Comparable<EventsPacket>
{
	/**
	 * Writes the whole packet, type byte included, in the layout of the given protocol version.
	 */
	public void write(DataOutput out, int version) throws IOException;

	/**
	 * Calls the method of the handler that matches this packet's type.
	 */
	public void runHandler(EventsPacketHandler h);
}
