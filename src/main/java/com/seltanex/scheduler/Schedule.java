/*
 * Base class for schedules: holds a priority and an optional embedded schedule, leaves activity
 * tests, single-schedule conflict tests and writing to subclasses, and orders schedules by
 * priority. conflicts first requires equal priorities, then conflictsNoPriority combines subclass
 * myConflicts results across both schedules' embedded chains.
 */
package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;

public abstract class Schedule implements Comparable<Schedule>
{
	protected int priority;
	public boolean debug = false;
	
	public abstract boolean isActive(long time);
	public abstract boolean isDataDriven();
	public abstract boolean isDataInRange(int data);
	protected abstract boolean myConflicts(Schedule schedule);
	public abstract int getDuration();
    public abstract boolean completed(long time);
	public abstract String getScheduledSequence();
	public abstract void deployPayload(Scheduler scheduler);
	public abstract void write(DataOutput out, int version) throws IOException;

	public Schedule embededSchedule = null;

	public Schedule(int priority)
	{
		this.priority = priority;
	}
	
	public boolean conflicts(Schedule schedule)
	{
		if (schedule.getPriority() != priority)
			return false;
		else
			return conflictsNoPriority(schedule);
	}
	
	/**
	 * Walks the other schedule's embedded chain: at each link this schedule's own test must pass
	 * and, when this schedule embeds one, its embedded schedule must conflict with the whole other
	 * chain. The loop stops at the first false.
	 */
	public boolean conflictsNoPriority(Schedule schedule)
	{
		boolean conflicts = true;
		
		Schedule s = schedule;
		
		while (conflicts && s != null)
		{
			conflicts = myConflicts(s);
			
			if (conflicts && embededSchedule != null)
				conflicts = embededSchedule.conflictsNoPriority(schedule);
			
			s = s.getEmbededSchedule();
		}
		
		return conflicts;
	}

	
	public boolean embedsSchedule()
	{
		if(embededSchedule != null)
			return true;
		else
			return false;
	}
	
	public Schedule getEmbededSchedule()
	{
		return embededSchedule;
	}
	
	public abstract String getScheduleType();
	
	public String getSourceID()
	{
		return "";
	}

	public int getDataRangeMinimum()
	{
		return 0;
	}

	public int getDataRangeMaximum()
	{
		return 0;
	}
	
	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

        public int compareTo(Schedule o)
        {
            return this.priority - o.getPriority();
        }
	
    public static Schedule[] SCHEDULE_NULL_ARRAY = new Schedule[0];
}
