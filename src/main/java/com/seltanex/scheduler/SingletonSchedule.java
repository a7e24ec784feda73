package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A schedule that happens once: from its start date (seconds since the epoch) until its end
 * date.  With an end date it shows its sequence, or lets its embedded schedule run, for that
 * span.  Without one (end date 0, "unterminated") it acts once at its start: its sequence
 * becomes the default sequence, or its embedded schedule is added to the scheduler.
 */
public class SingletonSchedule extends Schedule
{
	/** Sequence shown; empty when a schedule is embedded. */
	public String sequenceTitle;

	private long startDate;
	private long endDate;	// 0 == unterminated

	public SingletonSchedule(int priority, long startDate, String sequenceTitle)
	{
		this(priority, startDate, 0L, sequenceTitle);
	}

	public SingletonSchedule(int priority, long startDate, Schedule innerSchedule)
	{
		this(priority, startDate, 0L, innerSchedule);
	}

	public SingletonSchedule(int priority, long startDate, long endDate, String sequenceTitle)
	{
		super(priority);
		this.startDate = startDate;
		this.endDate = endDate;
		this.sequenceTitle = sequenceTitle;
		embededSchedule = null;
	}

	public SingletonSchedule(int priority, long startDate, long endDate, Schedule innerSchedule)
	{
		super(priority);
		this.startDate = startDate;
		this.endDate = endDate;
		this.sequenceTitle = "";
		embededSchedule = innerSchedule;
	}

	public long getStartDate()
	{
		return startDate;
	}

	public long getEndDate()
	{
		return endDate;
	}

	/** Moves the span; an end date of 0 makes the schedule unterminated. */
	public void setDates(long startDate, long endDate)
	{
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException
	{
		if (endDate == 0)
			SchedulerUnterminatedSingletonPacket.writePacket(out, protocolVersion, startDate);
		else
			SchedulerTerminatedSingletonPacket.writePacket(out, protocolVersion, priority, startDate, endDate);

		if (embededSchedule == null)
			SchedulerSequencePacket.writePacket(out, protocolVersion, sequenceTitle);
		else
			embededSchedule.write(out, protocolVersion);
	}

	@Override
	public String getScheduleType()
	{
		return "One-time";
	}

	/**
	 * Active from the start date until the end date (exclusive); an embedded schedule must be
	 * active too.  An unterminated singleton is active from its start on.
	 */
	@Override
	public boolean isActive(long time)
	{
		if (time < startDate)
			return false;
		if (endDate != 0 && time >= endDate)
			return false;
		if (embededSchedule != null && endDate != 0)
			return embededSchedule.isActive(time);
		return true;
	}

	@Override
	public boolean completed(long time)
	{
		return endDate != 0 && time >= endDate;
	}

	/** The span in seconds; 0 for an unterminated singleton, which acts once. */
	@Override
	public int getDuration()
	{
		if (endDate == 0)
			return 0;
		return (int)Math.min(Integer.MAX_VALUE, endDate - startDate);
	}

	@Override
	public boolean isDataDriven()
	{
		return false;
	}

	@Override
	public boolean isDataInRange(int data)
	{
		return false;
	}

	/**
	 * Two singletons conflict when their spans overlap; an unterminated one has no span.
	 * A recurrent schedule decides for itself whether it meets a singleton.
	 */
	@Override
	protected boolean myConflicts(Schedule schedule)
	{
		if (schedule instanceof SingletonSchedule)
		{
			SingletonSchedule s = (SingletonSchedule)schedule;
			if (endDate == 0 || s.endDate == 0)
				return false;
			return startDate < s.endDate && s.startDate < endDate;
		}
		if (schedule instanceof RecurrentSchedule)
			return schedule.myConflicts(this);
		return false;
	}

	@Override
	public String getScheduledSequence()
	{
		if (embededSchedule == null)
			return sequenceTitle;
		return embededSchedule.getScheduledSequence();
	}

	@Override
	public void deployPayload(Scheduler scheduler)
	{
		if (embededSchedule == null)
			scheduler.setDefaultSequence(sequenceTitle);
		else
			scheduler.addSchedule(embededSchedule);
	}

	@Override
	public boolean embedsSchedule()
	{
		return embededSchedule != null;
	}

	@Override
	public Schedule getEmbededSchedule()
	{
		return embededSchedule;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SingletonSchedule))
			return false;
		SingletonSchedule s = (SingletonSchedule)o;
		return priority == s.priority && startDate == s.startDate && endDate == s.endDate
			&& (embededSchedule == null ? s.embededSchedule == null && sequenceTitle.equals(s.sequenceTitle)
			                            : embededSchedule.equals(s.embededSchedule));
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37*result + priority;
		result = 37*result + (int)(startDate ^ (startDate >>> 32));
		result = 37*result + (int)(endDate ^ (endDate >>> 32));
		result = 37*result + (embededSchedule == null ? sequenceTitle.hashCode() : embededSchedule.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return "One-time Schedule " + startDate + "-" + (endDate == 0 ? "" : Long.toString(endDate)) + " \"" + getScheduledSequence() + "\"";
	}
}
