/*
 * Carries a photocell minimum and maximum, written after type byte 0x0E as two 16-bit values and
 * read back as unsigned shorts. Both limits are fixed at construction, equals compares both, and
 * runHandler routes the packet to the handler's photocell limits method.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoSetPhotocellLimitsPacket extends InfoPacket {

	public static final int PACKET_TYPE = 0x0E;

	private final int min;
	private final int max;
	
	public InfoSetPhotocellLimitsPacket(int min, int max) {
		this.min = min;
		this.max = max;
	}
	
	public InfoSetPhotocellLimitsPacket(DataInput in) throws IOException {
		min = in.readUnsignedShort();
		max = in.readUnsignedShort();
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, min, max);
	}

	/**
	 * writeShort keeps only the low 16 bits, so only values from 0 to 65535 come back unchanged; a
	 * min of 70000 is sent as 4464.
	 */
	public static void writePacket(DataOutput out, int version, int min, int max)
			throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeShort(min);
		out.writeShort(max);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.setPhotocellLimitsPacket(this);
	}

	@Override
	public String toString() {
		return "{min, max: " + min + ", " + max + "}";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoSetPhotocellLimitsPacket))
			return false;

		InfoSetPhotocellLimitsPacket o = (InfoSetPhotocellLimitsPacket)o1;
		return (min == o.min && max == o.max);
	}
}
