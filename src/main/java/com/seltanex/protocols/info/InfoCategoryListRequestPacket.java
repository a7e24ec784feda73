/*
 * Request packet of type 1 with no payload: writePacket writes only the type byte, and the reading
 * constructor consumes nothing, since the type byte alone identifies the packet.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoCategoryListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 1;
	

	public InfoCategoryListRequestPacket() {
	}


	public InfoCategoryListRequestPacket(DataInput in) throws IOException {
	}


	public void write(DataOutput out, int protocolVersion) throws IOException {
		InfoCategoryListRequestPacket.writePacket(out, protocolVersion);
	}


	public static void writePacket(DataOutput out, int version) throws IOException {
		out.writeByte(PACKET_TYPE);
	}


	public void runHandler(InfoPacketHandler h) {
		h.categoryListRequestPacket(this);
	}


	public String toString() {
		return "{InfoCategoryListRequestPacket}";
	}
	
	
	/**
	 * The packet has no fields, so any two instances are equal.
	 */
	public boolean equals(Object o1) {
		return o1 instanceof InfoCategoryListRequestPacket;
	}
}
