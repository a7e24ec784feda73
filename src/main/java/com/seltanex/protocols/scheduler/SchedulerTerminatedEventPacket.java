/*
 * Represents an event schedule, packet type 0x03, with a source id, minimum, maximum, duration and
 * priority, wrapping a sequence. The reading constructor reads these fields and then an embedded
 * packet that must be a sequence packet, and builds an EventSchedule from them. The other
 * constructor copies the fields out of an existing EventSchedule. write re-encodes from the copied
 * fields plus the schedule's sequence title.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Creates a new schedule. A terminated schedule is an event that has a
 * certain duration.
 */
public final class SchedulerTerminatedEventPacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x03;

	private EventSchedule schedule;

	/**
	 * These mirror the schedule's values, and write sends these fields rather than reading the
	 * schedule, so the two must be changed together.
	 */
	String sourceID;
	int minimum;
	int maximum;
	int duration;
	int priority;

	public SchedulerTerminatedEventPacket(DataInput input) throws IOException {
		this.sourceID = input.readUTF();
		this.minimum = input.readInt();
		this.maximum = input.readInt();
		this.duration = input.readInt();
		this.priority = input.readUnsignedByte();

		// Only id 0x08 is accepted as content, and any other id raises IOException, so a decoded
		// terminated event always wraps a sequence title.
		int contentType = input.readUnsignedByte();

		switch (contentType) {
		case SchedulerSequencePacket.PACKET_TYPE:
			SchedulerSequencePacket sequence = new SchedulerSequencePacket(input);
			this.schedule = new EventSchedule(this.priority, this.sourceID, this.minimum, this.maximum, this.duration, sequence.getSequenceTitle());
			break;
		default:
			throw new IOException("Illegally embeded scheduler packet (packet type " + contentType + ")");
		}
	}

	/**
	 * Takes sourceID, minimum, maximum, duration and priority from the schedule, so write() sends
	 * the schedule's values.
	 */
	public SchedulerTerminatedEventPacket(EventSchedule schedule) {
		this.schedule = schedule;
		this.sourceID = schedule.sourceID;
		this.minimum = schedule.minimum;
		this.maximum = schedule.maximum;
		this.duration = schedule.duration;
		this.priority = schedule.getPriority();
	}

	public Schedule getSchedule() {
		return this.schedule;
	}
	
	public void write(DataOutput output, int protocolVersion) throws IOException {
		writePacket(output, protocolVersion,
			this.sourceID,
			this.minimum,
			this.maximum,
			this.duration,
			this.priority,
			this.schedule.sequenceTitle
		);
	}
	
	/**
	 * Layout: the id byte, a UTF source id, three ints, one priority byte, then a full sequence
	 * packet including its own 0x08 id byte, which the reading constructor's content-type check
	 * expects.
	 */
	public static void writePacket(DataOutput output, int protocolVersion, String sourceID, int minimum, int maximum, int duration, int priority, String title) throws IOException {
		switch(protocolVersion) {
		default:
			output.writeByte(PACKET_TYPE);
			output.writeUTF(sourceID);
	
			output.writeInt(minimum);
			output.writeInt(maximum);
			output.writeInt(duration);
			// writeByte keeps only the low eight bits and the reader takes the byte back unsigned,
			// so priorities cover 0 to 255; for example, 300 arrives as 44.
			output.writeByte(priority);
			SchedulerSequencePacket.writePacket(output, protocolVersion, title);
		}
	}
	
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.terminatedEventPacket(this);
	}
	
	public String toString() {
		return "{SchedulerTerminatedEventPacket: Schedule" + this.schedule.toString() + "}";
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof SchedulerTerminatedEventPacket))
			return false;
		
		final SchedulerTerminatedEventPacket that = (SchedulerTerminatedEventPacket) object;
		
		return that.schedule.equals(this.schedule);
	}
}
