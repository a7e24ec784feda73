/*
 * Carries a time and a time zone name, encoded after type byte 0x0C as an eight-byte long followed
 * by a modified UTF-8 string, and routes itself to the handler's set time method. Both fields are
 * fixed at construction, and equals requires both to match.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoSetTimePacket extends InfoPacket {

	public static final int PACKET_TYPE = 0x0C;

	private final long time;
	private final String timeZone;
	
	public InfoSetTimePacket(long time, String timeZone) {
		this.time = time;
		this.timeZone = timeZone;
	}
	
	public InfoSetTimePacket(DataInput in) throws IOException {
		time = in.readLong();
		timeZone = in.readUTF();
	}

	public long getTime() {
		return time;
	}

	public String getTimeZone() {
		return timeZone;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, time, timeZone);
	}

	public static void writePacket(DataOutput out, int version, long time,
			String timeZone) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeLong(time);
		out.writeUTF(timeZone);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.setTimePacket(this);
	}

	@Override
	public String toString() {
		// Prints the zone before the time, following the label order rather than the order on the
		// wire.
		return "TimeZone, time:" + timeZone + ", " + time;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoSetTimePacket))
			return false;

		InfoSetTimePacket o = (InfoSetTimePacket)o1;
		return (timeZone.equals(o.timeZone) && time == o.time);
	}
}
