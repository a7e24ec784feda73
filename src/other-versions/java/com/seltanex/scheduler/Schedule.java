package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;

/** This abstract class represents any kind of schedule used to control the display of content.
* All single schedule elements should have this class as the ancestor.  
* May contain other schedule elements inside.
*/
public abstract class Schedule
    implements Comparable<Schedule>
{
	/** Schedule element contained within this one.
	* Not to be used if not really necessary.  
	*/
    public Schedule embededSchedule = null;
	
	/** Priority. */
	protected int priority;
	
	/* Debugging boolean. */
	public boolean debug = false;
	
	/** Static empty array of schedules. */
	public static Schedule[] SCHEDULE_NULL_ARRAY = new Schedule[0];
	
	/**
	* Constructs a new schedule and initializes the priority.
	*/
	public Schedule (int priority)
	{
		 this.priority = priority;
	}
	
    /** Returns true if this schedule and all embeded element would conflict.
    * Also returns false if the priority of the incoming schedule is different than this one.
    * 
	* @param	schedule	schedule to check for conflicts against this one
    * @return	true if this schedule conflicts with another one
    */
    public boolean conflicts( Schedule schedule )
	{
		if ( schedule.getPriority() != priority )
			// No conflict if the priorities don't match up.
			return false;
		
		return conflictsNoPriority(schedule);
	}

	/** Returns true if this schedule and all embeded element would conflict.
    * Same as conflicts but will not check for matching priorities.
    * 
	* @param	schedule	schedule to check for conflicts against this one
    *
    * @return	true if this schedule conflicts with another one
    * @see		conflicts
    */
    public boolean conflictsNoPriority( Schedule schedule )
	{
		// Walk through each of the schedule parts
		// to see if they conflict.
		boolean conflicts = true;

		Schedule s = schedule;
		// Visits the incoming schedule and each schedule embedded in it. Every level must conflict
		// with this one, and the walk stops at the first level that does not. A null argument
		// skips the loop and returns true.
		while(conflicts  && s != null)
		{
			conflicts = myConflicts(s);
	
			if(conflicts && this.embededSchedule != null)
			{
				// Passes the whole incoming schedule, not s, so this schedule's embedded part is
				// checked against every incoming level again.
				conflicts = this.embededSchedule.conflictsNoPriority(schedule);
			}
			
			s = s.getEmbededSchedule();
		}

		return conflicts;
	}
	
    /** Returns true if an incoming schedule would conflict with this one.
	* Check for conflict but does not use the embed schedule.
    * @param	schedule	schedule to check for conflicts against this one
    * @return	true if this schedule conflicts with another one
    */
	protected abstract boolean myConflicts( Schedule schedule );
	
	/** Returns true if this schedule is active on the specified time.
	* @param	time	time in seconds to test for activity
	*/
	public abstract boolean isActive( long time );

    /** Returns true if this schedule is completed at the specified time.
	* @param	time	test to know if this schedule is completed at this particular time
	* @return	true if this schedule is completed at that time
	*/
	public abstract boolean completed( long time );
	

    /** Returns true if this schedule is driven by data rather than time.
	* Means updated data information should be sent to this one.
    * @return	true if this schedule needs data to work
	*/
	public abstract boolean isDataDriven();

	/** Returns the sequence scheduled by this schedule.
	* */
    public abstract String getScheduledSequence(); 
	
	/** Is used by scheduler to have the schedule "deploy" it's payload (if any). */
    public abstract void deployPayload(Scheduler scheduler);
	
	/** Return true if this schedule embeds another one.
	* */
    public boolean embedsSchedule() 
	{
		return embededSchedule != null;
	}
	
	public Schedule getEmbededSchedule()
	{
		return embededSchedule;
	}

	/**
	* Returns a short text description of this schedule type.
	* 
	* @return	schedule type in a String
	*/
    public abstract String getScheduleType();

	/** Return the source ID for this schedule if it is data-driven.
	*
	* @return	the source ID or empty string if this is not data-driven
	*/
    public String getSourceID() 
	{
		return "";
	}

	/** Returns true if specified value is within the range allowed for this schedule.
	* 
	* @param	value	value control of the data-driven schedule
	*/
    public abstract boolean isDataInRange( int value );

	/** Returns the minimum value used to control the schedule.
	* 
	* @return	minimum value
	*/
	public int getDataRangeMinimum() 
	{
		return 0;
	}
	
	/** Returns the maximum value used to control the schedule.
	* 
	* @return	maximum value
	*/
	public int getDataRangeMaximum() 
	{
		return 0;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	/**
	 * Priority feeds compareTo and, in RecurrentSchedule, equals and hashCode. Changing it while
	 * the schedule sits in a sorted or hashed collection leaves it in the wrong slot.
	 */
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	
	/** Write this schedule to a dataoutputstream.
	*	Different call depending on protocol version.
	*
	* @param	dataOutput		data output stream onto which to write this schedule data
	* @param	protocol_version	protocol version to which write the data.  
	*/
	public abstract void write(DataOutput dataOutput, int protocol_version)
		throws IOException;
	
	@Override
	public int compareTo(Schedule o)
	{
		// Orders by priority alone. Subclasses add finer keys after it.
		return priority - o.getPriority();
	}
	
	
    /** Returns the duration of this schedule;
	* Embedded schedules may not necessarily have the same durations.
    * @return	duration of this schedule.
	*/
	public abstract int getDuration();

}
