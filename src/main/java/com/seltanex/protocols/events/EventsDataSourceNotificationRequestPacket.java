/*
 * Empty request of events type 13. The stream constructor reads nothing beyond the type byte,
 * writePacket writes only that byte, and runHandler passes the packet to notificationPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Requests notification about data sources. Carries no payload and cannot be
 * written with protocol version 0.
 */
public class EventsDataSourceNotificationRequestPacket implements EventsPacket {
	public static final int PACKET_TYPE = 13;

	public EventsDataSourceNotificationRequestPacket() {
	}

	public EventsDataSourceNotificationRequestPacket(DataInput in) throws IOException {
	}

	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version);
	}

	public static void writePacket(DataOutput out, int version) throws IOException {
		switch(version) {
		case 0:
			// Version 0 fails with an unchecked exception instead of writing. Every other version,
			// including 1, goes to default and sends the lone type byte.
			throw new IllegalArgumentException("This packet type is only available in protocol version 2 and later.");
		default:
			out.writeByte(PACKET_TYPE);
			break;
		}
	}
	
	public void runHandler(EventsPacketHandler h) {
		h.notificationPacket(this);
	}

	@Override
	public int compareTo(EventsPacket arg0) { 
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// With no fields, any two instances of this class are equal.
		if(!(obj instanceof EventsDataSourceNotificationRequestPacket)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "{" + this.getClass().getSimpleName() + "}";
	}
}
