package com.seltanex.formats;

import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A set of schedules as exported to and imported from a .stb file: a version byte, the number of
 * schedules, then each schedule in the scheduler protocol's packet form (the layout the scheduler
 * uses for its own schedule store).
 */
public class ScheduleBundle
{
	/** Version written when the caller asks for the current one (a negative version). */
	public static final int CURRENT_VERSION = 1;

	private final Vector<Schedule> schedules = new Vector<Schedule>();

	public ScheduleBundle()
	{
	}

	/** Reads a bundle; packets that carry no schedule are skipped. */
	public ScheduleBundle(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		int version = din.readUnsignedByte();
		if (version > CURRENT_VERSION)
			throw new IOException("Unsupported schedule bundle version " + version);
		int count = din.readInt();
		for (int i = 0; i < count; i++) {
			SchedulerPacket p = SchedulerProtocol.readPacket(din);
			Schedule s = p.getSchedule();
			if (s != null)
				schedules.add(s);
		}
	}

	public void add(Schedule s)
	{
		schedules.add(s);
	}

	public Vector<Schedule> getSchedules()
	{
		return schedules;
	}

	/** Writes the bundle; a negative version writes the current one. The stream is flushed, not closed. */
	public void write(OutputStream out, int version) throws IOException
	{
		if (version < 0)
			version = CURRENT_VERSION;
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeByte(version);
		dout.writeInt(schedules.size());
		for (Schedule s : schedules)
			s.write(dout, version);
		dout.flush();
	}
}
