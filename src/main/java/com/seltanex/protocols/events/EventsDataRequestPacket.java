/*
 * Asks for data from one source, named by its ID, as events packet type 9. The ID travels as a
 * single modified-UTF-8 string after the type byte, and runHandler hands the packet to
 * dataRequestPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsDataRequestPacket implements EventsPacket {
	public static final int PACKET_TYPE = 9;

	private String sourceID;

	public EventsDataRequestPacket(String sourceID) {
		this.sourceID = sourceID;
	}

	public EventsDataRequestPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
	}

	public String getSourceID() {
		return sourceID;
	}

	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID);
	}

	/**
	 * Version 0 is the only case; for every other version nothing is written.
	 */
	public static void writePacket(DataOutput out, int version, String sourceID) throws IOException {
		switch(version) {
		case 0:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(sourceID);
			break;
		}
	}
	
	@Override
	public void runHandler(EventsPacketHandler h) { 
		h.dataRequestPacket(this);
	}

	/**
	 * Every comparison returns 0, so no packet orders before another.
	 */
	@Override
	public int compareTo(EventsPacket arg0) { 
		return 0;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof EventsDataRequestPacket)) return false;
		EventsDataRequestPacket o = (EventsDataRequestPacket) obj;
		return sourceID.equals(o.sourceID);
	}

	public String toString() {
		return "{sourceID: " + sourceID + "}";
	}
}
