/*
 * Carries notes for a component named by a category and an id, encoded after type byte 0x08 as
 * three modified UTF-8 strings in the order category, id, notes. The stream constructor reads the
 * strings in that same order, so the two must change together. runHandler passes the packet to the
 * handler's component notes method, and equals compares all three strings.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoSetComponentNotesPacket extends InfoPacket {

	public static final int PACKET_TYPE = 0x08;

	String category;
        String id;
        String notes;
        
        public InfoSetComponentNotesPacket(String category, String id, String notes) {
            this.category = category;
            this.id = id;
            this.notes = notes;
        }
	
	public InfoSetComponentNotesPacket(DataInput in) throws IOException {
		category = in.readUTF();
                id = in.readUTF();
                notes = in.readUTF();
	}

	public String getCategory() {
		return category;
	}

	public String getId() {
		return id;
	}

	public String getNotes() {
		return notes;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, category, id, notes);
	}

	/**
	 * Each writeUTF writes a two-byte length and then the text, and throws UTFDataFormatException
	 * if a string encodes to more than 65535 bytes.
	 */
	public static void writePacket(DataOutput out, int version, String category, String id, String notes)
			throws IOException {
		out.writeByte(PACKET_TYPE);
                out.writeUTF(category);
		out.writeUTF(id);
		out.writeUTF(notes);
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.setComponentNotesPacket(this);
	}

	@Override
	public String toString() {
		return "category: " + category + " id:" + id + " notes: " + notes;
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoSetComponentNotesPacket))
			return false;

		InfoSetComponentNotesPacket o = (InfoSetComponentNotesPacket)o1;
		return (category.equals(o.category) && id.equals(o.id) && notes.equals(o.notes));
	}
}
