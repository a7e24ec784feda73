/*
 * Carries a category and id pair as packet type 0x06. The stream constructor reads the two strings
 * in the same order that writePacket writes them after the type byte, and runHandler passes the
 * packet to the handler's component deregistration callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentDeregistrationPacket extends InfoPacket {
	/**
	 * The type byte is written ahead of the body, but the stream constructor starts at the
	 * category string, so the caller reads this byte before choosing and calling that constructor.
	 */
	private static final int PACKET_TYPE = 0x06;
	
	String category;
	String id;
	
	public InfoComponentDeregistrationPacket(String category, String id) {
		this.category = category;
		this.id = id;
	}
	
	public InfoComponentDeregistrationPacket(DataInput in) throws IOException {
		category = in.readUTF();
		id       = in.readUTF();
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getId() {
		return id;
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, category, id);
	}
	
	/**
	 * Static, so a sender can emit the packet without building an instance; the body layout is the
	 * same for every version value.
	 */
	public static void writePacket(DataOutput out, int version, String category, String id) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.componentDeregistrationPacket(this);
	}
	
	@Override
	public String toString() {
		return "{category:"+category+", id"+id+"}";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoComponentDeregistrationPacket)) {
			return false;
		}
		InfoComponentDeregistrationPacket o = (InfoComponentDeregistrationPacket)obj;
		// Compares with String.equals on this instance's fields, so both must be non-null here.
		return category.equals(o.category) && id.equals(o.id);
	}
}
