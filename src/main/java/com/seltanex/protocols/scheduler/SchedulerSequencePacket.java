/*
 * Carries the title of the sequence a sign should use as its default, as packet type 0x08, either
 * read from a stream or built for sending. The same layout, an id byte and then a UTF title, is
 * also embedded inside event, recurrent and singleton packets. Those packets read it with the
 * stream constructor and write it with writePacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SequenceSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet to ask the sign to set its default sequence.
 */
public final class SchedulerSequencePacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x08;
	
	private final String sequenceTitle;
	
	/**
	 * Reads only the title; the id byte is consumed by whichever code chose this class.
	 */
	public SchedulerSequencePacket(DataInput in) throws IOException {
		sequenceTitle = in.readUTF();
	}
	
	public SchedulerSequencePacket(String sequenceTitle) {
		this.sequenceTitle = sequenceTitle;
	}

	public String getSequenceTitle() {
		return this.sequenceTitle;
	}
	
	public Schedule getSchedule() {
		// Builds a new SequenceSchedule around the title on every call.
		return new SequenceSchedule(this.sequenceTitle);
	}
	
	public void write(DataOutput out, int protocolVersion) throws IOException {
		SchedulerSequencePacket.writePacket(out, protocolVersion, this.sequenceTitle);
	}
	
	public static void writePacket(DataOutput output, int protocolVersion, String sequenceTitle) throws IOException {
		switch(protocolVersion) {
		default:
			output.writeByte(PACKET_TYPE);
			// writeUTF uses a two-byte length prefix, so the encoded title is limited to 65535
			// bytes, and a longer title raises UTFDataFormatException.
			output.writeUTF(sequenceTitle);
		}
	}
	
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.sequencePacket(this);
	}
	
	public String toString() {
		return "{SchedulerSequencePacket: sequenceTitle" + this.sequenceTitle + "}";
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof SchedulerSequencePacket))
			return false;
		final SchedulerSequencePacket that = (SchedulerSequencePacket) object;
		return that.sequenceTitle.equals(this.sequenceTitle);
	}
}
