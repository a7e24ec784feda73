package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**	This class represents packet requesting notifications from event sources. */
public class EventsEventSourceNotificationRequestPacket implements EventsPacket {

	/**	This is the ID for this packet. This ID is written before the request in the packet itself. */
	public static final int PACKET_TYPE = 14;

	/**
	 * There is no body, so nothing is read after the type byte.
	 */
	public EventsEventSourceNotificationRequestPacket(DataInput in) throws IOException {
	}

	public EventsEventSourceNotificationRequestPacket() {
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version);
	}

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version. */
	public static void writePacket(DataOutput out, int version) throws IOException {
		// Version 0 throws. Any other version writes only the type byte.
		switch (version) {
			case 0: throw new IllegalArgumentException("This packet type is only available in protocol version 2 and later.");
			default: out.writeByte(PACKET_TYPE);
		}

	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.notificationPacket(this);
	}

	@Override
	public int compareTo(EventsPacket o) {
		return 0;
	}

	/**
	 * All instances of this type are equal, since the packet has no fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventsEventSourceNotificationRequestPacket)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "{" + getClass().getSimpleName() + "}";
	}

}
