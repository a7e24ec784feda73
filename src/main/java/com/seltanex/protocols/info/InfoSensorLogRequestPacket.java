/*
 * Encodes and decodes a sensor log request as type byte 0x27, then a one-byte request type, then
 * an eight-byte date, and hands it to the handler's sensor log request method. The stream
 * constructor and writePacket mirror each other field by field.
 */
package com.seltanex.protocols.info;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/*****************************************************************************
 * A packet for requesting sensor log data from a sign.
 *****************************************************************************/

public class InfoSensorLogRequestPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x27;

	public int requestType;
	public long requestDate;

	/**
	 * Reads only the fields, so the leading type byte that writePacket emits must already have
	 * been consumed from the stream.
	 */
	public InfoSensorLogRequestPacket(DataInputStream in) throws IOException {
		requestType = in.readUnsignedByte();
		requestDate = in.readLong();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, requestType, requestDate);
	}

	public static void writePacket(DataOutput out, int protocolVersion, int requestType, long requestDate) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(requestType);
		out.writeLong(requestDate);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.sensorLogRequestPacket(this);
	}

	@Override
	public String toString() {
		return "{SensorLogRequest: " + requestType + ", " + requestDate + "}";
	}
}
