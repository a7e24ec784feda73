package com.seltanex.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The rules of a one-time schedule: its span, its one-shot form and its conflicts. */
public class SingletonScheduleTest
{
    /** Active from the start up to (not including) the end; completed from the end on. */
    @Test
    public void activeDuringItsSpanOnly()
    {
        SingletonSchedule s = new SingletonSchedule(1, 1000L, 2000L, "Road work");
        assertFalse(s.isActive(999L));
        assertTrue(s.isActive(1000L));
        assertTrue(s.isActive(1999L));
        assertFalse(s.isActive(2000L));
        assertFalse(s.completed(1999L));
        assertTrue(s.completed(2000L));
        assertEquals(1000, s.getDuration());
        assertEquals("Road work", s.getScheduledSequence());
    }

    /** Without an end date it has no duration, so the scheduler deploys it once: it sets the default sequence. */
    @Test
    public void unterminatedScheduleIsAOneShotDefaultSequence()
    {
        SingletonSchedule s = new SingletonSchedule(1, 1000L, "Detour");
        assertEquals(0, s.getDuration());
        assertTrue(s.isActive(5000L));
        assertFalse(s.completed(5000L));
    }

    /** Spans that overlap conflict; spans that only touch, or an unterminated one, do not. */
    @Test
    public void overlappingSpansConflict()
    {
        SingletonSchedule a = new SingletonSchedule(1, 1000L, 2000L, "A");
        assertTrue(a.conflicts(new SingletonSchedule(1, 1500L, 2500L, "B")));
        assertFalse(a.conflicts(new SingletonSchedule(1, 2000L, 3000L, "C")));
        assertFalse(a.conflicts(new SingletonSchedule(2, 1500L, 2500L, "other priority")));
        assertFalse(a.conflicts(new SingletonSchedule(1, 1500L, "unterminated")));
    }

    /** Recurrent schedules at one priority conflict only when their hours share a value. */
    @Test
    public void recurrentSchedulesConflictOnlyWhenTheyOverlap()
    {
        RecurrentSchedule mornings = new RecurrentSchedule(1, 0, 0, 0, 0, 1 << 7, 0L, "Morning");
        assertFalse(mornings.conflicts(new RecurrentSchedule(1, 0, 0, 0, 0, 1 << 17, 0L, "Evening")));
        assertTrue(mornings.conflicts(new RecurrentSchedule(1, 0, 0, 0, 0, 1 << 7 | 1 << 8, 0L, "Rush")));
    }

    /** A fourth-Thursday schedule runs on the fourth Thursday only, and a first-Sunday one on the first Sunday. */
    @Test
    public void weekdayOfMonthSchedulesRunOnTheirOccurrence()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.NOVEMBER, 26, 12, 0); // the fourth Thursday; November 1 is a Sunday
        long fourthThursday = c.getTimeInMillis() / 1000L;
        c.set(2026, Calendar.OCTOBER, 29, 12, 0); // the fifth Thursday
        long fifthThursday = c.getTimeInMillis() / 1000L;
        c.set(2026, Calendar.NOVEMBER, 1, 12, 0);
        long firstSunday = c.getTimeInMillis() / 1000L;
        RecurrentSchedule thursday = new RecurrentSchedule(1, 0, 0, 1 << (3 * 7 + 4), 0, 0, 0L, "Fourth Thursday");
        RecurrentSchedule sunday = new RecurrentSchedule(1, 0, 0, 1 << 0, 0, 0, 0L, "First Sunday");
        assertTrue(thursday.isActive(fourthThursday));
        assertFalse(thursday.isActive(fifthThursday));
        assertTrue(sunday.isActive(firstSunday));
        assertFalse(sunday.isActive(fifthThursday));
    }

    /** An hour on a fifth Thursday does not conflict with a first-Sunday schedule. */
    @Test
    public void fifthThursdayHourDoesNotConflictWithFirstSunday()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.OCTOBER, 29, 12, 0); // the fifth Thursday
        long start = c.getTimeInMillis() / 1000L;
        RecurrentSchedule sunday = new RecurrentSchedule(1, 0, 0, 1 << 0, 0, 0, 0L, "First Sunday");
        assertFalse(sunday.conflicts(new SingletonSchedule(1, start, start + 3600, "Road work")));
    }

    /** A span from Saturday night to Monday morning takes in Sunday, so it conflicts with a Sunday-only schedule. */
    @Test
    public void weekendSpanConflictsWithSundaySchedule()
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.JUNE, 6, 22, 0); // a Saturday
        long saturdayNight = c.getTimeInMillis() / 1000L;
        c.set(2026, Calendar.JUNE, 8, 6, 0);
        long mondayMorning = c.getTimeInMillis() / 1000L;
        RecurrentSchedule sundays = new RecurrentSchedule(1, 0, 0, 0, 1, 0, 0L, "Sunday");
        assertTrue(sundays.conflicts(new SingletonSchedule(1, saturdayNight, mondayMorning, "Weekend")));
    }
}
