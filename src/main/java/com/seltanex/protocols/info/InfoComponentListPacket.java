/*
 * Carries a category and an array of component ids as packet type 0x04. The body is the category,
 * an unsigned 16-bit count, then that many strings. The stream constructor and writePacket mirror
 * this layout, and runHandler hands the packet to the handler's component list callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoComponentListPacket extends InfoPacket {
	public  static final int PACKET_TYPE = 0x04;
	
	String category;
	String[] components;
	
	public InfoComponentListPacket(String category, String[] components) {
		this.category = category;
		this.components = components;
	}
	
	public InfoComponentListPacket(DataInput in) throws IOException {
		category = in.readUTF();
		// The count is read unsigned, so it ranges from 0 to 65535; a count of zero yields an
		// empty array rather than null.
		int len  = in.readUnsignedShort();
		components = new String[len];
		for(int i = 0; i < len; ++i) {
			components[i] = in.readUTF();
		}
	}
	
	public String getCategory() {
		return category;
	}
	
	/**
	 * Returns the internal array itself, so changes made by a caller show up in later writes and
	 * comparisons.
	 */
	public String[] getComponents() {
		return components;
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, category, components);
	}
	
	public static void writePacket(DataOutput out, int version, String category, String[] components) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		// Only the low 16 bits of the length reach the stream, so an array of 70000 entries would
		// announce 4464 to the reader.
		out.writeShort((short)components.length);
		for(int i = 0; i < components.length; ++i) {
			out.writeUTF(components[i]);
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.componentListPacket(this);
	}
	
	@Override
	public String toString() {
		return category;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoComponentListPacket)) {
			return false;
		}
		InfoComponentListPacket o = (InfoComponentListPacket)obj;
		// Arrays.equals compares element by element, so distinct arrays with equal contents make
		// the packets equal.
		return (category.equals(o.category) && Arrays.equals(components, o.components));
	}
}
