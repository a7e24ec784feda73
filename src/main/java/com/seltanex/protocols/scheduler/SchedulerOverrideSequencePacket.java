/*
 * Carries one sequence title that the receiver is asked to show as an override, as packet type
 * 0x0C. It is either read from a stream after SchedulerProtocol.readPacket has consumed the id
 * byte, or built from a title for sending. write and the static writePacket emit the id byte and
 * then the title in modified UTF-8, and runHandler routes the packet to the handler's
 * overrideSequencePacket method.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SequenceSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet to ask the sign to display the specified sequence as an override.
 */
public final class SchedulerOverrideSequencePacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x0C;
	
	private final String sequenceTitle;
	
	/**
	 * Reads only the title, because the id byte was already consumed by the caller that picked
	 * this class.
	 */
	public SchedulerOverrideSequencePacket(DataInput in) throws IOException {
		sequenceTitle = in.readUTF();
	}

	/**
	 * Convenience constructor
	 * @param sequenceTitle the title of the sequence to display immediately
	 */
	public SchedulerOverrideSequencePacket(String sequenceTitle) {
		this.sequenceTitle = sequenceTitle;
	}
	
	public String getSequenceTitle() {
		return this.sequenceTitle;
	}
	
	/**
	 * Builds a new SequenceSchedule around the title on every call.
	 */
	public Schedule getSchedule() {
		return new SequenceSchedule(this.sequenceTitle);
	}
	
	public void write(DataOutput out, int protocolVersion) throws IOException {
		SchedulerOverrideSequencePacket.writePacket(out, protocolVersion, this.sequenceTitle);
	}
	
	public static void writePacket(DataOutput output, int protocolVersion, String sequenceTitle) throws IOException {
		// The switch has only a default branch, so every protocol version gets the same layout.
		switch(protocolVersion) {
		default:
			output.writeByte(PACKET_TYPE);
			if (sequenceTitle != null)
				output.writeUTF(sequenceTitle);
			else
				output.writeUTF(""); // a null title is sent as an empty string
		}
	}
	
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.overrideSequencePacket(this);
	}
	
	public String toString() {
		return "{SchedulerOverrideSequencePacket: sequenceTitle" + this.sequenceTitle + "}";
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof SchedulerOverrideSequencePacket))
			return false;
		final SchedulerOverrideSequencePacket that = (SchedulerOverrideSequencePacket) object;
		// Two packets are equal when their titles are equal; nothing else is compared.
		return that.sequenceTitle.equals(this.sequenceTitle);
	}
}
