package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**	This class represents a packet to for removing a subscription for events. */
public class EventsFilterCancellationPacket implements EventsPacket {

	/**	This is the OpCode for this packet. This ID is written before the request to identify the packet. */
	public static final int PACKET_TYPE = 5;

	/**	This is a filter string identifying the event(s). */
	private final String sourceID;

	/**	This field is used to indicate the local client that originated this packet,
		if the packet was assembled locally (meaning not read off of the IO). */
	public final EventsPacketHandler localClient;

	/**
	 * localClient is only set for packets built locally; packets read from a stream always have
	 * null here.
	 */
	public EventsFilterCancellationPacket(String id, EventsPacketHandler client) {
		sourceID = id;
		localClient = client;
	}

	public EventsFilterCancellationPacket(String id) {
		sourceID = id;
		localClient = null;
	}

	/** This constructor is used to read a data packet from an IO stream.
		It skips the initializer byte because this would alter the state of
		the stream (skip calls to this constructor) causing subsequent packets to be read incorrectly.
		*/
	public EventsFilterCancellationPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		localClient = null;
	}

	public String getSourceID() {
		return sourceID;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID);
	}

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version. */
	public static void writePacket(DataOutput out, int version, String sourceID) throws IOException {
		// Every version, including 0, writes the same layout: the type byte, then sourceID as
		// modified UTF.
		switch (version) {
			default:
				out.writeByte(PACKET_TYPE);
				out.writeUTF(sourceID);
		}
	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.subscriptionCancellationPacket(this);
	}

	@Override
	public int compareTo(EventsPacket o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		// A null sourceID in this packet throws here instead of returning false.
		if (!(obj instanceof EventsFilterCancellationPacket)) return false;
		EventsFilterCancellationPacket o = (EventsFilterCancellationPacket) obj;
		return sourceID.equals(o.sourceID);
	}

	@Override
	public String toString() {
		return "{sourceID: " + sourceID + "}";
	}

}
