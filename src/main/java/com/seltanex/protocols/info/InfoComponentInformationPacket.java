/*
 * Holds descriptive details of one component (category, id, url, description and notes) as packet
 * type 0. The stream constructor reads five modified-UTF strings in exactly the order writePacket
 * writes them after the type byte, so reordering either side misaligns everything after it in the
 * stream. write delegates to the static writePacket, and runHandler passes the instance to the
 * handler's component information callback. All fields are final, so an instance does not change
 * once built.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoComponentInformationPacket extends InfoPacket {
	public  final static int PACKET_TYPE = 0;
	private final String category;
	private final String id;
	private final String url;
	private final String description;
	private final String notes;
	
	public InfoComponentInformationPacket(String category, String id,
			String url, String description, String notes) {
		this.category = category;
		this.id = id;
		this.url = url;
		this.description = description;
		this.notes = notes;
	}
	
	/**
	 * Expects the type byte to have been consumed already; each readUTF takes a two-byte length
	 * and then that many bytes.
	 */
	public InfoComponentInformationPacket(DataInput in) throws IOException {
		category = in.readUTF();
		id = in.readUTF();
		url = in.readUTF();
		description = in.readUTF();
		notes = in.readUTF();
	}
	
	public String getCategory() {
		return category;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getNotes() {
		return notes;
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, category, id, url, description, notes);
	}
	
	/**
	 * Each string goes through writeUTF, which throws UTFDataFormatException when the encoded form
	 * exceeds 65535 bytes and cannot write a null string.
	 */
	public static void writePacket(DataOutput out, int version,
			String   category,
			String   id,
			String   url,
			String   description,
			String   notes
			) throws IOException {
		
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
		out.writeUTF(id);
		out.writeUTF(url);
		out.writeUTF(description);
		out.writeUTF(notes);
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.componentInformationPacket(this);
	}
	
	@Override
	public String toString() {
		return "Category: " + this.category +
			   "\nId: "       + this.id +
			   "\nurl: "      + this.url +
			   "\ndesc: "     + this.description +
			   "\nnotes: "    + this.notes;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoComponentInformationPacket)) {
			return false;
		}
		InfoComponentInformationPacket o = (InfoComponentInformationPacket)obj;
		// All five fields must match, and this instance's fields must be non-null for the
		// comparison to run.
		return (category.equals(o.category) &&
				id.equals(o.id) &&
				url.equals(o.url) &&
				description.equals(o.description) &&
				notes.equals(o.notes));
	}
}
