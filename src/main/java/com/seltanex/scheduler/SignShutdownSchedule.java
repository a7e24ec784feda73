/*
 * Switches the sign on or off: deployPayload passes the stored flag to the scheduler's setSignOn.
 * It always names the blank sequence whatever the flag is, is active and completed at every time,
 * and is written through SchedulerSignShutdownPacket.writePacket.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that renders the sign blank.
 * 
 */
public class SignShutdownSchedule extends Schedule
{
	boolean on;

	public SignShutdownSchedule(DataInput in) throws IOException {
		super(1);
		// Reads a single boolean from the stream as the on flag.
		on = in.readBoolean();
	}

	public SignShutdownSchedule(boolean on) {
		super(1);
		this.on = on;
	}

	/**
	 * Returns the blank sequence even when on is true.
	 */
	public String getSequence() {
		return "_blank";
	}

	public String getScheduleType()
	{
		return "SignShutdown";
	}

	public void write(DataOutput out, int version) throws IOException {
		SchedulerSignShutdownPacket.writePacket( out, version, on );
	}

	public int getDuration()
	{
		return 0;
	}

	@Override
	public boolean isDataDriven() {
		return false;
	}

	@Override
	public boolean isDataInRange(int datum) {
		return false;
	}

	@Override
	public boolean isActive(long time) {
		return true;
	}

	@Override
	public boolean myConflicts(Schedule schedule) {
		// Reports a conflict with any schedule only for a switch-off; a switch-on schedule never
		// conflicts.
		return !on;
	}

	@Override
	public boolean conflictsNoPriority(Schedule schedule) {
		return !on;
	}

	@Override
	public boolean completed(long time) {
		return true;
	}

	@Override
	public String getScheduledSequence() {
		return "_blank";
	}

	@Override
	public void deployPayload(Scheduler scheduler) {
		scheduler.setSignOn(on);
	}

	@Override
	public boolean embedsSchedule() {
		return false;
	}

	@Override
	public Schedule getEmbededSchedule() {
		return null;
	}
}
