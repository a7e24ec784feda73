/*
 * Names one category to clear, as packet type 9. writePacket writes the type byte and then the
 * name in modified UTF-8. The reading constructor reads only the string, because the caller has
 * already consumed the type byte, and runHandler passes the packet to clearCategoryNotesPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoClearCategoryNotesPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 9;

	String category;


	public InfoClearCategoryNotesPacket(String category) {
		this.category = category;
	}


	public InfoClearCategoryNotesPacket(DataInput in) throws IOException {
		category = in.readUTF();
	}


	public String getCategory() {
		return category;
	}


	public void write(DataOutput out, int protocolVersion) throws IOException {
		InfoClearCategoryNotesPacket.writePacket(out, protocolVersion, category);
	}


	/**
	 * writeUTF throws UTFDataFormatException if the encoded name is longer than 65535 bytes, and
	 * NullPointerException if category is null.
	 */
	public static void writePacket(DataOutput out, int version, String category) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
	}


	public void runHandler(InfoPacketHandler h) {
		h.clearCategoryNotesPacket(this);
	}


	public String toString() {
		return category;
	}
	
	
	public boolean equals(Object o1) {
		if(!(o1 instanceof InfoClearCategoryNotesPacket)) {
			return false;
		}
		InfoClearCategoryNotesPacket o = (InfoClearCategoryNotesPacket)o1;
		// Two packets are equal when their category strings match exactly, compared
		// case-sensitively.
		return category.equals(o.category);
	}
}
