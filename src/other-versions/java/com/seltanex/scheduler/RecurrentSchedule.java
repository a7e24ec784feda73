/*
 * Models a recurring schedule as six bit fields: month, day of month, weekday occurrence within
 * the month, day of week, hour and minute. A time matches when each non-zero field has the bit for
 * that part of the time. Times arrive in seconds and pass through one shared Calendar to become
 * single-bit masks, which are then tested against the fields. The schedule either names a sequence
 * title or wraps another schedule, and its activity, data queries and serialization defer to the
 * wrapped schedule when one is present. Conflict checks need a shared bit in every field against
 * another recurrent schedule, but against a singleton they widen its start and end into spans and
 * stop early once the singleton lasts long enough.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;

public class RecurrentSchedule extends Schedule 
{
	/**
	 * Used only when no schedule is embedded; the embedding constructor sets it to an empty
	 * string.
	 */
	public String sequenceTitle;
	
	/**
	 * Bit layout used by isActive: month bit n is Calendar month n (0 is January), day bit d-1 is
	 * day d, weekday bit 0 is Sunday, and hour bit h is hour of day h.
	 */
	public final int monthField;
	public final int dayOfMonthField;
	public final int weekdayOfMonthField;
	public final int dayOfWeekField;
	public final int hourField;
	/**
	 * Held as a long because minutes 0 to 59 need 60 bits.
	 */
	public final long minuteField;
	
	/**
	 * Leaves embededSchedule null, so write emits a sequence packet and isActive depends on the
	 * fields alone.
	 */
	public RecurrentSchedule(int priority, int monthField, int dayOfMonthField, int weekdayOfMonthField, int dayOfWeekField, int hourField, long minuteField, String sequenceTitle)
	{
		super(priority);
		this.monthField = monthField;
		this.dayOfMonthField = dayOfMonthField;
		this.weekdayOfMonthField = weekdayOfMonthField;
		this.dayOfWeekField = dayOfWeekField;
		this.hourField = hourField;
		this.minuteField = minuteField;
		this.sequenceTitle = sequenceTitle;
	
		embededSchedule = null;
	}
	
	public RecurrentSchedule(int priority, int monthField, int dayOfMonthField, int weekdayOfMonthField, int dayOfWeekField, int hourField, long minuteField, Schedule schedule)
	{
		super(priority);
		this.monthField = monthField;
		this.dayOfMonthField = dayOfMonthField;
		this.weekdayOfMonthField = weekdayOfMonthField;
		this.dayOfWeekField = dayOfWeekField;
		this.hourField = hourField;
		this.minuteField = minuteField;
		this.sequenceTitle = "";
		this.embededSchedule = schedule;
	}
	
	

	@Override
	public void write(DataOutput dataOutput, int protocol_version) throws IOException 
	{
		// The recurrent fields always come first, followed by exactly one trailer: either the
		// sequence packet or the embedded schedule's own serialized form.
		SchedulerRecurrentPacket.writePacket(dataOutput, protocol_version, priority, monthField, dayOfMonthField, weekdayOfMonthField, dayOfWeekField, hourField, minuteField);

		if(embededSchedule == null)
		{
			SchedulerSequencePacket.writePacket(dataOutput, protocol_version, sequenceTitle);
		}
		else
		{
			embededSchedule.write(dataOutput, protocol_version);
		}
	}
	
	/**
	 * Shared by isActive and DateComponents in the default time zone; each use sets the time
	 * first, so it keeps no meaningful state between calls.
	 */
	Calendar c = Calendar.getInstance();
	
	/**
	 * Maps Calendar.DAY_OF_WEEK (1 for Sunday through 7 for Saturday) to 0 through 6, leaving
	 * index 0 unused.
	 */
	private static final int[] D_O_W_CONVERSION = new int[8];
	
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
	 * Captures the single-bit masks for one instant, matching those built in isActive. Example: 5
	 * March at 14:30 gives month bit 2, day bit 4, hour bit 14 and minute bit 30.
	 */
	class DateComponents
	{
		public final int monthMask;
		public final int dayOfMonthMask;
		public final int dayOfWeekMask;
		public final int weekdayOfMonthMask;
		public final int hourMask;
		public final long minuteMask;
		
		public DateComponents(long date)
		{
			// Times are in seconds, while Calendar expects milliseconds.
			c.setTimeInMillis(date * 1000);
			
			monthMask = 1 << c.get(Calendar.MONTH);
			dayOfMonthMask = 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);
			int day = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)];
			dayOfWeekMask = 1 << day; 
			// Seven bits per occurrence of a weekday in the month, one per weekday. Example: the
			// second Tuesday gives bit 2 + 7 = 9; a fifth Thursday to Saturday gets no bit.
			weekdayOfMonthMask = (int) (1L << (day + 7 * (c.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1)));
			hourMask = 1 << c.get(Calendar.HOUR_OF_DAY);
			minuteMask = 1L << c.get(Calendar.MINUTE);
		}
	}

	@Override
	public boolean isActive(long time) 
	{
		c.setTimeInMillis(time * 1000);
		
		int monthMask = 1 << c.get(Calendar.MONTH);
		int dayOfMonthMask = 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);
		int day = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)];
		int dayOfWeekMask = 1 << day;
		long weekdayOfMonthMask = 1L << (day + 7 * (c.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1));
		int hourMask = 1 << c.get(Calendar.HOUR_OF_DAY);
		long minuteMask = 1L << c.get(Calendar.MINUTE);

		// A field of zero accepts any value; otherwise the time's bit must be lit. Example:
		// hourField with bits 9 and 10 passes at 10:15 but fails at 11:00.
		if((monthField != 0 && (monthField & monthMask) != monthMask)
			|| (dayOfMonthField != 0 && (dayOfMonthField & dayOfMonthMask) != dayOfMonthMask)
			|| (weekdayOfMonthField != 0 && (weekdayOfMonthField & weekdayOfMonthMask) != weekdayOfMonthMask)
			|| (dayOfWeekField != 0 &&(dayOfWeekField & dayOfWeekMask) != dayOfWeekMask)
			|| (hourField != 0 && (hourField & hourMask) != hourMask)
			|| (minuteField != 0 && (minuteField & minuteMask) != minuteMask) )
		{
			return false;
		}
		
		// When all fields match, an embedded schedule must also be active at the same moment.
		if(embededSchedule == null)
			return true;
		
		return embededSchedule.isActive(time);
	}
	
	@Override
	public boolean isDataInRange(int data) 
	{
		if(embededSchedule == null)
			return false;
		
		return embededSchedule.isDataInRange(data);
	}

	
	@Override
	public String getScheduleType()
	{
		return "Complex Repeating";
	}

	@Override
	public Schedule getEmbededSchedule()
	{
		return embededSchedule;
	}
	
	@Override
	protected final boolean myConflicts(Schedule schedule) 
	{
		// Two recurrent schedules overlap only if every field shares at least one bit. Equal
		// fields skip the bit count. Example: January against February shares no month bit, so
		// they do not conflict.
		if(schedule instanceof RecurrentSchedule)
		{
			RecurrentSchedule s = (RecurrentSchedule)schedule;
			
			if(monthField != s.monthField
					&& countBitsMutuallyLit(monthField, s.monthField) == 0)
			{
				return false;
			}

			if(dayOfMonthField != s.dayOfMonthField
					&& countBitsMutuallyLit(dayOfMonthField, s.dayOfMonthField) == 0)
			{
				return false;
			}

			if(weekdayOfMonthField != s.weekdayOfMonthField
					&& countBitsMutuallyLit(weekdayOfMonthField, s.weekdayOfMonthField) == 0)
			{
				return false;
			}

			if(dayOfWeekField != s.dayOfWeekField
					&& countBitsMutuallyLit(dayOfWeekField, s.dayOfWeekField) == 0)
			{
				return false;
			}

			if(hourField != s.hourField
					&& countBitsMutuallyLit(hourField, s.hourField) == 0)
			{
				return false;
			}
			
			if(minuteField != s.minuteField
					&& countBitsMutuallyLit(minuteField, s.minuteField) == 0)
			{
				return false;
			}
			
			return true;
		}
		else if(schedule instanceof SingletonSchedule)
		{
			// Check if the schedule is active during the singleton's active time.
			System.out.println("FIXME: implement schedule conflict detection between singleton schedules and recurrent schedules.");
			SingletonSchedule s = (SingletonSchedule)schedule;
			
			// Both bounds are in seconds, the same unit isActive takes.
			long startDate = s.getStartDate();
			long endDate = s.getEndDate();
			
			// A singleton with an end date of zero is reported as not conflicting.
			if(endDate == 0)
				return false;

			long duration = endDate - startDate;
			
			// Is our singleton schedule set to last more than one whole year?
			// If so, we can short-circuit because any recurrent schedule would necessarily intersect it.
			if(duration >= 60*60*24*365)
			{
				return true;
			}

			// See if this schedule is active at the singleton's start or end time.
			if(isActive(startDate)) 
				return true;
			if(isActive(endDate))
				return true;
				
			// Compare the months covered by the singleton's active time.
			DateComponents d1 = new DateComponents(startDate);
			DateComponents d2 = new DateComponents(endDate);
			
			// Turns the start and end bits into the span between them. Example: March (bit 2) to
			// May (bit 4) gives 0b10100, filled to 0b11100. A span across a year end fills from
			// the start month through December and from January to the end month.
			int monthMask = fillInSpan(d1.monthMask, d2.monthMask);
			// A month field that misses every month in the span cannot overlap the singleton.
			if(this.monthField != 0
					&& (this.monthField & monthMask) == 0)
			{
				return false;
			}
			
			// Is our active time at least a month long? If so, the months are enough.
			if(duration >= 60*60*24*31)
				return true;

			// Compare the days of the month.
			int dayOfMonthMask = fillInSpan(d1.dayOfMonthMask, d2.dayOfMonthMask);
			if(this.dayOfMonthField != 0
					&& (this.dayOfMonthField & dayOfMonthMask) == 0)
			{
				return false;
			}

			// Uses fillInBits, not fillInSpan, so the span runs from the lowest to the highest lit
			// bit whichever end comes first. Example: bits 9 and 2 fill to bits 2 through 9.
			int weekdayOfMonthMask = fillInBits(d1.weekdayOfMonthMask | d2.weekdayOfMonthMask);
			if(this.weekdayOfMonthField != 0
					&& (this.weekdayOfMonthField & weekdayOfMonthMask) == 0)
			{
				return false;
			}
			
			// A week or more covers every weekday and hour, so no further fields are compared.
			if(duration >= 60*60*24*7)
				return true;

			// Wraps across the week end. Example: Saturday (bit 6) to Monday (bit 1) lights bits
			// 0, 1 and 6 but not bits 2 to 5.
			int dayOfWeekMask = fillInSpan(d1.dayOfWeekMask, d2.dayOfWeekMask);
			if(this.dayOfWeekField != 0
					&& (this.dayOfWeekField & dayOfWeekMask) == 0)
			{
				return false;
			}

			// A full day covers every hour and minute.
			if(duration >= 60*60*24)
				return true;

			// No wrap here. Example: 23:30 to 01:10 lights bits 23 and 1, which fill to hours 1
			// through 23.
			int hourMask = fillInBits(d1.hourMask | d2.hourMask);
			if(this.hourField != 0
					&& (this.hourField & hourMask) == 0)
			{
				return false;
			}
			
			// An hour or more covers every minute.
			if(duration >= 60*60)
				return true;
			
			long minuteMask = fillInBits(d1.minuteMask | d2.minuteMask);
			if(this.minuteField != 0
					&& (this.minuteField & minuteMask) == 0)
			{
				return false;
			}

			// Anything left over is assumed to conflict.
			return true;
		}
		
		// Schedules of any other type never conflict with a recurrent one.
		return false;
	}
	
	/**
	 * Lights every bit from the lowest lit bit to the highest. Example: 0b10100 becomes 0b11100.
	 * An input of zero stays zero because first remains -1.
	 */
	private static final int fillInBits(int bitField)
	{
		int first = -1;
		int last = -1;
		for(int i = 0; i < 32; i++)
		{
			if(first < 0
					&& (bitField & ( 1 << i )) != 0)
			{
				first = i;
			}
		}
		for(int i = 31; i >= 0; i--)
		{
			if(last < 0
					&& (bitField & ( 1 << i )) != 0)
			{
				last = i;
			}
		}
		
		if(first >= 0)
		{
			for(int i = first; i < last; i++)
			{
				bitField = bitField | (1 << i);
			}
		}

		return bitField;
	}
	
	/**
	 * Fills the range from the start bit to the end bit. When the end bit is below the start bit
	 * the range wraps, running from the start bit upward and from bit 0 up to the end bit.
	 */
	private static final int fillInSpan(int startMask, int endMask)
	{
		int filled = fillInBits(startMask | endMask);
		// Example: November (bit 10) to February (bit 1) fills bits 1 through 10; the complement
		// plus both ends lights bits 0, 1, 10, 11 and above.
		if(endMask < startMask)
			return ~filled | startMask | endMask;
		return filled;
	}
	
	/**
	 * The 64-bit version, used for minute masks.
	 */
	private static final long fillInBits(long bitField)
	{
		int first = -1;
		int last = -1;
		for(int i = 0; i < 64; i++)
		{
			if(first < 0
					&& (bitField & (1L << i)) != 0)
			{
				first = i;
			}
		}
		for(int i = 63; i >= 0; i--)
		{
			if(last < 0
					&& (bitField & (1L << i)) != 0)
			{
				last = i;
			}
		}
		
		if(first >= 0)
		{
			for(int i = first; i < last; i++)
			{
				bitField = bitField | (1L << i);
			}
		}

		return bitField;
	}

	/**
	 * A zero field counts as all bits lit, so it overlaps any other field. Callers only test
	 * whether the result is zero.
	 */
	private static final int countBitsMutuallyLit(long fieldA, long fieldB)
	{
		int count = 0;

		// If we receive 0, assume all bits are mutually lit.
		if(fieldA == 0)
			fieldA = ~(long)0;
		if(fieldB == 0)
			fieldB = ~(long)0;
		
		int j = 0;
		for(int i = 0; i < 64; i++)
		{
			long mask = 1L << i;
			if( (fieldA & fieldB & mask) != 0 ) 
			{
				count++;
			}
		}
		
		return count;
	}
	
	private static final int[] getMutuallyLitBits(long fieldA, long fieldB)
	{
		int count = 0;

		for(int i = 0; i < 64; i++)
		{
			long mask = 1 << i;
			if( (fieldA & mask) == (fieldB & mask) ) 
				count++;
		}
		
		int[] pixels = new int[count];
		int j = 0;
		for(int i = 0; i < 64; i++)
		{
			long mask = 1 << i;
			if( (fieldA & mask) == (fieldB & mask) ) 
				pixels[j++] = i;
		}
		
		return pixels;
	}
	
	private static final int[] getLitBits(long bits)
 	{
		int count = 0;

		for(int i = 0; i < 64; i++)
			if( (bits & (1 << i)) != 0 ) 
				count++;
		
		int[] pixels = new int[count];
		int j = 0;
		for(int i = 0; i < 64; i++)
			if( (bits & (1 << i)) != 0 ) 
				pixels[j++] = i;
		
		return pixels;
	}
	
	@Override
	public boolean isDataDriven()
	{
		// Data-driven behaviour comes only from an embedded schedule; without one, this and the
		// source ID, range and duration getters return false, empty or zero.
		if(embededSchedule == null) return false;

		return embededSchedule.isDataDriven();
	}
	
	@Override
	public String getSourceID()
	{
		if(embededSchedule == null) return "";
		
		return embededSchedule.getSourceID();
	}
	
	@Override
	public int getDataRangeMinimum()
	{
		if(embededSchedule == null) return 0;

		return embededSchedule.getDataRangeMinimum();
	}
	
	@Override
	public int getDataRangeMaximum()
	{
		if(embededSchedule == null) return 0;

		return embededSchedule.getDataRangeMaximum();
	}
	
	@Override
	public int getDuration()
	{
		if(embededSchedule == null) return 0;

		return embededSchedule.getDuration();
	}
	
	@Override
	public boolean completed(long time)
	{
		// A recurrent schedule never finishes by time.
		return false;
	}
	
	@Override
	public String getScheduledSequence()
	{
		// Follows the chain of embedded schedules down to the innermost sequence title.
		if(embededSchedule == null)
        {
			return sequenceTitle;
        }
		
        return embededSchedule.getScheduledSequence();
	}
	
    @Override
    public void deployPayload(Scheduler scheduler)
    {
    }
    
	@Override
	public boolean embedsSchedule()
	{
		if(embededSchedule == null)
			return false;
		return true;
	}
		
	//////////////////////////////////////////////////////////////////
	//                     HASH CODES AND EQUALITY
	
	
	@Override public boolean equals(Object o)
	{
		// Compares the title or the embedded schedule, choosing between them by whether this
		// instance embeds one.
		if(o == null || !(o instanceof RecurrentSchedule))
			return false;
		
		RecurrentSchedule s = (RecurrentSchedule)o;
		
		if(priority != s.getPriority()
			|| monthField != s.monthField
			|| dayOfMonthField != s.dayOfMonthField
			|| weekdayOfMonthField != s.weekdayOfMonthField
			|| dayOfWeekField != s.dayOfWeekField
			|| hourField != s.hourField
			|| minuteField != s.minuteField)
			return false;
		
		if(embededSchedule == null)
		{
			if(!sequenceTitle.equals(s.sequenceTitle))
					return false;
		}
		else
		{
			if(!embededSchedule.equals(s.embededSchedule))
				return false;
		}
		
		return true;
	}
		
	@Override
	public int compareTo(Schedule o) 
	{
		// Orders first by priority, then puts schedules without an embedded schedule before those
		// with one, then compares the fields in declaration order.
		int diff = priority - o.getPriority();		
    	if(diff != 0)
    		return diff;
    	
    	if(o instanceof RecurrentSchedule)
    	{
    		RecurrentSchedule s = (RecurrentSchedule)o;
    		
    		if(embededSchedule != null && s.embededSchedule == null)
    			return 1;
    		if(embededSchedule == null && s.embededSchedule != null)
    			return -1;

    		diff = monthField - s.monthField;
    		if(diff != 0)
    			return diff;
    		diff = dayOfMonthField - s.dayOfMonthField;
    		if(diff != 0)
    			return diff;
    		diff = weekdayOfMonthField - s.weekdayOfMonthField;
    		if(diff != 0)
    			return diff;
    		diff = dayOfWeekField - s.dayOfWeekField;
    		if(diff != 0)
    			return diff;
    		diff = hourField - s.hourField;
    		if(diff != 0)
    			return diff;
    		
    		// The long difference is reduced to -1 or 1, because casting it to int could flip its
    		// sign.
    		long ldiff = minuteField - s.minuteField;
    		if(ldiff != 0)
    			return ldiff < 0 ? -1 : 1;

    		if(embededSchedule != null && s.embededSchedule != null)
    			return embededSchedule.compareTo(s.embededSchedule);

    		return sequenceTitle.compareTo(s.sequenceTitle);
    	}
    	
    	// Against any other schedule type, a recurrent schedule always sorts first.
    	return -1;
	}
	
	@Override public int hashCode()
	{
        // Hashes the same members that equals compares. The minute field folds its high 32 bits
        // into its low 32 bits.
        int result = 17;
        result = 37 * result + priority;
        result = 37 * result + monthField;
        result = 37 * result + dayOfMonthField;
        result = 37 * result + weekdayOfMonthField;
        result = 37 * result + dayOfWeekField;
        result = 37 * result + hourField;
        result = 37 * result + (int)(minuteField ^ (minuteField >>> 32));
        if(embededSchedule == null)
        	result = 37 * result + sequenceTitle.hashCode();
        else 
        	result = 37 * result + embededSchedule.hashCode();
        return result;
	}

}
