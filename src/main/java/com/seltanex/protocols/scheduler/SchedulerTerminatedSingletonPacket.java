/*
 * Decodes a one-time schedule, packet type 0x00, bounded by a start and an end time and wrapping
 * one embedded schedule or sequence. The reading constructor reads two longs, a priority and a
 * content id, then lets the matching packet class read the rest of the stream. It wraps that
 * packet's schedule or title in a SingletonSchedule. As with the recurrent packet, sending uses
 * the held Schedule's write, while the static writePacket emits the id, times and priority.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Creates a new schedule. A terminated schedule is an event that will occur
 * only one time between a set start time and a set end time.
 *
 */
public final class SchedulerTerminatedSingletonPacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x00;
	
	private Schedule schedule;
	
	public SchedulerTerminatedSingletonPacket(DataInput input) throws IOException {
		
		// Start and end are read as raw eight-byte values and passed on unchanged; this code does
		// not check their order.
		long startTime = input.readLong();
		long endTime = input.readLong();		

		int priority = input.readUnsignedByte();
		// Accepted content ids are 0x02 recurrent, 0x03 terminated event, 0x04 unterminated event,
		// 0x0A day-based recurrent and 0x08 sequence; the nested reader consumes the embedded
		// body. For example, content id 0x08 reads one UTF title and builds the singleton around
		// that title.
		int contentType = input.readUnsignedByte();
		
		SchedulerRecurrentPacket      recurrent;
		SchedulerTerminatedEventPacket terminated;
		SchedulerUnterminatedEventPacket unterminated;
		SchedulerDayBasedRecurrentPacket dayBased;
						
		switch (contentType) {
		case SchedulerRecurrentPacket.PACKET_TYPE:
			recurrent = new SchedulerRecurrentPacket(input);
			this.schedule = new SingletonSchedule(priority, startTime, endTime, recurrent.getSchedule());
			break;
		case SchedulerTerminatedEventPacket.PACKET_TYPE:
			terminated = new SchedulerTerminatedEventPacket(input);
			this.schedule = new SingletonSchedule(priority, startTime, endTime, terminated.getSchedule());
			break;
		case 4:
			unterminated = new SchedulerUnterminatedEventPacket(input);
			this.schedule = new SingletonSchedule(priority, startTime, endTime, unterminated.getSchedule());
			break;
		case 10:
			dayBased = new SchedulerDayBasedRecurrentPacket(input);
			this.schedule = new SingletonSchedule(priority, startTime, endTime, dayBased.getSchedule());
			break;
		case SchedulerSequencePacket.PACKET_TYPE:
			SchedulerSequencePacket sequence = new SchedulerSequencePacket(input);
			this.schedule = new SingletonSchedule(priority, startTime, endTime, sequence.getSequenceTitle());
			break;
		default:
			// An id 0x00 here also lands in this branch, so a singleton cannot directly embed
			// another singleton.
			throw new IOException("Illegally embeded scheduler packet (packet type " + contentType + ")");
		}
	}
	
	public SchedulerTerminatedSingletonPacket(Schedule schedule) {
		this.schedule = schedule;
	}
	
	public Schedule getSchedule() {
		return this.schedule;
	}
	
	public void write(DataOutput output, int protocolVersion) throws IOException {
		schedule.write(output, protocolVersion);
	}
	
	/**
	 * The field order, start then end then priority, is the order the reading constructor expects
	 * before the content id byte.
	 */
	public static void writePacket(DataOutput output, int protocolVersion, int priority, long startTime, long endTime) throws IOException {
		switch (protocolVersion) {
		default:
			output.writeByte(SchedulerTerminatedSingletonPacket.PACKET_TYPE);
			
			output.writeLong(startTime);
			output.writeLong(endTime);
			
			output.writeByte(priority);
		}
	}
	
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.terminatedSingletonPacket(this);
	}
	
	public String toString() {
		return "{SchedulerTerminatedSingletonPacket: Schedule" + this.schedule.toString() + "}";
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof SchedulerTerminatedSingletonPacket))
			return false;
		final SchedulerTerminatedSingletonPacket that = (SchedulerTerminatedSingletonPacket) object;
		return that.schedule.equals(this.schedule);
	}
}
