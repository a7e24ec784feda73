package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A data-driven schedule keyed by source ID and an inclusive value range. A duration of -1 means
 * unterminated.
 */
public class EventSchedule extends Schedule 
{

	
	/*
	 * Attributes of the schedule, accessed directly. sequenceTitle is empty
	 * if an embedded schedule is present; in that case, the public
	 * getScheduledSequence() method should be used instead.
	 */
	public String sourceID;
	public String sequenceTitle;
	
	public int minimum;
	public int maximum;
	
	public int duration; // -1 == unterminated
	
	//constructor for no embedded schedule
	public EventSchedule(int priority, String id, int min, int max, int dur, String seqTitle)
	{
		super(priority);
		sourceID = id;
		minimum = min;
		maximum = max;
		duration = dur;
		sequenceTitle = seqTitle;
		
		embededSchedule = null;
	}
	
	//constructor for an embedded schedule
	public EventSchedule(int priority, String id, int min, int max, int dur, Schedule innerSchedule)
	{
		super(priority);
		sourceID = id;
		minimum = min;
		maximum = max;
		duration = dur;
		sequenceTitle = "";
		
		embededSchedule = innerSchedule;
	}

	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		
		// Only unterminated events carry an embedded schedule on the wire. Terminated events write
		// sequenceTitle inline.
		if(duration == -1) {
			SchedulerUnterminatedEventPacket.writePacket(out, protocolVersion, sourceID, minimum, maximum);
			
			if (embededSchedule == null)
				SchedulerSequencePacket.writePacket(out, protocolVersion, sequenceTitle);
			else
				embededSchedule.write(out, protocolVersion);
		} else {
			SchedulerTerminatedEventPacket.writePacket(out, protocolVersion, sourceID, minimum, maximum, duration, priority, sequenceTitle);
		}
	}
	
	
	
	
	@Override
	public String getScheduleType() { return "Data-driven"; }



	@Override
	public Schedule getEmbededSchedule() {	return embededSchedule;	}

	/**
	 * Returns true if this terminated event schedule conflicts with another terminated event schedule.
	 */
	protected final boolean myConflicts(Schedule o) {
		
		// Only two terminated events can conflict.
		if(!(o instanceof EventSchedule) || duration == -1) return false;
		
		
		EventSchedule s = (EventSchedule)o;
		if(s.duration == -1 ) return false;
		  
		// Terminated events from different sources always conflict.
		if(!sourceID.equals(s.sourceID)) return true;

		//now have same sourceID
		if( overlaps(minimum, maximum, s.minimum, s.maximum) ) return true;
		
		return false;
	 }

	

	@Override
	public boolean isActive(long timestamp) { return true; }

	@Override
	public boolean isDataInRange(int value) {
		
		// Both bounds are inclusive. If min is greater than max, nothing is in range.
		if(minimum <= value && value <= maximum) return true;
		
		return false;
	}

	
	private final static boolean overlaps(long start1, long end1, long start2, long end2)
	{
		// Inclusive overlap: ranges that share one endpoint count as overlapping.
		if(start2 <= start1 && start1 <= end2) return true;
		if(start1 <= start2 && start2 <= end1) return true;
		return false;
	}

	@Override
	public boolean isDataDriven() { return true; }

	@Override
	public String getSourceID() {		
		return sourceID;
	}

	@Override
	public int getDuration() {	
		return duration;
	}

	@Override
	public int getDataRangeMinimum() {
		return minimum;
	}

	@Override
	public int getDataRangeMaximum() {	
		return maximum;
	}

	@Override
	public boolean completed(long timestamp) {	
		return false;
	}

	@Override
	public String getScheduledSequence()
	{
		if(embededSchedule == null) {
			return sequenceTitle;
		}

		return embededSchedule.getScheduledSequence();
	}

	@Override
	public void deployPayload(Scheduler masterSchedule)
	{
		/*
		 * Dont update if terminated event
		 */
		if(duration >= 0) return;

		if(embededSchedule == null) {
			masterSchedule.setDefaultSequence(sequenceTitle);
		} else {
			masterSchedule.addSchedule(embededSchedule);
		}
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
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof EventSchedule)) {
			return false;
		}
				
		EventSchedule s = (EventSchedule)o;
		// Duration is not compared, so events that differ only in duration are equal.
		return (priority == s.getPriority() &&
				sourceID.equals(s.sourceID) &&
				maximum == s.maximum &&
				minimum == s.minimum &&
				(embededSchedule == null ? sequenceTitle.equals(s.sequenceTitle) : embededSchedule.equals(s.embededSchedule)));
	}
	
	@Override
	public int compareTo(Schedule o)
	{
		//	if priority differs, return the difference.
		int diff = priority-o.getPriority(); 

		if(diff != 0)
			return diff; //priorities differ

		/*
		 * sort by...embeddedSchedule first, duration second, sourceID third, min fourth, max fifth, sequence last
		 */
		else if(o instanceof EventSchedule) {
			
			EventSchedule s = (EventSchedule)o; 
				
			// Schedules with an embedded schedule sort before plain ones.
			if(this.embededSchedule != null && s.embededSchedule == null) return -1; //this embeds, embeds before event
			else if(this.embededSchedule == null && s.embededSchedule != null) return 1; //other embeds
		
			// Higher durations sort first, so unterminated (-1) sorts last.
			diff = s.duration - this.duration; //higher durations sort first
			if(diff != 0) return diff; //durations differ
			
			diff = this.sourceID.compareTo(s.sourceID);
			if(diff != 0) return diff; //sourceIDs differ

			diff = this.minimum - s.minimum;
			if(diff != 0) return diff; //minimums differ

			diff = this.maximum - s.maximum;
			if(diff != 0) return diff; //maximums differ

			//if they contain inner sequences, sort by inner sequence. 
			else if(this.embededSchedule != null && s.embededSchedule != null) {

				// Reached only when both embed a schedule, since the mixed case has already
				// returned.
				diff = this.embededSchedule.compareTo(s.embededSchedule);
			}
				
			//neither contain inner schedules
			else diff = this.sequenceTitle.compareTo(s.sequenceTitle);
			return diff;

		}
			
		return 1; //EventSchedules sort after other schedule types.
	}
	
	
	
	@Override
	public String toString()
	{
		return "\"" + sourceID + "\"" + " Event-based Schedule";
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 37*result + priority;
		// Mirrors the fields used in equals.
		result = 37*result + sourceID.hashCode();
		result = 37*result + maximum;
		result = 37*result + minimum;
		if(embededSchedule == null)
		{
			result = 37*result + sequenceTitle.hashCode();
		}
		else
		{
			result = 37*result + embededSchedule.hashCode();
		}
		return result;
	}
}
