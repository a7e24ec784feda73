/*
 * Pairs a source ID with an argument string as events packet type 8. The stream constructor reads
 * two modified-UTF-8 strings in that order, writePacket writes them after the type byte, and
 * runHandler routes the packet to argumentPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsArgumentPacket implements EventsPacket, Comparable<EventsPacket> {
	public static final int PACKET_TYPE = 8;

	private final String sourceID;
	private final String argument;

	public EventsArgumentPacket(String sourceID, String argument) {
		this.sourceID = sourceID;
		this.argument = argument;
	}

	public EventsArgumentPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		argument = in.readUTF();
	}

	public String getSourceID() {
		return sourceID;
	}
	
	public String getArgument() {
		return argument;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID, argument);
	}

	/**
	 * Only version 0 has a layout here; for any other version the switch matches no case and no
	 * bytes are written. writeUTF throws UTFDataFormatException when a string encodes to more than
	 * 65535 bytes.
	 */
	public static void writePacket(DataOutput out, int version, String sourceID, String argument) throws IOException {
		switch(version) {
		case 0:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(sourceID);
			out.writeUTF(argument);
			break;
		}
	}
	
	@Override
	public void runHandler(EventsPacketHandler h) { 
		h.argumentPacket(this);
	}

	@Override
	public int compareTo(EventsPacket arg0) { 
		// Every pair of packets compares as equal, so sorting gives no meaningful order among
		// them.
		return 0;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof EventsArgumentPacket)) return false;
		EventsArgumentPacket o = (EventsArgumentPacket) obj;
		return sourceID.equals(o.sourceID) && argument.equals(o.argument);
	}

	public String toString() {
		return "{sourceID, argument: " + sourceID + ", " + argument + "}";
	}
}
