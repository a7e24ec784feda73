package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.CancellationSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps the schedule to cancel; on the wire it is the type byte 5 followed by that schedule's own
 * packet.
 */
public final class SchedulerCancellationPacket extends SchedulerPacket {
	public static int PACKET_TYPE = 5;
	
	private Schedule schedule, embededSchedule;
	
	public SchedulerCancellationPacket(DataInput in) throws IOException {
		int packetType = in.readUnsignedByte();

		// packetType is the type of the embedded schedule packet
		switch (packetType) {
		case 1:
			// embededSchedule holds the schedule to cancel; both constructors set it.
			schedule = new CancellationSchedule(embededSchedule = new SchedulerUnterminatedSingletonPacket(in).getSchedule());
			break;
		case 0:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerTerminatedSingletonPacket(in).getSchedule());
			break;
		case 4:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerUnterminatedEventPacket(in).getSchedule());
			break;
		case 3:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerTerminatedEventPacket(in).getSchedule());
			break;
		case 2:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerRecurrentPacket(in).getSchedule());
			break;
		// Day based recurrent packets use type 10, taken from that class's constant.
		case SchedulerDayBasedRecurrentPacket.PACKET_TYPE:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerDayBasedRecurrentPacket(in).getSchedule());
			break;
		case 8:
			schedule = new CancellationSchedule(embededSchedule = new SchedulerSequencePacket(in).getSchedule());
			break;
		default:
			// Any type not listed, including a nested cancellation (5), is rejected and the stream
			// is not consumed further.
			throw new IOException("Illegally embeded scheduler packet (packet type " + packetType + ")");
 		}
	}
	
	public SchedulerCancellationPacket(Schedule schedule) {
		// Takes the cancellation schedule itself, as the other packets take theirs, or the
		// schedule to cancel; a cancellation is never nested on the wire.
		this.schedule = schedule instanceof CancellationSchedule ? schedule : new CancellationSchedule(schedule);
		embededSchedule = ((CancellationSchedule) this.schedule).getCanceledSchedule();
	}
	
	/**
	 * @return the cancellation schedule
	 */
	public Schedule getSchedule()
	{
		return schedule;
	}
	
	public Schedule getCanceledSchedule()
	{
		return embededSchedule;
	}
	
	/**
	 * Writes a cancellation packet for the schedule that is to be canceled.
	 */
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, embededSchedule);
	}
	
	/**
	 * Writes the cancellation packet type followed by the schedule to cancel.
	 */
	static public void writePacket(DataOutput out, int version, Schedule scheduleToCancel) throws IOException {
		// Versions 2 to 4 fall through to default, so every version shares the same layout.
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			out.writeByte(PACKET_TYPE);
			scheduleToCancel.write(out, version);
			break;
		}
	}

	/**
	 * passes this cancellation packet to the handler
	 */
	@Override
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.cancellationPacket(this);
	}
	
	@Override
	public String toString() {
		return "{SchedulerCancellationPacket: Schedule" + schedule.toString()+"}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SchedulerCancellationPacket))
			return false;
		else {
			SchedulerCancellationPacket o = (SchedulerCancellationPacket)o1;
			// Compares the wrapping cancellation schedules, not the embedded ones.
			return o.schedule.equals(this.schedule);
		}
	}
}
