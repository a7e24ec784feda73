/*
 * Carries another schedule to be canceled in the inherited embedded-schedule field. Writing it
 * emits a cancellation packet that wraps the canceled schedule, and deploying it asks the given
 * Scheduler to cancel that schedule. It reports itself as always active, never completed, zero
 * duration and not data-driven. Every conflict check returns false, so it never conflicts with
 * another schedule.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;

import java.io.DataOutput;
import java.io.IOException;

public class CancellationSchedule extends Schedule
{
	public CancellationSchedule(Schedule canceledSchedule)
	{
		super(1);
		embededSchedule = canceledSchedule;
	}

	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		SchedulerCancellationPacket.writePacket(out, protocolVersion, embededSchedule);
	}

	public Schedule getCanceledSchedule() {
		return embededSchedule;
	}
	
	
	
	@Override
	public String getScheduleType() 
	{ 
		return "Cancellation"; 
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public boolean isDataDriven()
	{
		return false;
	}

	@Override
	public boolean isDataInRange(int value)
	{
		return false;
	}

	@Override
	public boolean conflicts(Schedule s)
	{
		return false;
	}

	@Override
	protected boolean myConflicts(Schedule s)
	{
		return false;
	}

	@Override
	public boolean conflictsNoPriority(Schedule s)
	{
		return false;
	}

	@Override
	public boolean isActive(long time)
	{
		return true;
	}

	@Override
	public boolean completed(long time)
	{
		return false;
	}

	@Override
	public String getScheduledSequence()
	{
		return "";
	}
	
	@Override
	public void deployPayload(Scheduler masterSchedule)
	{
		// A null canceled schedule is still passed to cancelSchedule; embedsSchedule reports false
		// in that case.
		masterSchedule.cancelSchedule(embededSchedule);
	}

	@Override
	public boolean embedsSchedule()
	{
		if(embededSchedule == null)
		{
			return false;
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		return "Cancellation of schedule: " + embededSchedule;
	}
	
	
}
