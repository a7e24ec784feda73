/*
 * Decides whether a recurring calendar pattern matches a time given in seconds, and writes,
 * compares and hashes such patterns. Six fields each hold a bit mask of allowed values, with zero
 * meaning any value. isActive turns the time into one-bit masks through a per-instance Calendar
 * and requires each nonzero field to contain its bit. An optional embedded schedule must also be
 * active, and data queries defer to it; without one the schedule names a sequence title instead.
 * myConflicts tests overlap with another recurrent schedule field by field, or with a singleton's
 * time span by widening its two endpoints into ranges.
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
	 * Name of the sequence to run, used for writing, equality and ordering only when no schedule
	 * is embedded; the embedding constructor sets it to an empty string.
	 */
	public String sequenceTitle;
	
   	/**
   	 * Bit n allows Calendar month n, so January is bit 0 and December bit 11; as with every field
   	 * here, zero allows any value.
   	 */
   	public final int monthField; 
   	/**
   	 * Bit (day - 1) allows that day of the month, so the 1st is bit 0 and the 31st is bit 30.
   	 */
   	public final int dayOfMonthField;
   	/**
   	 * Bit (weekday + 7 * (occurrence - 1)) allows that occurrence of a weekday, with Sunday as 0.
   	 * The second Tuesday is 2 + 7*1 = bit 9; a fifth Thursday to Saturday has no bit.
   	 */
   	public final int weekdayOfMonthField;
   	/**
   	 * Bit n allows weekday n, with Sunday as 0 and Saturday as 6, in the numbering produced by
   	 * D_O_W_CONVERSION.
   	 */
   	public final int dayOfWeekField; 
   	/**
   	 * Bit n allows hour n of a 24-hour day, bits 0 to 23.
   	 */
   	public final int hourField;
    /**
     * A long because minutes need bits 0 to 59, more than an int holds.
     */
    public final long minuteField;

    /**
     * Builds a schedule that runs sequenceTitle directly; the title should be non-null, since
     * equals, compareTo and hashCode call methods on it when nothing is embedded.
     */
    public RecurrentSchedule(int priority, 
                             int monthField, 
                             int dayOfMonthField, 
                             int weekdayOfMonthField, 
                             int dayOfWeekField,
                             int hourField,
                             long minuteField, 
                             String sequenceTitle)
    {
        super(priority);

        this.monthField        = monthField;
        this.dayOfMonthField   = dayOfMonthField;
        this.weekdayOfMonthField = weekdayOfMonthField;
        this.dayOfWeekField    = dayOfWeekField;
        this.hourField         = hourField;
        this.minuteField       = minuteField;

        this.sequenceTitle = sequenceTitle;
        
        embededSchedule = null;
    }

    /**
     * Builds a schedule that gates another one: the outer fields must match and the embedded
     * schedule must be active too, and writing and data queries defer to it.
     */
    public RecurrentSchedule(int priority, 
							 int monthField, 
							 int dayOfMonthField, 
							 int weekdayOfMonthField, 
							 int dayOfWeekField,
							 int hourField,
							 long minuteField, 
							 Schedule embededSchedule)
    {
        super(priority);

        this.monthField        = monthField;
        this.dayOfMonthField   = dayOfMonthField;
        this.weekdayOfMonthField = weekdayOfMonthField;
        this.dayOfWeekField    = dayOfWeekField;
        this.hourField         = hourField;
        this.minuteField       = minuteField;

        this.sequenceTitle = "";
        
        this.embededSchedule = embededSchedule;
    }


    
    /**
     * Writes the recurrence packet first, then exactly one payload: a sequence packet with the
     * title, or whatever the embedded schedule writes, which may nest further.
     */
    public void write(DataOutput out, int version) throws IOException
    {
        SchedulerRecurrentPacket.writePacket(out, version, priority, monthField, dayOfMonthField, weekdayOfMonthField, dayOfWeekField, hourField, minuteField);

		if(embededSchedule == null)
			SchedulerSequencePacket.writePacket(out, version, sequenceTitle);
		else
			embededSchedule.write(out, version);
    }

    /**
     * Shared by isActive and DateComponents, and each call resets its time, so values read from it
     * hold only until the next call; getInstance uses the default time zone, so the same seconds
     * value can match different fields under different zones.
     */
    Calendar c = Calendar.getInstance();
    
    /**
     * Calendar numbers days from SUNDAY (1) to SATURDAY (7), so eight slots let the raw value
     * index the table directly and map to 0..6.
     */
    private final static int [] D_O_W_CONVERSION;

    static
    {
        D_O_W_CONVERSION = new int[8];
        
		D_O_W_CONVERSION[Calendar.SUNDAY   ] = 0;
		D_O_W_CONVERSION[Calendar.MONDAY   ] = 1;
		D_O_W_CONVERSION[Calendar.TUESDAY  ] = 2;
		D_O_W_CONVERSION[Calendar.WEDNESDAY] = 3;
		D_O_W_CONVERSION[Calendar.THURSDAY ] = 4;
		D_O_W_CONVERSION[Calendar.FRIDAY   ] = 5;
		D_O_W_CONVERSION[Calendar.SATURDAY ] = 6;
    }
    
    /**
     * Snapshot of one instant as one-bit masks in the same layout as the schedule fields, used by
     * the singleton conflict check; building one overwrites the outer calendar's time.
     */
    class DateComponents
    {
        public final int  monthMask;
        public final int  dayOfMonthMask;
        public final int  weekdayOfMonthMask;
        public final int  dayOfWeekMask;
        public final int  hourMask;
        public final long minuteMask;

        public DateComponents(long date)
        {
            // Times are seconds since the epoch, while Calendar takes milliseconds.
            c.setTimeInMillis(date * 1000);

            monthMask           = 1 << c.get(Calendar.MONTH);
            dayOfMonthMask      = 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);

            int dayOfWeek       = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)];
            dayOfWeekMask       = 1 << dayOfWeek;
            // DAY_OF_WEEK_IN_MONTH starts at 1, so the first Sunday is bit 0; a fifth Thursday to
            // Saturday is past bit 31 and gets no bit.
            weekdayOfMonthMask  = (int) (1L << (dayOfWeek + 7 * (c.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1)));

            hourMask            = 1 << c.get(Calendar.HOUR_OF_DAY);
            minuteMask          = 1L << c.get(Calendar.MINUTE);
        }
        
    }

    /**
     * Returns true when every nonzero field contains the bit for the given moment and any embedded
     * schedule is also active. For example, at 14:30 on a Tuesday the hour bit is 14, the minute
     * bit 30 and the weekday bit 2, so an hourField of 0x4000 passes and 0x8000 fails.
     */
    public boolean isActive(long time)
    {
        c.setTimeInMillis(time * 1000);
		
        final int  monthMask           = 1 << c.get(Calendar.MONTH);

        final int  dayOfMonthMask      = 1 << (c.get(Calendar.DAY_OF_MONTH) - 1);

        // The Sunday-based 0..6 value serves both the day-of-week bit and the offset within the
        // weekday-of-month layout.
        final int  dayOfWeek           = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)];
        final int  dayOfWeekMask       = 1 << dayOfWeek;
        final long weekdayOfMonthMask  = 1L << (dayOfWeek + 7 * (c.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1));

        final int  hourMask            = 1 << c.get(Calendar.HOUR_OF_DAY);
        final long minuteMask          = 1L << c.get(Calendar.MINUTE);

		// if any field is set to zero it means all values allowed for that field
        if((monthField              !=  0 && (monthField              & monthMask       ) != monthMask       ) || 
		   (dayOfMonthField         !=  0 && (dayOfMonthField         & dayOfMonthMask  ) != dayOfMonthMask  ) ||
		   (weekdayOfMonthField     !=  0 && (weekdayOfMonthField     & weekdayOfMonthMask)   != weekdayOfMonthMask) ||
		   (dayOfWeekField          !=  0 && (dayOfWeekField          & dayOfWeekMask   )  != dayOfWeekMask   ) ||
		   (hourField               !=  0 && (hourField               & hourMask        )       != hourMask        ) ||
		   (minuteField             != 0L && (minuteField             & minuteMask ) != minuteMask ))
            return false;
		
		// Without an embedded schedule the pattern alone decides.
		if(embededSchedule == null)
			return true;
		else
			return embededSchedule.isActive(time); 
    }


	/**
	 * Data queries defer to the embedded schedule; without one there is no data, so nothing is in
	 * range.
	 */
	public boolean isDataInRange(int data)
	{
		if(embededSchedule == null)
			return false;
		else
			return embededSchedule.isDataInRange(data);
	}
	

	public String getScheduleType()
	{
		return "Complex Repeating";
	}

	public Schedule getEmbededSchedule() { return embededSchedule; }
	
    /**
     * Decides whether this schedule and another can be active at overlapping times, ignoring
     * priority and embedded schedules, which conflictsNoPriority handles; any type other than the
     * two tested here never conflicts.
     */
    protected final boolean myConflicts(Schedule schedule)
    {
        // Logic path 1: scheduler is of the same type.
        if(schedule instanceof RecurrentSchedule)
        {
            // Each field is tested on its own, and the schedules are kept apart as soon as one
            // pair of fields shares no bit, zero counting as every value. For example, hours 8
            // (0x100) and 8 to 9 (0x300) share bit 8, so the check moves on.
            RecurrentSchedule s = (RecurrentSchedule)schedule;

            if(monthField           != s.monthField           && countBitsMutuallyLit(monthField,           s.monthField)           == 0) return false; 
            if(dayOfMonthField      != s.dayOfMonthField      && countBitsMutuallyLit(dayOfMonthField,      s.dayOfMonthField)      == 0) return false; 
            if(weekdayOfMonthField  != s.weekdayOfMonthField  && countBitsMutuallyLit(weekdayOfMonthField,  s.weekdayOfMonthField)  == 0) return false; 
            if(dayOfWeekField       != s.dayOfWeekField       && countBitsMutuallyLit(dayOfWeekField,       s.dayOfWeekField)       == 0) return false; 
            if(hourField            != s.hourField            && countBitsMutuallyLit(hourField,            s.hourField)            == 0) return false; 
            if(minuteField          != s.minuteField          && countBitsMutuallyLit(minuteField,          s.minuteField)          == 0) return false; 
            
            return true;
        }

        // Logic pat 2: scheduler is a singleton schedule.
        if(schedule instanceof SingletonSchedule)
        {
            System.out.println("FIXME: implement schedule conflict detection between singleton schedules and recurrent schedules.");
            
            // Walk down from months to minutes: each field is compared against the range of values covered by the
            // singleton's time span, and once the span is long enough to cover every value of the remaining
            // fields, a conflict is reported.

            SingletonSchedule s = (SingletonSchedule)schedule;

            long startDate = s.getStartDate();
            long endDate   = s.getEndDate();

            if(endDate == 0)
                return false; // The other schedule isn't represntative of a span of time, it has no length.

            // Duration is in seconds; each threshold below is one full cycle of the field just
            // checked, so a span at least that long reaches every value of the finer fields still
            // unchecked.
            long duration = endDate - startDate;
        
            if(duration >= 60 * 60 * 24 * 365)
                return true; // a year-long span covers every recurrence

            // A match at either endpoint is a conflict outright; the mask tests that follow only
            // look for a field that rules the span out.
            if(isActive(startDate))
                return true;

            if(isActive(endDate))
                return true;

            DateComponents d1 = new DateComponents(startDate);
            DateComponents d2 = new DateComponents(endDate);
        
            // This widens the two endpoint bits into the range between them. For example, March
            // (bit 2) and June (bit 5) give bits 2 to 5; November to February wraps through December.
            int monthMask = fillInSpan(d1.monthMask, d2.monthMask);
            if(monthField != 0 && (monthField & monthMask) == 0) return false;

            if(duration >= 60 * 60 * 24 * 31)
                return true;

            int dayOfMonthMask = fillInSpan(d1.dayOfMonthMask, d2.dayOfMonthMask);
            if(dayOfMonthField != 0 && (dayOfMonthField & dayOfMonthMask) == 0) return false;
        
            // Weekday-of-month bits are filled between the two endpoint bits without wrapping.
            int weekdayOfMonthMask = fillInBits(d1.weekdayOfMonthMask | d2.weekdayOfMonthMask);
            if(weekdayOfMonthField != 0 && (weekdayOfMonthField & weekdayOfMonthMask) == 0) return false;
        
            if(duration >= 60 * 60 * 24 * 7)
                return true;

            int dayOfWeekMask = fillInSpan(d1.dayOfWeekMask, d2.dayOfWeekMask);
            if(dayOfWeekField != 0 && (dayOfWeekField & dayOfWeekMask) == 0) return false;

            if(duration >= 60 * 60 * 24)
                return true;

            // Hour and minute bits are filled from the lower endpoint value up to the higher one.
            int hourMask = fillInBits(d1.hourMask | d2.hourMask);
            if(hourField != 0 && (hourField & hourMask) == 0) return false;
        
            if(duration >= 60 * 60)
                return true;

            long minuteMask = fillInBits(d1.minuteMask | d2.minuteMask);
            if(minuteField != 0 && (minuteField & minuteMask) == 0) return false;

            return true; // NOTE: at this level of precision, there can still be false positives.
        }

        // Any other schedule type is treated as never overlapping.
        return false;
    }

    // sets every bit between the lowest and the highest lit bit
    private final static int fillInBits(int bitField)
    {
        int first = -1;
        int last  = -1;
        
        for(int i = 0; i < 32; i++)
            if(first < 0 && ((bitField & (1 << i)) != 0))
                first = i;

        for(int i = 31; i >= 0; i--)
            if(last < 0 && ((bitField & (1 << i)) != 0))
                last = i;

        if(first >= 0)
            for(int i = first; i < last; i++)
                bitField |= 1 << i;

        return bitField;
    }

    // like fillInBits, but an end bit below the start bit wraps: start bit upward, then bit 0 up to the end bit
    private final static int fillInSpan(int startMask, int endMask)
    {
        int filled = fillInBits(startMask | endMask);
        // Wrap is detected by comparing the one-bit masks as numbers, so Friday (bit 5) to Monday
        // (bit 1) gives bits 0, 1, 5 and 6 plus every bit above 6.
        if(endMask < startMask)
            return ~filled | startMask | endMask;
        return filled;
    }

    /**
     * 64-bit form of fillInBits, needed for minute masks whose bits reach 59.
     */
    private final static long fillInBits(long bitField)
    {
        int first = -1;
        int last  = -1;
        
        for(int i = 0; i < 64; i++)
            if(first < 0 && ((bitField & (1L << i)) != 0))
                first = i;

        for(int i = 63; i >= 0; i--)
            if(last < 0 && ((bitField & (1L << i)) != 0))
                last = i;

        if(first >= 0)
            for(int i = first; i < last; i++)
                bitField |= 1L << i;

        return bitField;
    }
    
    /**
     * Counts bit positions set in both values; myConflicts only checks whether the count is zero.
     */
    private final static int countBitsMutuallyLit(long bitsA, long bitsB)
    {
        int count = 0;
		
		// ~0 is the int -1, which widens to a long with all 64 bits set, so a wildcard shares
		// every bit the other field has.
		if(bitsA == 0) bitsA = ~0;
		if(bitsB == 0) bitsB = ~0; // if any field is set to zero it means all values allowed, so set it to all 1's
		
        long mask;

        for(int i = 0, j = 0; i < 64; i++)
        {
            mask = 1L << i;
            
            if((bitsA & bitsB & mask) != 0)
                count++;
        }
        
        return count;
    }

    private final static int[] getMutuallyLitBits(long bitsA, long bitsB)
    {
        int count = 0;

        long mask;

        for(int i = 0; i < 64; i++)
        {
            mask = 1 << i;
            
            if((bitsA & mask) == (bitsB & mask))
                count++;
        }

        int pixels[] = new int[count];
        
        for(int i = 0, j = 0; i < 64; i++)
        {
            mask = 1 << i;
            
            if((bitsA & mask) == (bitsB & mask))
                pixels[j++] = i;
        }
        
        return pixels;
    }
    
    private final static int[] getLitBits(long bits)
    {
        int count = 0;
        for(int i = 0; i < 64; i++)
            if((bits & (1 << i)) != 0)
                count++;

        int pixels[] = new int[count];

        for(int i = 0, j = 0; i < 64; i++)
            if((bits & (1 << i)) != 0)
                pixels[j++] = i;

        return pixels;
    }


	/**
	 * True only when the embedded schedule is data driven; the pattern itself carries no data.
	 */
	public boolean isDataDriven()
	{
		if(embededSchedule == null)
			return false;
		else
			return embededSchedule.isDataDriven();
	}
	
	public String getSourceID()
	{
		if(embededSchedule == null)
			return "";
		else
			return embededSchedule.getSourceID();
	}
	
	public int getDataRangeMinimum()
	{
		if(embededSchedule == null)
			return 0;
		else
			return embededSchedule.getDataRangeMinimum();
	}
	
	public int getDataRangeMaximum()
	{
		if(embededSchedule == null)
			return 0;
		else
			return embededSchedule.getDataRangeMaximum();
	}
	
	public int getDuration()
	{
		if(embededSchedule == null)
			return 0;
		else
			return embededSchedule.getDuration();
	}
	
	/**
	 * A recurring pattern has no last occurrence, so it never reports completion.
	 */
	public boolean completed(long time)
	{
		return false;
	}

	/**
	 * Returns the sequence to run, taken from the embedded chain when there is one.
	 */
	public String getScheduledSequence()
	{
		if (embededSchedule == null)
			return sequenceTitle;
		else
			return embededSchedule.getScheduledSequence();
	}
	
	public void deployPayload(Scheduler scheduler)
	{
		return;
	}
	
	public boolean embedsSchedule()
	{
		if(embededSchedule == null)
			return false;
		else
			return true;
	}

    /**
     * Compares priority and all six fields, then the title when this schedule embeds nothing or
     * the embedded schedules otherwise; hashCode combines the same values so equal schedules hash
     * alike.
     */
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof RecurrentSchedule))
            return false;
        else
        {
            RecurrentSchedule s = (RecurrentSchedule)o;
            
            if(priority == s.getPriority() &&
               monthField == s.monthField &&
               dayOfMonthField == s.dayOfMonthField &&
               weekdayOfMonthField == s.weekdayOfMonthField &&
               dayOfWeekField == s.dayOfWeekField &&
               hourField == s.hourField &&
               minuteField == s.minuteField &&
               (embededSchedule == null ?
                    sequenceTitle.equals(s.sequenceTitle)
                :
                    embededSchedule.equals(s.embededSchedule)))
                return true;
            else
                return false;
        }
    }
    
    /**
     * Orders by priority, then places a recurrent schedule ahead of other types at equal priority,
     * and among recurrent ones puts those without an embedded schedule first. Remaining ties go
     * field by field from month to minute, and finally to the embedded schedules or the titles.
     */
    public int compareTo(Schedule o)
    {
        int diff = this.priority - o.getPriority();
        if(diff != 0)
            return diff;
        else
        {
            if(!(o instanceof RecurrentSchedule))
                return -1; // other schedule types are last
            else
            {
                RecurrentSchedule s = (RecurrentSchedule) o;
                
                if(this.embededSchedule != null && s.embededSchedule == null)
                    return 1;
                else if(this.embededSchedule == null && s.embededSchedule != null)
                    return -1;

                diff = this.monthField - s.monthField;
                if(diff != 0)
                    return diff;
                diff = this.dayOfMonthField - s.dayOfMonthField;
                if(diff != 0)
                    return diff;
                diff = this.weekdayOfMonthField - s.weekdayOfMonthField;
                if(diff != 0)
                    return diff;
                diff = this.dayOfWeekField - s.dayOfWeekField;
                if(diff != 0)
                    return diff;
                diff = this.hourField - s.hourField;
                if(diff != 0)
                    return diff;
                // The minute masks are longs, so their difference is reduced to its sign instead
                // of being cast to int, which could drop high bits.
                long ldiff = this.minuteField - s.minuteField;
                if(ldiff != 0)
                    return ldiff < 0 ? -1 : 1;

                if(this.embededSchedule != null && s.embededSchedule != null)
                    return this.embededSchedule.compareTo(s.embededSchedule);
                else
                    return this.sequenceTitle.compareTo(s.sequenceTitle);
            }
        }
    }
    
    /**
     * Uses the 17 and 37 multiply-add scheme; the long minute mask is folded into an int by XOR of
     * its two halves.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + priority;
        result = 37 * result + monthField;
        result = 37 * result + dayOfMonthField;
        result = 37 * result + weekdayOfMonthField;
        result = 37 * result + dayOfWeekField;
        result = 37 * result + hourField;
        result = 37 * result + ((int) (minuteField ^ (minuteField >>> 32)));

        if(embededSchedule == null)
            result = 37 * result + sequenceTitle.hashCode();
        else
            result = 37 * result + embededSchedule.hashCode();

        return result;
    }
}
