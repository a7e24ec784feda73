package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Shows a sequence of a library in place of the scheduled one for duration seconds.
 * The scheduler does not store it; the server rebroadcasts it to every client.
 */
public final class SchedulerTemporaryMessagePacket extends SchedulerPacket
{
	public static final int PACKET_TYPE = 0x11;

	public final String library;
	public final String messageTitle;
	public final int duration;

	public SchedulerTemporaryMessagePacket(String library, String messageTitle, int duration)
	{
		this.library = library;
		this.messageTitle = messageTitle;
		this.duration = duration;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public SchedulerTemporaryMessagePacket(DataInput in) throws IOException
	{
		library = in.readUTF();
		messageTitle = in.readUTF();
		duration = in.readInt();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, library, messageTitle, duration);
	}

	public static void writePacket(DataOutput out, int version, String library, String messageTitle, int duration) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(library);
		out.writeUTF(messageTitle);
		out.writeInt(duration);
	}

	@Override
	public void runHandler(SchedulerPacketHandler h)
	{
		h.temporaryMessage(this);
	}

	@Override
	public Schedule getSchedule()
	{
		// A request carries no schedule.
		return null;
	}

	@Override
	public String toString()
	{
		return "{SchedulerTemporaryMessagePacket" + ": " + library + ", " + messageTitle + ", " + duration + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof SchedulerTemporaryMessagePacket)) return false;
		SchedulerTemporaryMessagePacket other = (SchedulerTemporaryMessagePacket) o;
		return java.util.Objects.equals(library, other.library)
			&& java.util.Objects.equals(messageTitle, other.messageTitle)
			&& duration == other.duration;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(library), java.util.Objects.hashCode(messageTitle), java.util.Objects.hashCode(duration));
	}
}
