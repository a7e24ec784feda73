package com.seltanex.protocols.events;

import com.seltanex.events.DataSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**	This packet is used by Data Sources to relay their Source ID and
	description back to the Events Engine. */
public class EventsEventDescriptionPacket implements EventsPacket, Comparable<EventsPacket> {

	/**	This is the ID for this packet. This ID is written before the request in the packet itself. */
	public static final int PACKET_TYPE = 15;

	String sourceID;
	String description;
	/**
	 * Not written to or read from the stream; packets read off the IO always have a null provider.
	 */
	public DataSource provider;

	/** This constructor is used to read a data packet from an IO stream. It skips the init byte because this would alter the state of
		the stream (skip calls to this constructor) causing subsequent packets to be read incorrectly. */
	public EventsEventDescriptionPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		description = in.readUTF();
		provider = null;
	}

	public EventsEventDescriptionPacket(String sourceID, String description) {
		this.sourceID = sourceID;
		this.description = description;
		provider = null;
	}

	public EventsEventDescriptionPacket(String sourceID, String description, DataSource provider) {
		this.sourceID = sourceID;
		this.description = description;
		this.provider = provider;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID, description);
	}

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version. */
	public static void writePacket(DataOutput out, int version, String sourceID, String desc) throws IOException {
		// Version 0 throws. Other versions write the type byte followed by two modified-UTF
		// strings.
		switch (version) {
			case 0: throw new IllegalArgumentException("The Event Source Description Packet is not available in version 1 of the source protocol.");
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(sourceID);
				out.writeUTF(desc);
		}
	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.descriptionPacket(this);
	}

	/**
	 * Ordering is by sourceID, ignoring case. Packets of other types are compared by their
	 * toString value.
	 */
	@Override
	public int compareTo(EventsPacket o) {
		if (o instanceof EventsEventDescriptionPacket) {
			return sourceID.compareToIgnoreCase(((EventsEventDescriptionPacket) o).getSourceID());
		} else {
			return sourceID.compareToIgnoreCase(o.toString());
		}
	}

	/**
	 * Hash and equality use only sourceID, so packets with the same ID but different descriptions
	 * are equal.
	 */
	@Override
	public int hashCode() {
		return sourceID.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EventsEventDescriptionPacket) {
			return sourceID.equals(((EventsEventDescriptionPacket) o).getSourceID());
		}
		// A packet equals a String holding the same sourceID; that String will not equal the
		// packet in return.
		if (o instanceof String) {
			return sourceID.equals(o);
		}
		return false;
	}

	/**
	 * Returns only the sourceID; compareTo depends on this when comparing against other packets.
	 */
	@Override
	public String toString() {
		return sourceID;
	}
	
	public String toStringComplete() {
		return "{sourceID, description, provider:"
				+ " " + sourceID
				+ ", " + description
				+ ", " + provider + "}";
	}

}
