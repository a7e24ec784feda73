/*
 * Asks for an energy-management data log. It holds a request type byte and a date, which the
 * constructor reads after the packet type byte and `writePacket` writes with the packet type
 * first. `runHandler` passes the request to the info handler.
 */
package com.seltanex.protocols.info;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class InfoNewEmsDataLogRequestPacket extends InfoPacket {

	public static final int PACKET_TYPE = 39;

	public int requestType;
	public long requestDate;

	public InfoNewEmsDataLogRequestPacket(DataInputStream in) throws IOException {
		this.requestType = in.readUnsignedByte();
		this.requestDate = in.readLong();
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, requestType, requestDate);
	}

	public static void writePacket(DataOutput out, int protocolVersion, int requestType, long requestDate) throws IOException {
			out.writeByte(PACKET_TYPE);
			// Only the low eight bits of `requestType` are written.
			out.writeByte(requestType);
			out.writeLong(requestDate);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.emsDataLogRequestPacket(this);
	}

}
