/*
 * Asks about one component, named by category and id, as packet type 0x05. The stream constructor
 * reads the two strings in the order writePacket writes them after the type byte, and runHandler
 * routes the packet to the handler's component query callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentQueryPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x05;
	
	String category;
	String id;
	
	public InfoComponentQueryPacket(String category, String id) {
		this.category = category;
		this.id = id;
	}
	
	public InfoComponentQueryPacket(DataInput in) throws IOException {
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
	 * The layout is the same whatever version is passed.
	 */
	public static void writePacket(DataOutput out, int version, String category, String id) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.componentQueryPacket(this);
	}
	
	@Override
	public String toString() {
		// Gives a short display form such as "sensors, temp1".
		return category+ ", " + id;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoComponentQueryPacket)) {
			return false;
		}
		InfoComponentQueryPacket o = (InfoComponentQueryPacket)obj;
		return category.equals(o.category) && id.equals(o.id);
	}
}
