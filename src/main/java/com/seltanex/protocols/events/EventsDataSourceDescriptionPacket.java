/*
 * Describes one data source as events packet type 6: its ID, a data type, a transfer mode and an
 * alternate message. The stream constructor and writePacket use the same order (a UTF string, two
 * single bytes, then a second UTF string), so the two must change together. runHandler routes the
 * packet to dataSourceDescriptionPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsDataSourceDescriptionPacket implements EventsPacket {
	public static final int PACKET_TYPE = 6;

	String sourceID;
	String alternateMessage;
	int dataType;
	int transferMode;

	public EventsDataSourceDescriptionPacket(DataInput in) throws IOException {
		sourceID = in.readUTF();
		// Both bytes are read unsigned, so dataType and transferMode come back as 0 to 255 even if
		// a negative value was written.
		dataType = in.readUnsignedByte();
		transferMode = in.readUnsignedByte();
		alternateMessage = in.readUTF();
	}

	public EventsDataSourceDescriptionPacket(String sourceID, int dataType, int transferMode, String alternateMessage) {
		this.sourceID = sourceID;
		this.dataType = dataType;
		this.transferMode = transferMode;
		this.alternateMessage = alternateMessage;
	}

	public String getSourceID() {
		return sourceID;
	}
	
	public int getDataType() {
		return dataType;
	}
	
	public int getTransferMode() {
		return transferMode;
	}
	
	public String getAlternateMessage() {
		return alternateMessage;
	}

	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID, dataType, transferMode, alternateMessage);
	}

	/**
	 * Only version 0 writes anything. writeByte keeps the low eight bits, so a dataType of 257 is
	 * read back as 1.
	 */
	public static void writePacket(DataOutput out, int version, String sourceID, int dataType, int transferMode, String alternateMessage) throws IOException {
		switch(version) {
		case 0:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(sourceID);
			out.writeByte(dataType);
			out.writeByte(transferMode);
			out.writeUTF(alternateMessage);			
			break;
		}
	}
	
	/**
	 * Values for dataType (text 0, graphics 1) and for transferMode (request 0, FIFO 1); the
	 * constructors accept any value without checking.
	 */
	public static final int DATA_TYPE_TEXT = 0;
	public static final int DATA_TYPE_GRAPHICS = 1;
	public static final int TRANSFER_MODE_REQUEST = 0;
	public static final int TRANSFER_MODE_FIFO=1;
	
	public void runHandler(EventsPacketHandler h) {
		h.dataSourceDescriptionPacket(this);
	}

	/**
	 * Always returns 0, so all packets rank the same in any ordering.
	 */
	public int compareTo(EventsPacket arg0) { 
		return 0;
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof EventsDataSourceDescriptionPacket)) return false;
		EventsDataSourceDescriptionPacket o = (EventsDataSourceDescriptionPacket) obj;
		// Equality requires all four fields to match.
		return sourceID.equals(o.sourceID) &&
				dataType == o.dataType &&
				alternateMessage.equals(o.alternateMessage) &&
				transferMode == o.transferMode;
	}

	public String toString() {
		return "{sourceID, dataType, transferMode, alternateMessage: " + sourceID + ", " + dataType + ", " + transferMode + ", " + alternateMessage + "}";
	}
}
