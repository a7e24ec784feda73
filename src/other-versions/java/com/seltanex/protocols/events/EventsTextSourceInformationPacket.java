/*
 * Describes one text data source and reads or writes that description on a binary stream. The
 * description covers an ID, a description, an allowed text length range and whether the source
 * accepts arguments. Identity rests on the source ID alone: equals, hashCode, compareTo and
 * toString all use it, so instances can be matched against graphics source descriptions or plain
 * ID strings. The attached provider is not serialized and is null after reading.
 */
package com.seltanex.protocols.events;

import com.seltanex.events.DataSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsTextSourceInformationPacket implements EventsPacket, Comparable<EventsPacket> {
	public static final int PACKET_TYPE = 0x0;

	private final String sourceID;
	private final String description;
	private final int minTextLength;
	private final int maxTextLength;
	private boolean supportsArguments;
	
	public DataSource provider;

	public EventsTextSourceInformationPacket(DataInput in, int protocolVersion) throws IOException {
		sourceID = in.readUTF();
		description = in.readUTF();
		// Lengths travel as one unsigned byte each, so they read back in the range 0 to 255.
		minTextLength = in.readUnsignedByte();
		maxTextLength = in.readUnsignedByte();
		if(protocolVersion > 0) {
			// Only a byte of exactly 1 means true.
			supportsArguments = (in.readUnsignedByte() == 1) ? true : false;
		} else {
			// Version 0 has no flag byte; such sources are taken to accept arguments.
			supportsArguments = true;
		}
		provider = null;
	}

	public EventsTextSourceInformationPacket(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments) {
		this.sourceID = sourceID;
		this.description = description;
		this.minTextLength = minTextLength;
		this.maxTextLength = maxTextLength;
		this.supportsArguments = supportsArguments;
		this.provider = null;
	}

	public EventsTextSourceInformationPacket(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments, DataSource provider) {
		this.sourceID = sourceID;
		this.description = description;
		this.minTextLength = minTextLength;
		this.maxTextLength = maxTextLength;
		this.supportsArguments = supportsArguments;
		this.provider = provider;
	}

	public String getSourceID() {
		return sourceID;
	}

	public String getDescription() {
		return description;
	}

	public int getMinTextLength() {
		return minTextLength;
	}

	public int getMaxTextLength() {
		return maxTextLength;
	}
	
	public boolean supportsArguments() {
		return supportsArguments;
	}

	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, sourceID, description, minTextLength, maxTextLength, supportsArguments);
	}

	/**
	 * Version 0 omits the trailing flag byte. writeByte keeps only the low 8 bits, so a length of
	 * 300 is written and read back as 44.
	 */
	public static void writePacket(DataOutput out, int version, String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments) throws IOException {
		if(version == 0) {
			System.out.println("What the hell? Version 1?!?!?");
		}
		switch(version) {
			case 0:
				out.writeByte(EventsTextSourceInformationPacket.PACKET_TYPE);
				out.writeUTF(sourceID);
				out.writeUTF(description);
				out.writeByte(minTextLength);
				out.writeByte(maxTextLength);
				break;
			default:
				out.writeByte(EventsTextSourceInformationPacket.PACKET_TYPE);
				out.writeUTF(sourceID);
				out.writeUTF(description);
				out.writeByte(minTextLength);
				out.writeByte(maxTextLength);
				out.writeByte((supportsArguments) ? 1 : 0);
				break;
		}
	}

	public void runHandler(EventsPacketHandler h) {
		h.textSourceInformationPacket(this);
	}

	/**
	 * Matching is case-sensitive here while compareTo ignores case, so "Src" and "src" compare as
	 * 0 yet are not equal.
	 */
	public boolean equals(Object o) {
		if(o instanceof EventsTextSourceInformationPacket) {
			return sourceID.equals(((EventsTextSourceInformationPacket)o).getSourceID());
		} else if(o instanceof EventsGraphicsSourceInformationPacket) {
			return sourceID.equals(((EventsGraphicsSourceInformationPacket)o).getSourceID());
		} else if(o instanceof String) {
			return sourceID.equals(o);
		} else {
			return false;
		}
	}

	public int compareTo(EventsPacket o) {
		if(o instanceof EventsTextSourceInformationPacket) { 
			return sourceID.compareToIgnoreCase(((EventsTextSourceInformationPacket)o).getSourceID());
		} else if(o instanceof EventsGraphicsSourceInformationPacket) {
			return sourceID.compareToIgnoreCase(((EventsGraphicsSourceInformationPacket)o).getSourceID());
		} else {
			// Any other packet is compared through its toString text.
			return sourceID.compareToIgnoreCase(o.toString());
		}
	}

	public int hashCode() {
		return sourceID.hashCode();
	}
	
	public String toString() {
		return sourceID;
	}
	
	/**
	 * Dumps every field, whereas toString gives only the source ID.
	 */
	public String toStringComplete() {
		return("{sourceID, description, minTextLength, maxTextLength, supportsArguments, provider: " + sourceID + ", " + description + ", " + minTextLength + ", " + maxTextLength + ", " + supportsArguments + ", " + provider + "}");
	}

}
