package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.util.TimeUtilities;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;

public class DayBasedRecurrentSchedule extends Schedule implements Comparable<Schedule> 
{
	/*
	 * Attributes of the schedule, accessed directly. sequenceTitle is empty
	 * if an embedded schedule is present; in that case, the public
	 * getScheduledSequence() method should be used instead.
	 */
	public String sequenceTitle;
	
	public final static int DAILY  = 0;
	public final static int WEEKLY = 1;
	public final static int MONTHLY = 2;
	private final static String[] CYCLE_TYPES = { "daily", "weekly", "monthly" };

	public int startHour;
	public int stopHour;
	public int startMinute;
	public int stopMinute;
	
	public int cycleType;
	
	/**
	 * Interp. unused if daily.
	 * Interp. a bit mask of the days of the week this schedule covers if weekly (bit 0 is Sunday).
	 * Interp. the day of the week plus 7 times the week of the month if monthly.
	 */
	public int cycleData;
	
	/**
	 * The constructor for a schedule that shows a sequence directly.
	 */
	public DayBasedRecurrentSchedule(int priority, int cycleType, int cycleData, int startHour, int startMin, int stopHour, int stopMin, String seqName)
	{
		super(priority);
		
		this.cycleType = cycleType;
		this.cycleData = cycleData;
		this.startHour = startHour;
		this.startMinute = startMin;
		this.stopHour = stopHour;
		this.stopMinute = stopMin;
		sequenceTitle = seqName;
		
		embededSchedule = null;
	}
	
	/**
	 * The constructor for a schedule that restricts an embedded schedule.
	 */
	public DayBasedRecurrentSchedule(int priority, int cycleType, int cycleData, int startHour, int startMin, int stopHour, int stopMin, Schedule innerSchedule)
	{
		super(priority);
		
		this.cycleType = cycleType;
		this.cycleData = cycleData;
		this.startHour = startHour;
		this.startMinute = startMin;
		this.stopHour = stopHour;
		this.stopMinute = stopMin;
		sequenceTitle = "";
		
		embededSchedule = innerSchedule;
	}
	
	@Override
	public String getScheduleType() { return CYCLE_TYPES[cycleType] + " Repeating"; }
	
	Calendar c = Calendar.getInstance();
	private static final int[] D_O_W_CONVERSION = new int[8];
	/*
	 * Returns true if the given time (in seconds) falls within this schedule's active window.
	 */
	public boolean isActive(long l) {
		// The argument is in seconds. The shared Calendar field makes this method unsafe to call
		// from several threads.
		c.setTimeInMillis(l*1000);
		boolean active = false;
		
		//get data
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int day = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)];
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		// Days 1-7 give week 1 and days 8-14 give week 2; day 29 gives week 5.
		int weekOrdinal = (dayOfMonth+6)/7; //1 <= weekOrdinal <= 5
		// Day of week plus seven times the week. The second Tuesday (day 2, week 2) gives 16,
		// matching the monthly cycleData encoding.
		int cycleDayOfMonth = day + 7*weekOrdinal; //7 <= cycleDayOfMonth <= 41

		//check active
		int sTime = startHour*60+startMinute;
		int eTime = stopHour*60+stopMinute;
		int now = hour*60+minute;
		
		/*
		 * daily: active within the time window every day
		 * weekly: only on days whose bit is set
		 * monthly: only on the matching day of the week in the matching week
		 */
		switch(cycleType)
		{
			case DAILY:
				// A window whose stop is before its start never matches here, unlike in
				// doesDayConflict.
				if(sTime <= now && now <= eTime)
					active = true;
				break;
			case WEEKLY:
				if(((cycleData & (1 << day)) == (1 << day)) && sTime <= now && now <= eTime)
					active = true;
				break;
			case MONTHLY:
				if(cycleData == cycleDayOfMonth && sTime <= now && now <= eTime)
					active = true;
				break;
		}
		
		if(active){	
			//check for inner schedules
			if(embededSchedule == null){
				return true;
			}
			// Both the window and the inner schedule must be active.
			return embededSchedule.isActive(l);
		}
		
		return false;
	}
	
	
	/*
	 * Returns true if value falls within embedded schedule (null returns false)
	 */
	public boolean isDataInRange(int value) {
		if(embededSchedule == null){
			return false;
		}
		
		return embededSchedule.isDataInRange(value);
	}
	
	Calendar cal = Calendar.getInstance();
	private static final String[] MONTHLY_LABEL = new String[]{
		"first Sunday", "first Monday", "first Tuesday", "first Wednesday", "first Thursday", "first Friday", "first Saturday",
		"second Sunday", "second Monday", "second Tuesday", "second Wednesday", "second Thursday", "second Friday", "second Saturday",
		"third Sunday", "third Monday", "third Tuesday", "third Wednesday", "third Thursday", "third Friday", "third Saturday",
		"fourth Sunday", "fourth Monday", "fourth Tuesday", "fourth Wednesday", "fourth Thursday", "fourth Friday", "fourth Saturday",
		"fifth Sunday", "fifth Monday", "fifth Tuesday", "fifth Wednesday", "fifth Thursday", "fifth Friday", "fifth Saturday",
	};
	
	//maps Calendar.DAY_OF_WEEK to 0 (Sunday) through 6 (Saturday)
	static
	{
		D_O_W_CONVERSION[Calendar.SUNDAY] = 0;
		D_O_W_CONVERSION[Calendar.MONDAY] = 1;
		D_O_W_CONVERSION[Calendar.TUESDAY] = 2;
		D_O_W_CONVERSION[Calendar.WEDNESDAY] = 3;
		D_O_W_CONVERSION[Calendar.THURSDAY] = 4;
		D_O_W_CONVERSION[Calendar.FRIDAY] = 5;
		D_O_W_CONVERSION[Calendar.SATURDAY] = 6;
	}
	
	/**
	 * Checks whether this schedule conflicts with another.
	 */
	protected final boolean myConflicts(Schedule o) {
		//r-r
		if(o instanceof DayBasedRecurrentSchedule) {
		
			
			DayBasedRecurrentSchedule s = (DayBasedRecurrentSchedule)o;
			
			//Check strict time conflict
			int sTime = s.startHour*3600+s.startMinute*60;
			int eTime = s.stopHour*3600+s.stopMinute*60;
			int startTime = startHour*3600+startMinute*60;
			int stopTime = stopHour*3600+stopMinute*60;
			if(doesDayConflict(sTime, eTime, startTime, stopTime))
			{
				//daily conflict
				if(cycleType == DAILY || s.cycleType == DAILY)
				{
					return true;
				}
				
				//weekly-weekly conflict
				else if(cycleType == WEEKLY && s.cycleType == WEEKLY)
				{
					if((cycleData & s.cycleData) == 0)
						return false;
					return true;
				}
				
				//monthly conflicts
				else if(cycleType == WEEKLY && s.cycleType == MONTHLY)
				{
					// Reduces the monthly value to its day of week. For example, 16 % 7 = 2, which
					// is Tuesday's bit.
					if((cycleData & (1 << (s.cycleData % 7))) == 0)
						return false;
					return true;
				}
				else if(s.cycleType == WEEKLY)
				{
					if((s.cycleData & (1 << (cycleData % 7))) == 0)
						return false;
					return true;
				
				}
				else //monthly conflict
				{
					// Two monthly schedules conflict only on the exact same weekday-and-week
					// value.
					return (cycleData == s.cycleData);
				}
			}
			return false;
		}
		
		//recurrent-singleton conflicts
		else if(o instanceof SingletonSchedule)
		{
			SingletonSchedule s = (SingletonSchedule)o;
			
			long start = s.getStartDate();
			long end = s.getEndDate();
			long length = end-start; //length of singletonDate
			// A zero or reversed singleton span never conflicts.
			if(length <= 0)
				return false;
			
			// Window length in seconds, counting the stop minute. For example, 08:00-08:59 gives
			// 3540 + 60 = 3600.
			int duration = (stopHour-startHour)*3600+(stopMinute-startMinute+1)*60; //includes the final minute
			
			//if duration greater than length, possible one has start/stop date in range of other.
			if(duration > length)
			{
				// Only the singleton's two endpoints are tested against this window.
				return isActive(start) || isActive(end);
			}
			
		
			// isActive above overwrites c rather than cal, so the two calendars do not interfere.
			cal.setTimeInMillis(start*1000); //cal now Singleton(s) start
			int sHour = cal.get(Calendar.HOUR_OF_DAY);
			int sMinute = cal.get(Calendar.MINUTE);
			int sDayOfWeek = D_O_W_CONVERSION[cal.get(Calendar.DAY_OF_WEEK)];
			int sDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int sWeekOrdinal = (sDayOfMonth+6)/7; //1 <= weekOrdinal <= 5
			int sCycleDayOfMonth = sDayOfWeek + 7*sWeekOrdinal; //7 <= cycleDayOfMonth <= 41
			
			cal.setTimeInMillis(end*1000); //cal now Singleton(s) stop
			int eHour = cal.get(Calendar.HOUR_OF_DAY);
			int eMinute = cal.get(Calendar.MINUTE);
			int eDayOfWeek = D_O_W_CONVERSION[cal.get(Calendar.DAY_OF_WEEK)];
			int eDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			int eWeekOrdinal = (eDayOfMonth+6)/7; //1 <= weekOrdinal <= 5
			int eCycleDayOfMonth = eDayOfWeek + 7*eWeekOrdinal; //7 <= cycleDayOfMonth <= 41
			
			//lets convert to only cover activation time
			int sTime = sHour*3600+sMinute*60;
			int eTime = eHour*3600+eMinute*60;
			int startTime = startHour*3600+startMinute*60;
			int stopTime = stopHour*3600+stopMinute*60; 
			
			switch(cycleType) //cycleType of this DayBasedRecurrentSchedule
			{
				case DAILY:
					//did we conflict?
					if(length < 24*3600)
					{
						return doesDayConflict(sTime, eTime, startTime, stopTime);
					}
					return true;
					
				case WEEKLY:
					// A span of a week or more covers every weekday.
					if(length < 7*24*3600)
					{
						if(sDayOfWeek <= eDayOfWeek)
						{
							for(int i = 0; i < 7; i++)
							{
								if((cycleData & (1 << i)) == (1 << i))
								{
									if(length > 6*24*3600 && i != sDayOfWeek)
										return true;
									if(sDayOfWeek < i)
									{
										if(i < eDayOfWeek)
											return true;
										if(i == eDayOfWeek)
										{
											if(doesDayConflict(0, eTime, startTime, stopTime))
												return true;
										}
									}
									else if(sDayOfWeek == i)
									{
										if(sDayOfWeek == eDayOfWeek)
										{
											if( doesDayConflict(sTime,  eTime, startTime, stopTime))
											{
												return true;
											}
										}
										else
										{
											if(doesDayConflict(sTime, 3600*24, startTime, stopTime))
												return true;
										}
									}
								}
							}
						}
						else //sDayOfWeek > eDayOfWeek
						{
							for(int i = 0; i < 7; i++)
							{
								if((cycleData & (1 << i)) == (1 << i))
								{
									if(i < eDayOfWeek)
										return true;
									if(i == eDayOfWeek)
									{
										if( doesDayConflict(0, eTime, startTime, stopTime) )
										{
											return true;
										}
									}
									else //eDayOfWeek < i
									{
										if(i > sDayOfWeek)
											return true;
										
										if(i == sDayOfWeek)
										{
											if(doesDayConflict(sTime, 3600*24, startTime, stopTime) )
											{
												return true;
											}
										}
									}
								}
							}
						}
						
						return false; //just to be safe
					}
					return true;
					
				case MONTHLY:
					// A span shorter than 31 days is checked day by day; anything longer is
					// treated as a conflict.
					if(length < 31*24*3600)
					{
						if(sDayOfMonth <= eDayOfMonth)
						{
							if(sCycleDayOfMonth <= cycleData)
							{
								if(sCycleDayOfMonth == cycleData)
								{
									if(sCycleDayOfMonth == eCycleDayOfMonth)
									{
										return doesDayConflict(sTime, eTime, startTime, stopTime);
									}
									else
									{
										return doesDayConflict(sTime, 3600*24, startTime, stopTime);
									}
								}
								else if(cycleData < eCycleDayOfMonth)
								{
									System.out.println("true 1!!!!!!!!");
									return true;
								}
								else if(cycleData == eCycleDayOfMonth)
								{
									return doesDayConflict(0, eTime, startTime, stopTime);
								}
							}
							
							return false;
						}
						else
						{
							if(cycleData < sCycleDayOfMonth)
							{
								System.out.println("true 2!!!!!!!!!!1");
								return true;
							}
							else if(eCycleDayOfMonth < cycleData)
							{
								System.out.println("true 3!!!!!!!!!!1");
								return true;
							}
							else if(sCycleDayOfMonth == cycleData)
							{
								if(eCycleDayOfMonth == cycleData)
								{
									return doesDayConflict(sTime, eTime, startTime, stopTime);
								}
								else
								{
									return doesDayConflict(sTime, 3600*24, startTime, stopTime);
								}
							}
							else if(eCycleDayOfMonth == cycleData)
							{
								return doesDayConflict(0, eTime, startTime, stopTime);
							}
							
							return false; //just to be safe
						}
					}
					
					System.out.println("true 4!!!!!!!!!!");
					return true;
			}
		}

		//otherwise only a data-driven embedded schedule can conflict
		else if(!(o instanceof RecurrentSchedule) && embededSchedule!= null && embededSchedule.isDataDriven())
		{
			//only EventSchedules can conflict with data-driven schedules
			if(o instanceof EventSchedule)
			{
				return embededSchedule.conflicts(o);
			}
		}

		return false;
	}

	/**
	 * Returns true if the two time ranges within a day overlap.
	 */
	private final static boolean doesDayConflict(int sTime, int eTime, int startTime, int stopTime)
	{
		if(sTime <= eTime) {
			
			// Inclusive overlap check for two same-day ranges. For example, 3600-7200 against
			// 7200-9000 overlaps because the endpoints touch.
			return (sTime <= startTime && startTime <= eTime) || (startTime <= sTime && sTime <= stopTime);
		
		}
		
		//conflict means eTime or sTime in either range.
		else if(sTime <= stopTime || startTime <= eTime)
		{
			return true;
		}
		else
			return false;
	}

	@Override
	public Schedule getEmbededSchedule() 
	{
		return embededSchedule;
	}
	 
	@Override
	public boolean isDataDriven() 
	{
		if(embededSchedule == null) {
			return false;
		} 
		
		return embededSchedule.isDataDriven();
	}
	
	@Override
	public String getSourceID()
	{
		if(embededSchedule == null) {
			return "";
		} 
		
		return embededSchedule.getSourceID();		
	}	
	
	@Override
	public int getDataRangeMinimum()
	{
		if(embededSchedule == null) {
			return 0;
		} 
		
		return embededSchedule.getDataRangeMinimum();		
	}		
	
	@Override
	public int getDataRangeMaximum()
	{
		if(embededSchedule == null){
			return 0;
		} 
		
		return embededSchedule.getDataRangeMaximum();		
	}	
	

	/**
	 * @return 1 if no embeddedSchedule.
	 * @return Duration of embededSchedule.
	 */
	@Override
	public int getDuration()
	{
		if(embededSchedule == null){
			// A schedule without an embedded schedule reports a duration of 1.
			return 1;
		}
		return embededSchedule.getDuration();
	}
	
	
	@Override
	public boolean completed(long time)
	{
		/*
		 * recurring schedules always deactivate / activate
		 */
		return false; 
	}
	
	@Override
	public String getScheduledSequence() 
	{
		if(embededSchedule == null){
			return sequenceTitle;
		}

		return embededSchedule.getScheduledSequence();
	}
	
	@Override
	public void deployPayload(Scheduler masterSchedule)
	{
		/*
		 * No payload, recurring schedules are always on.
		 */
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
	
	/*
	 * Write Method: Writes contents of self to packet
	 * without need for outside data
	 */
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException{
			
		/*
		 * if embededSchedule != null, write inner schedule.
		 */
		SchedulerDayBasedRecurrentPacket.writePacket(out, protocolVersion, priority, cycleType, cycleData, startHour, startMinute, stopHour, stopMinute);
	
		// The inner payload is written right after the header, so the reader takes either a
		// sequence packet or a nested schedule next.
		if(embededSchedule == null)
			SchedulerSequencePacket.writePacket(out, protocolVersion, sequenceTitle);
		else 
			embededSchedule.write(out, protocolVersion);
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof DayBasedRecurrentSchedule)
		{
			DayBasedRecurrentSchedule s = (DayBasedRecurrentSchedule)obj;
			// A null embedded schedule compares titles; otherwise the embedded schedule's equals
			// decides.
			return priority == s.getPriority()
				&& this.startHour == s.startHour
				&& this.stopHour == s.stopHour
				&& this.startMinute == s.startMinute
				&& this.stopMinute == s.stopMinute
				&& this.cycleType == s.cycleType
				&& this.cycleData == s.cycleData
				&& (embededSchedule == null ? this.sequenceTitle.equals(s.sequenceTitle) : embededSchedule.equals(s.embededSchedule));
		}
		else
		{
			return false;
		}
	}

	@Override
	public int compareTo(Schedule o)
	{
		int diff = priority-o.getPriority(); 

		/*
		 * 	if priority differs, return the difference.
		 */
		if(diff != 0)
			return diff; // priority differs
		
		else if(this.equals(o))
			return 0; // scheduled are equal
	
		
		/*
		 *  all DayBasedRecurrentSchedules sort above the SingletonSchedules 
		 */

		else if(o instanceof DayBasedRecurrentSchedule)
		{
			DayBasedRecurrentSchedule s = (DayBasedRecurrentSchedule)o;

			//check start times -- if equal, check cycle type -- if equal, check cycle date!

			diff = 60*startHour + startMinute - (60*s.startHour + s.startMinute);
			if(diff != 0)
				return diff; //startTime differs

			// The operands are reversed here, so a higher cycleType sorts first.
			diff = s.cycleType - this.cycleType;
			if(diff != 0)
				return diff; //cycleType differs
			

			diff = s.cycleData - this.cycleData;
			if(diff != 0)
				return diff; //cycleDate differs

			
			return getScheduledSequence().compareTo(s.getScheduledSequence());
		}
		
		else if(o instanceof SingletonSchedule)
			return -1;
		
		else //anything other than DayBased, Singleton
			return 1;
		
	}

	
	
	@Override
	public String toString()
	{
		String prefix;
		String data;	
		
		prefix = "";
		data = "";
		
		 if(embededSchedule != null){
			prefix = embededSchedule + " restricted to ";
		}
		 switch(cycleType)
			{
				case DAILY:
					data = "";
					break;
				case WEEKLY:
					data = "(" +
							((cycleData & 1) == 1 ? "Sunday " : "") +
							((cycleData & 2) == 2 ? "Monday " : "") +
							((cycleData & 4) == 4 ? "Tuesday " : "") +
							((cycleData & 8) == 8 ? "Wednesday " : "") +
							((cycleData & 16) == 16 ? "Thursday " : "") +
							((cycleData & 32) == 32 ? "Friday " : "") +
							((cycleData & 64) == 64 ? "Saturday " : "") +
							")";
					break;
				case MONTHLY:
					// Assumes cycleData is between 7 and 41, since five weeks are labelled.
					data = "every " + MONTHLY_LABEL[cycleData-7] + " of the month";
					break;
			}
		 
		 return prefix + CYCLE_TYPES[cycleType] + " repeating schedule " + data + " from " + TimeUtilities.formatTime(startHour, startMinute) + " to " + TimeUtilities.formatTime(stopHour, stopMinute) + " ";
	}

	
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal schedules hash alike.
		int result = 17;
		result = 37*result + priority;
		result = 37*result + cycleType;

		result = 37*result + cycleData;
		result = 37*result + startHour;
		result = 37*result + startMinute;
		result = 37*result + stopHour;
		result = 37*result + stopMinute;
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
