/*
 * Decodes and encodes a day-based recurrent schedule. The packet is a fixed header (cycle type,
 * cycle data, start and stop times, priority) followed by one nested event or sequence packet. The
 * stream constructor reads the header and the nested packet into a DayBasedRecurrentSchedule.
 * writePacket emits only the type byte and the header, so a caller must write the nested packet
 * after it.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDayBasedRecurrentPacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 10;
	
	private Schedule schedule;
	
	public SchedulerDayBasedRecurrentPacket(DataInput in) throws IOException {
		int cycle_type = in.readUnsignedByte();
		int cycle_data = in.readInt();
		// Hours and minutes are read as signed bytes, so a value round-trips through writeByte
		// only within -128..127; for example, 23 goes out as 23 and comes back as 23.
		int start_hour = in.readByte();
		int start_minute = in.readByte();
		int stop_hour = in.readByte();
		int stop_minute = in.readByte();
		int priority = in.readUnsignedByte();
		// Type byte of the nested packet that follows the header; the matching constructor reads
		// the rest.
		int packetType = in.readUnsignedByte();
		
		// packetType is the type of the embedded packet
		switch(packetType){
		case 4:
			schedule = new DayBasedRecurrentSchedule(priority, cycle_type, cycle_data, start_hour, start_minute, stop_hour, stop_minute, new SchedulerUnterminatedEventPacket(in).getSchedule());
			break;
		case 3:
			schedule = new DayBasedRecurrentSchedule(priority, cycle_type, cycle_data, start_hour, start_minute, stop_hour, stop_minute, new SchedulerTerminatedEventPacket(in).getSchedule());
			break;
		case 8:
			// A nested sequence contributes only its title, not a schedule object.
			schedule = new DayBasedRecurrentSchedule(priority, cycle_type, cycle_data, start_hour, start_minute, stop_hour, stop_minute, new SchedulerSequencePacket(in).getSequenceTitle());
			break;
		default:
			throw new IOException("Illegally embeded scheduler packet (packet type " + packetType + ")");
		}
	}
	
	public SchedulerDayBasedRecurrentPacket(Schedule schedule) {
		this.schedule = schedule;
	}
	
	public Schedule getSchedule()
	{
		return schedule;
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException {
		schedule.write(out, version);
	}
	
	/**
	 * The parameters start with priority, but priority is written last, matching the order in
	 * which the stream constructor reads it.
	 */
	static public void writePacket(DataOutput out, int version, int priority, int cycle_type, int cycle_data,
											  int start_hour, int start_minute, int stop_hour, int stop_minute) throws IOException {
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			out.writeByte(PACKET_TYPE);
			out.writeByte(cycle_type);
			out.writeInt(cycle_data);
			out.writeByte(start_hour);
			out.writeByte(start_minute);
			out.writeByte(stop_hour);
			out.writeByte(stop_minute);
			out.writeByte(priority);
			break;
		}
	}

	@Override
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.dayBasedRecurrentPacket(this);
	}
	
	@Override
	public String toString() {
		return "{SchedulerDayBasedRecurrentPacket: Schedule"+schedule.toString()+"}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SchedulerDayBasedRecurrentPacket))
			return false;
		else {
			SchedulerDayBasedRecurrentPacket o = (SchedulerDayBasedRecurrentPacket)o1;
			return o.schedule.equals(this.schedule);
		}
	}
}
