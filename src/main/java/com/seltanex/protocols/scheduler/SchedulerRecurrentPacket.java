/*
 * Decodes and carries a recurrent schedule, packet type 0x02, whose timing fields are each
 * optional. The reading constructor reads a byte of presence bits, then the present fields, a
 * priority and an embedded content packet: an unterminated event, a terminated event or a
 * sequence. It then builds a RecurrentSchedule around that content. Sending goes through the held
 * Schedule's own write method, while the static writePacket emits the id, flags, fields and
 * priority.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.RecurrentSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Creates a new schedule that should be recurrent. A recurrent schedule can
 * have months, days of months, days of a week and the time of days
 * specified for it.
 */
public final class SchedulerRecurrentPacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x02;

	private Schedule schedule;

	public SchedulerRecurrentPacket(DataInput input) throws IOException {
		// Bit flags for the fields that follow: 0x01 months (short), 0x02 days of month (int),
		// 0x04 weeks (int), 0x08 day of week (byte), 0x10 hour (int) and 0x20 minute (long); an
		// absent field is 0. For example, flags 0x21 means a two-byte months value and then an
		// eight-byte minute value follow, and every other field is 0.
		int fields = input.readUnsignedByte();

		int months = (fields & 0x01) == 0x01 ? input.readUnsignedShort() : 0;
		int daysOfMonth = (fields & 0x02) == 0x02 ? input.readInt() : 0;
		int weeks = (fields & 0x04) == 0x04 ? input.readInt() : 0;
		int dayOfWeek = (fields & 0x08) == 0x08 ? input.readUnsignedByte() : 0;
		int hour = (fields & 0x10) == 0x10 ? input.readInt() : 0;
		long minute = (fields & 0x20) == 0x20 ? input.readLong() : 0;

		int priority = input.readUnsignedByte();
		// The content type is the embedded packet's id byte; that packet's body follows directly
		// and is read by its own stream constructor.
		int contentType = input.readUnsignedByte();

		SchedulerTerminatedEventPacket terminatedEvent;
		SchedulerUnterminatedEventPacket unterminatedEvent;

		switch (contentType) {
		case 4:
			unterminatedEvent = new SchedulerUnterminatedEventPacket(input);
			this.schedule = new RecurrentSchedule(priority, months, daysOfMonth, weeks, dayOfWeek, hour, minute,
					unterminatedEvent.getSchedule());
			break;
		case SchedulerTerminatedEventPacket.PACKET_TYPE:
			terminatedEvent = new SchedulerTerminatedEventPacket(input);
			this.schedule = new RecurrentSchedule(priority, months, daysOfMonth, weeks, dayOfWeek, hour, minute,
					terminatedEvent.getSchedule());
			break;
		case SchedulerSequencePacket.PACKET_TYPE:
			SchedulerSequencePacket sequence = new SchedulerSequencePacket(input);
			this.schedule = new RecurrentSchedule(priority, months, daysOfMonth, weeks, dayOfWeek, hour, minute,
					sequence.getSequenceTitle());
			break;
		default:
			// Any other content id raises IOException, so a decoded recurrent schedule wraps only
			// one of these three kinds.
			throw new IOException("Illegally embeded scheduler packet (packet type " + contentType + ")");
		}
	}

	public SchedulerRecurrentPacket(Schedule schedule) {
		this.schedule = schedule;
	}

	public Schedule getSchedule() {
		return this.schedule;
	}

	public void write(DataOutput output, int protocolVersion) throws IOException {
		// Delegates to the schedule, so the bytes written depend on which Schedule subclass is
		// held.
		schedule.write(output, protocolVersion);
	}

	public static void writePacket(DataOutput output, int protocolVersion, int priority, int months, int daysOfMonth,
			int weeks, int dayOfWeek, int hour, long minute) throws IOException {
		switch (protocolVersion) {
		default:
			output.writeByte(SchedulerRecurrentPacket.PACKET_TYPE);

			// Sets a presence bit only for a nonzero value, so a field that is explicitly 0 is not
			// written and reads back as 0. For example, months 3 with every other field 0 gives
			// the flag byte 0x01 followed by the short 3.
			output.writeByte(0
					| (months == 0 ? 0 : 1)
					| (daysOfMonth == 0 ? 0 : 2)
					| (weeks == 0 ? 0 : 4)
					| (dayOfWeek == 0 ? 0 : 8)
					| (hour == 0 ? 0 : 16)
					| (minute == 0 ? 0 : 32)
			);

			if (months != 0)
				output.writeShort(months);
			if (daysOfMonth != 0)
				output.writeInt(daysOfMonth);
			if (weeks != 0)
				output.writeInt(weeks);
			if (dayOfWeek != 0)
				output.writeByte(dayOfWeek);
			if (hour != 0)
				output.writeInt(hour);
			if (minute != 0)
				output.writeLong(minute);

			// Priority comes after the fields, which is the order the reading constructor expects
			// before its content type byte.
			output.writeByte(priority);
		}
	}

	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.recurrentPacket(this);
	}

	public String toString() {
		return "{SchedulerRecurrentPacket: Schedule" + this.schedule.toString() + "}";
	}

	public boolean equals(Object object) {
		if (!(object instanceof SchedulerRecurrentPacket))
			return false;

		final SchedulerRecurrentPacket that = (SchedulerRecurrentPacket) object;

		return that.schedule.equals(this.schedule);
	}

}
