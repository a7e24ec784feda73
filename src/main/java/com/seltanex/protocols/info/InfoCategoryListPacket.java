/*
 * Carries a list of category names as packet type 2. writePacket writes the type byte, a 16-bit
 * count and then each name with writeUTF. The DataInput constructor reads the count and the names
 * but not the type byte, which must already have been read by the caller. runHandler passes the
 * packet on to categoryListPacket.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoCategoryListPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 2;

	String[] categories;

	
	public InfoCategoryListPacket(String[] categories) {
		this.categories = categories;
	}


	public InfoCategoryListPacket(DataInput in) throws IOException {
		// The count is read as unsigned, so it ranges from 0 to 65535, and the same number of
		// strings follows. An empty list reads as a zero-length array.
		int len = in.readUnsignedShort();
		categories = new String[len];
		
		for(int i = 0; i < len; i++) {
			categories[i] = in.readUTF();
		}
	}


	public String[] getCategories() {
		return categories;
	}


	public void write(DataOutput out, int protocolVersion) throws IOException {
		InfoCategoryListPacket.writePacket(out, protocolVersion, categories);
	}


	public static void writePacket(DataOutput out, int version, String[] categories) throws IOException {
		out.writeByte(PACKET_TYPE);

		out.writeShort((short)categories.length);

		for(int i = 0; i < categories.length; i++) {
			out.writeUTF(categories[i]);
		}
	}


	public void runHandler(InfoPacketHandler h) {
		h.categoryListPacket(this);
	}


	public String toString() {
		return Arrays.toString(categories);
	}
	
	
	/**
	 * Compares the two arrays element by element with Arrays.equals, so two lists are equal only
	 * if they hold the same names in the same order.
	 */
	public boolean equals(Object o1) {
		if(!(o1 instanceof InfoCategoryListPacket)) {
			return false;
		}
		InfoCategoryListPacket o = (InfoCategoryListPacket)o1;
		return Arrays.equals(categories, o.categories);
	}
}
