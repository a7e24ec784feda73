package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**	This class represents an event packet transmitted
	to the Events Engine by a data source. */
public class EventsEventPacket implements EventsPacket {

	/**	This is the ID for this packet. This ID is written before the request in the packet itself. */
	public static final int PACKET_TYPE = 3;

	/** This is the body of the packet. */

	/**	The identity of the event source. (Used by protocol version 1). */
	private String sourceID;

	/**
	 * Only carried by protocol versions above 0; version 0 packets read from a stream have it set
	 * to 0.
	 */
	private int subscriptionID;

	/**	The value associated with the event. (Arbitrary data intended to be interpreted by the data source driver.) */
	private int eventValue;

	/** This is the duration in milliseconds of the event. */
	private long duration;

	/**	This field represents a time stamp for the event. Used by event sources to determine temporal locality of events. */
	private long timeStamp;

	/**	This is a byte array for reading this packet from a stream. */
	private byte[] rd;

	public EventsEventPacket(DataInput in, int version) throws IOException {
		readData(in, version);
	}

	public EventsEventPacket(String sourceID, int subscriptionID, int value, long timeStamp, int duration) {
		this.sourceID = sourceID;
		this.subscriptionID = subscriptionID;
		this.eventValue = value;
		this.timeStamp = timeStamp;
		this.duration = duration;
	}

	public EventsEventPacket(EventsEventPacket p) {
		copy(p);
	}

	public void copy(EventsEventPacket p) {
		sourceID = p.sourceID;
		subscriptionID = p.subscriptionID;
		eventValue = p.eventValue;
		timeStamp = p.timeStamp;
		duration = p.duration;
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public void setSubscriptionID(int id) {
		subscriptionID = id;
	}

	public void setEventValue(int val) {
		eventValue = val;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSourceID() {
		return sourceID;
	}

	public int getSubscriptionID() {
		return subscriptionID;
	}

	public int getEventValue() {
		return eventValue;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public long getDuration() {
		return duration;
	}

	/**	This method determines if an event is active at a given time.
		An event with a duration of 0 is always active. */
	public boolean isActive(long timeInMillis) {
		// True when duration is 0 or the time is at or before timeStamp plus duration. A stamp of
		// 1000 with a duration of 500 is active through 1500.
		if (duration == 0 || timeInMillis <= timeStamp + duration) return true;
		else return false;
	}

	/**
	 * The sourceID and subscriptionID layouts are mutually exclusive. Below version 1, sourceID is
	 * read as UTF, then 16 bytes of value, time stamp and duration. From version 1 on, there is no
	 * sourceID and 18 bytes start with a 2-byte subscriptionID.
	 */
	public void readData(DataInput in, int version) throws IOException {

		if (version < 1) {
			// The buffer is reused between reads on this instance and only reallocated when the
			// size needed for the version changes.
			if ((rd == null) || (rd.length != 16)) rd = new byte[16];
			sourceID = in.readUTF();
			subscriptionID = 0;
			in.readFully(rd);
			eventValue = ((rd[0] & 255) << 24) | ((rd[1] & 255) << 16) | ((rd[2] & 255) << 8) | (rd[3] & 255);
			timeStamp = ((long)(rd[4] & 255) << 56) | ((long)(rd[5] & 255) << 48) | ((long)(rd[6] & 255) << 40) | ((long)(rd[7] & 255) << 32) |
					((long)(rd[8] & 255) << 24) | ((long)(rd[9] & 255) << 16) | ((long)(rd[10] & 255) << 8) | ((long)rd[11] & 255);
			// Duration is four bytes combined in int arithmetic, so a top bit of 1 gives a
			// negative value once widened to long.
			duration = ((rd[12] & 255) << 24) | ((rd[13] & 255) << 16) | ((rd[14] & 255) << 8) | (rd[15] & 255);
		} else {
			if ((rd == null) || (rd.length != 18)) rd = new byte[18];
			sourceID = null;
			in.readFully(rd);
			subscriptionID = ((rd[0] & 255) << 8) | (rd[1] & 255);
			eventValue = ((rd[2] & 255) << 24) | ((rd[3] & 255) << 16) | ((rd[4] & 255) << 8) | (rd[5] & 255);
			timeStamp = ((long)(rd[6] & 255) << 56) | ((long)(rd[7] & 255) << 48) | ((long)(rd[8] & 255) << 40) | ((long)(rd[9] & 255) << 32) |
					((long)(rd[10] & 255) << 24) | ((long)(rd[11] & 255) << 16) | ((long)(rd[12] & 255) << 8) | ((long)rd[13] & 255);
			duration = ((rd[14] & 255) << 24) | ((rd[15] & 255) << 16) | ((rd[16] & 255) << 8) | (rd[17] & 255);
		}
	}

	/**
	 * Shared across all writers and filled only inside their own locks. wd2 is one byte longer
	 * than wd plus 2, because it also holds the type byte.
	 */
	private static final byte[] wd = new byte[16];
	private static final byte[] wd2 = new byte[19];

	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID, subscriptionID, eventValue, timeStamp, duration);
	}

	/**	This method writes a packet to a given {@link DataOutput} at a given protocol version. */
	public static void writePacket(DataOutput out, int version, String sourceID, int subscriptionID, int eventValue, long timeStamp, long duration) throws IOException {
		switch (version) {
			case 0:
				// At version 0 the type byte and sourceID are written outside the lock on wd; only
				// the fixed 16-byte tail is written under it.
				out.writeByte(PACKET_TYPE);
				out.writeUTF(sourceID);
				synchronized (wd) {
					wd[0] = (byte)(255 & (eventValue >> 24));
					wd[1] = (byte)(255 & (eventValue >> 16));
					wd[2] = (byte)(255 & (eventValue >> 8));
					wd[3] = (byte)(255 & (eventValue));
					wd[4] = (byte)(255L & (timeStamp >> 56));
					wd[5] = (byte)(255L & (timeStamp >> 48));
					wd[6] = (byte)(255L & (timeStamp >> 40));
					wd[7] = (byte)(255L & (timeStamp >> 32));
					wd[8] = (byte)(255L & (timeStamp >> 24));
					wd[9] = (byte)(255L & (timeStamp >> 16));
					wd[10] = (byte)(255L & (timeStamp >> 8));
					wd[11] = (byte)(255L & (timeStamp));
					wd[12] = (byte)(255L & (duration >> 24));
					wd[13] = (byte)(255L & (duration >> 16));
					wd[14] = (byte)(255L & (duration >> 8));
					wd[15] = (byte)(255L & (duration));
					out.write(wd);
				}
				break;
			default:
				synchronized (wd2) {
					wd2[0] = PACKET_TYPE;
					wd2[1] = (byte)(255 & (subscriptionID >> 8));
					wd2[2] = (byte)(255 & (subscriptionID));
					wd2[3] = (byte)(255 & (eventValue >> 24));
					wd2[4] = (byte)(255 & (eventValue >> 16));
					wd2[5] = (byte)(255 & (eventValue >> 8));
					wd2[6] = (byte)(255 & (eventValue));
					wd2[7] = (byte)(255L & (timeStamp >> 56));
					wd2[8] = (byte)(255L & (timeStamp >> 48));
					wd2[9] = (byte)(255L & (timeStamp >> 40));
					wd2[10] = (byte)(255L & (timeStamp >> 32));
					wd2[11] = (byte)(255L & (timeStamp >> 24));
					wd2[12] = (byte)(255L & (timeStamp >> 16));
					wd2[13] = (byte)(255L & (timeStamp >> 8));
					wd2[14] = (byte)(255L & (timeStamp));
					wd2[15] = (byte)(255L & (duration >> 24));
					wd2[16] = (byte)(255L & (duration >> 16));
					wd2[17] = (byte)(255L & (duration >> 8));
					wd2[18] = (byte)(255L & (duration));
					out.write(wd2);
				}
				break;
		}
	}

	@Override
	public void runHandler(EventsPacketHandler h) {
		h.eventPacket(this);
	}

	@Override
	public int compareTo(EventsPacket o) {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EventsEventPacket)) return false;
		EventsEventPacket o = (EventsEventPacket) obj;
		// sourceID is null for packets read at protocol versions above 0
		return Objects.equals(sourceID, o.sourceID) &&
			subscriptionID == o.subscriptionID &&
			eventValue == o.eventValue &&
			timeStamp == o.timeStamp &&
			duration == o.duration;
	}

	@Override
	public synchronized String toString() {
		return "{sourceID, subscriptionID, eventValue, timeStamp, duration:"
				+ " " + sourceID
				+ ", " + subscriptionID
				+ ", " + eventValue
				+ ", " + timeStamp
				+ ", " + duration +"}";
	}

}
