/*
 * Queries or sets one configuration value by id, as packet type 0x13. A packet whose value is null
 * is a query (see isQuery); otherwise it carries the value. On the wire this is the id, a marker
 * byte of 1 for a value or 0 for none, and then a string that is present in both cases.
 * writePacket builds this layout, the stream constructor undoes it, and runHandler dispatches to
 * the handler's configuration callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class InfoConfigurationPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x13;
	
	private String id;
	private String value;
	
	/**
	 * Both fields start null, so a bare instance is a query with no id until setID is called.
	 */
	public InfoConfigurationPacket() {
		id    = null;
		value = null;
	}
	
	public InfoConfigurationPacket(String id, String value) {
		this.id = id;
		this.value = value;
	}
	
	public InfoConfigurationPacket(DataInput in) throws IOException {
		id = in.readUTF();
		// Any marker other than 1 means no value, and the trailing string is still consumed so the
		// next packet starts at the right byte.
		if(in.readUnsignedByte() == 1) {
			value = in.readUTF();
		} else {
			value = null;
			in.readUTF(); // caller required to provide something here, so just ignore it.
		}
	}
	
	public boolean isQuery() {
		return value == null;
	}
	
	public String getID() {
		return id;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, id, value);
	}
	
	public static void writePacket(DataOutput out, int version, String id, String value) throws IOException {
		// Version 0 throws an IOException before any byte is written; all other versions share one
		// layout.
		switch(version) {
		case 0:
			throw new IOException("Configuration packets may not be issued when connected via Info Protocol version 2 or later.");
		default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(id);
			if(value == null) {
				out.writeByte(0);
				// The empty placeholder keeps the layout fixed, matching the string the stream
				// constructor reads in both branches.
				out.writeUTF("");
			} else {
				out.writeByte(1);
				out.writeUTF(value);
			}
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.configurationPacket(this);
	}
	
	@Override
	public String toString() {
		return "id="+id+", value="+value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoConfigurationPacket)) {
			return false;
		}
		InfoConfigurationPacket o = (InfoConfigurationPacket)obj;
		// Objects.equals lets null fields compare, so two queries for the same id are equal.
		return (Objects.equals(id, o.id) && Objects.equals(value, o.value));
	}
}
