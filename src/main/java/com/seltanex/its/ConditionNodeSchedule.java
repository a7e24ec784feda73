/*
 * Decides whether a time reported by a calendar sensor falls on a schedule entry. getBooleanValue
 * casts the sensor value to epoch milliseconds and builds a Calendar in the schedule's time zone.
 * It then tests the day according to dateType and, only when the day matches, tests the time
 * window according to timeType. Any Exception or Error raised on the way, such as a parse failure
 * in the schedule strings, is logged and added to record.errors, the record is marked failed, and
 * the answer is false. getValue maps the same answer to 1.0 or 0.0.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.util.GpsPosition;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConditionNodeSchedule extends BooleanNode {

	private final DataProviderNode calendarSensor;
	private final MsgScenarioList.CalendarEntry schedule;

	public ConditionNodeSchedule(DataProviderNode sensor, MsgScenarioList.CalendarEntry schedule) {
		this.calendarSensor = sensor;
		this.schedule = schedule;
	}

	@Override
	public String getSourceID() {
		return calendarSensor.getSourceID();
	}

	@Override
	public String getSourceName() {
		return calendarSensor.getSourceName();
	}

	@Override
	public DoubleResult getValue(ExecutionRecord r) {
		double result = 0;
		// Delegates to getBooleanValue, so a failing schedule also leaves an error in the record
		// here.
		if(getBooleanValue(r).toBoolean()) {
			result = 1.0;
		}
		return new DoubleResult(result);
	}

	@Override
	public BooleanResult getBooleanValue(ExecutionRecord record) {
		boolean result = false;
		try {
			// The sensor's double value is cast to long and used as epoch milliseconds.
			long sensorTimeMillis = (long)calendarSensor.getValue(record).value;
			Calendar sensorReading = Calendar.getInstance(getTimeZone());
			sensorReading.setTimeInMillis(sensorTimeMillis);
			result = isSensorReadingOnSchedule(sensorReading);
		} catch(Exception | Error ex) {
			Log.error("ScenarioNode", "executing schedule "+schedule.toString()+": "+toString(), ex);
			ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
			err.sourceID = getSourceID();
			err.sourceName = "Calendar";
			err.error = schedule.toString()+": "+ex.getLocalizedMessage();
			synchronized(record) {
				record.errors.add(err);
				record.success = false;
			}
		}
		// The returned result is always built valid, even after an error was recorded above.
		return new BooleanResult(result);
	}

	/**
	 * Prefers schedule.time when it has more than one character, else a non-empty startTime. If
	 * that string splits on ':' into four parts, as in "7:30:PM:UTC", the fourth part names the
	 * zone; otherwise the JVM default zone is used.
	 */
	private TimeZone getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		String timeValue = null;
		if(schedule.time!=null && schedule.time.length()>1) {
			timeValue = schedule.time;
		} else if(schedule.startTime!=null && schedule.startTime.length()>0) {
			timeValue = schedule.startTime;
		}
		if(timeValue!=null) {
			String[] splitValue = timeValue.split(":");
			if(splitValue.length==4) {
				// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
				tz = TimeZone.getTimeZone(splitValue[3]);
			}
		}
		return tz;
	}

	private boolean isSensorReadingOnSchedule(Calendar sensorReading) {
		boolean onRightDay = false;
		boolean atRightTime = false;

		// An unknown dateType leaves onRightDay false. A null dateType throws
		// NullPointerException, which getBooleanValue catches and records.
		switch(schedule.dateType) {
			case "Daily" :
				onRightDay = onDaily(sensorReading);
			break;

			case "Single Date" :
				onRightDay = onSingleDate(sensorReading);
			break;

			case "Range of Dates" :
				onRightDay = onRangeOfDates(sensorReading);
			break;

			case "Weekly" :
				onRightDay = onWeekly(sensorReading);
			break;

			case "Monthly, Specific Dates" :
				onRightDay = onMonthlyDates(sensorReading);
			break;

			case "Monthly, Specific Days" :
				onRightDay = onMonthlyDays(sensorReading);
			break;

			default :
		}

		// The time window is checked only on a matching day; an unknown timeType leaves
		// atRightTime false.
		if(onRightDay) {
			switch(schedule.timeType) {
				case "From" :
					atRightTime = isFromTimeOnSchedule(sensorReading);
				break;

				case "At" :
					atRightTime = isAtTimeOnSchedule(sensorReading);
				break;

				default :
			}
		}

		if(onRightDay && atRightTime) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses "month:day:year", where the month token goes through CalendarEntry.getMonthIndex.
	 * topOfDay picks 00:00:00.000 for the start of that day or 23:59:59.999 for its end. Missing
	 * parts or non-numeric day and year fields throw, and the error reaches getBooleanValue's
	 * catch.
	 */
	private Calendar newCalendarOnDay(TimeZone zone, String mm_ff_yyyy, boolean topOfDay) throws NumberFormatException {
		Calendar returnVal = Calendar.getInstance(zone);
		String[] date = mm_ff_yyyy.split(":");
		int mm = MsgScenarioList.CalendarEntry.getMonthIndex(date[0]);
		int dd = Integer.parseInt(date[1]);
		int yyyy = Integer.parseInt(date[2]);
		int hour = 0;
		int min = 0;
		int sec = 0;
		int mills = 0;
		if(true==topOfDay) {
			hour = 0;
			min = 0;
			sec = 0;
			mills = 0;
		} else {
			hour = 23;
			min = 59;
			sec = 59;
			mills = 999;
		}
		returnVal.set(yyyy, mm, dd, hour, min, sec);
		returnVal.set(Calendar.MILLISECOND, mills);
		return returnVal;
	}

	/**
	 * Both bounds are inclusive, so readings exactly at 00:00:00.000 or 23:59:59.999 count as
	 * inside.
	 */
	private boolean within(Calendar compare, Calendar beginning, Calendar ending) {
		boolean isWithin = compare.compareTo(beginning) >= 0 && compare.compareTo(ending) <= 0;
		return isWithin;
	}

	/**
	 * dateValues holds one date; the window spans that whole day in the reading's zone.
	 */
	private boolean onSingleDate(Calendar sensorReading) {
		boolean onDay = false;
		Calendar beginning = newCalendarOnDay(sensorReading.getTimeZone(), schedule.dateValues, true);
		Calendar ending = newCalendarOnDay(sensorReading.getTimeZone(), schedule.dateValues, false);
		onDay = within(sensorReading, beginning, ending);
		return onDay;
	}
	
	/**
	 * Matches two "word:digits:digits" dates joined by a colon. The whole string must match, or
	 * onRangeOfDates answers false.
	 */
	private final Pattern doubleDatePattern = Pattern.compile("(\\w+:\\d+:\\d+):(\\w+:\\d+:\\d+)");
	
	private boolean onRangeOfDates(Calendar sensorReading) {
		boolean onDay = false;
		Matcher matcher = doubleDatePattern.matcher(schedule.dateValues);
		if(matcher.matches()) {
			Calendar beginning = newCalendarOnDay(sensorReading.getTimeZone(), matcher.group(1), true);
			Calendar ending = newCalendarOnDay(sensorReading.getTimeZone(), matcher.group(2), false);
			// The range runs from the first date's midnight through the last millisecond of the
			// second date.
			onDay = within(sensorReading, beginning, ending);
		}
		return onDay;
	}

	/**
	 * Every day qualifies, so only the time check decides.
	 */
	private boolean onDaily(Calendar sensorReading) {
		boolean onDay = true;
		return onDay;
	}

	/**
	 * dateValues must be exactly seven colon-separated flags ordered Monday to Sunday, or the
	 * answer is false. Boolean.parseBoolean accepts only "true", ignoring case, so any other text
	 * means off.
	 */
	private boolean onWeekly(Calendar sensorReading) {
		boolean onDay = false;
		String[] weekDays = schedule.dateValues.split(":");
		if(weekDays.length==7) {
			// Size 8 because Calendar day constants run from 1 (SUNDAY) to 7 (SATURDAY); index 0
			// stays unused.
			boolean[] schedulePerDay = new boolean[8];
			schedulePerDay[Calendar.MONDAY]    = Boolean.parseBoolean(weekDays[0]);
			schedulePerDay[Calendar.TUESDAY]   = Boolean.parseBoolean(weekDays[1]);
			schedulePerDay[Calendar.WEDNESDAY] = Boolean.parseBoolean(weekDays[2]);
			schedulePerDay[Calendar.THURSDAY]  = Boolean.parseBoolean(weekDays[3]);
			schedulePerDay[Calendar.FRIDAY]    = Boolean.parseBoolean(weekDays[4]);
			schedulePerDay[Calendar.SATURDAY]  = Boolean.parseBoolean(weekDays[5]);
			schedulePerDay[Calendar.SUNDAY]    = Boolean.parseBoolean(weekDays[6]);
			int sensorDayOfWeek = sensorReading.get(Calendar.DAY_OF_WEEK);
			onDay = schedulePerDay[sensorDayOfWeek];
		}
		return onDay;
	}

	/**
	 * Maps each CalendarEntry.DATES2 name to its position plus one.
	 */
	private static final Map<String, Integer> dayStringToCalDay = new HashMap<String, Integer>();

	static {
		for(int i=0; i<MsgScenarioList.CalendarEntry.DATES2.length; i++) {
			dayStringToCalDay.put(MsgScenarioList.CalendarEntry.DATES2[i], i+1);
		}
	}

	/**
	 * Schedule entries number days 1 = Monday through 7 = Sunday, while Calendar numbers Sunday as
	 * 1. For example, schedule day 7 becomes Calendar.SUNDAY.
	 */
	private static final Map<Integer, Integer> scheduleToCalendarDayOfWeek = new HashMap<Integer, Integer>();

	static {
		scheduleToCalendarDayOfWeek.put(1, Calendar.MONDAY);
		scheduleToCalendarDayOfWeek.put(2, Calendar.TUESDAY);
		scheduleToCalendarDayOfWeek.put(3, Calendar.WEDNESDAY);
		scheduleToCalendarDayOfWeek.put(4, Calendar.THURSDAY);
		scheduleToCalendarDayOfWeek.put(5, Calendar.FRIDAY);
		scheduleToCalendarDayOfWeek.put(6, Calendar.SATURDAY);
		scheduleToCalendarDayOfWeek.put(7, Calendar.SUNDAY);
	}

	/**
	 * dateValues lists day-of-month numbers separated by colons; "1:15" matches the 1st and 15th.
	 * A non-numeric entry throws NumberFormatException, which getBooleanValue catches.
	 */
	private boolean onMonthlyDates(Calendar sensorReading) {
		boolean onDay = false;
		int sensorDay = sensorReading.get(Calendar.DAY_OF_MONTH);
		String[] onDates = schedule.dateValues.split(":");
		for(String onDate : onDates) {
			Integer dateInt = Integer.parseInt(onDate);
			if(dateInt.intValue()==sensorDay) {
				onDay = true;
				break;
			}
		}
		return onDay;
	}

	/**
	 * Asks a "2-1" if we're on Monday the Second Week.
	 * The dayOfWeek is standard java Calendar.MONDAY, etc.
	 */
	private boolean onDayAndWeek(String scheduleEntry, int dayOfWeek, int weekInMonth) {
		boolean onDay = false;
		String[] schedule = scheduleEntry.split("-");
		if(schedule.length==2) {
			int scheduleWeek = Integer.parseInt(schedule[0]);
			int scheduleDay  = Integer.parseInt(schedule[1]);
			if(scheduleWeek==weekInMonth) {
				if(dayOfWeek==scheduleToCalendarDayOfWeek.get(scheduleDay)) {
					onDay = true;
				}
			}
		}
		return onDay;
	}

	private boolean onMonthlyDays(Calendar sensorReading) {
		boolean onDay = false;
		int dayOfWeek = sensorReading.get(Calendar.DAY_OF_WEEK);
		int dayOfWeekInMonth = sensorReading.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		// Entries such as "2-1:4-5" are tried in turn, and the first match ends the search.
		String[] entries = schedule.dateValues.split(":");
		for(String entry : entries) {
			if(onDayAndWeek(entry, dayOfWeek, dayOfWeekInMonth)) {
				onDay = true;
				break;
			}
		}
		return onDay;
	}

	/**
	 * Set the values of the calendar's Hour:Minute:AM/PM fields according to timeString parameter.
	 * @param topOfMinute if true then set seconds and millis to 0, else to 59 and 999 respectively.
	 */
	private void setTimeOnCalendar(Calendar toThis, String timeString, boolean topOfMinute) {
		String[] timeSplit = timeString.split(":");
		if(timeSplit.length==4) {
			int hh = Integer.parseInt(timeSplit[0]);
			// Calendar.HOUR runs 0 to 11 within each half of the day, so 12 becomes 0: "12:30:AM"
			// is 00:30 and "12:15:PM" is 12:15.
			if(hh==12){
				hh = 0;
			}
			int mm = Integer.parseInt(timeSplit[1]);
			int am_pm = 0;
			// Any marker other than exactly "PM" is treated as AM.
			if("PM".equals(timeSplit[2])) {
				am_pm = Calendar.PM;
			} else {
				am_pm = Calendar.AM;
			}
			toThis.set(Calendar.AM_PM, am_pm);
			toThis.set(Calendar.HOUR, hh);
			toThis.set(Calendar.MINUTE, mm);
			if(topOfMinute) {
				toThis.set(Calendar.SECOND, 0);
				toThis.set(Calendar.MILLISECOND, 0);
			} else {
				toThis.set(Calendar.SECOND, 59);
				toThis.set(Calendar.MILLISECOND, 999);
			}
		}
	}

	/**
	 * The clones keep the reading's own date, and only the clock fields change. The window covers
	 * the whole scheduled minute, so "7:30:PM:UTC" matches 19:30:00.000 through 19:30:59.999.
	 */
	private boolean isAtTimeOnSchedule(Calendar sensorReading) {
		boolean onTime = false;
		Calendar fromCal = (Calendar)sensorReading.clone();
		setTimeOnCalendar(fromCal, schedule.time, true);
		Calendar toCal = (Calendar)sensorReading.clone();
		setTimeOnCalendar(toCal, schedule.time, false);
		onTime = within(sensorReading, fromCal, toCal);
		return onTime;
	}

	/**
	 * The window runs from the top of the startTime minute to the end of the stopTime minute on
	 * the reading's date. When stopTime is earlier than startTime, the window is empty and no
	 * reading qualifies.
	 */
	private boolean isFromTimeOnSchedule(Calendar sensorReading) {
		boolean onTime = false;
		Calendar fromCal = (Calendar)sensorReading.clone();
		setTimeOnCalendar(fromCal, schedule.startTime, true);
		Calendar toCal = (Calendar)sensorReading.clone();
		setTimeOnCalendar(toCal, schedule.stopTime, false);
		onTime = within(sensorReading, fromCal, toCal);
		return onTime;
	}
	
	@Override
	public GpsPosition getPosition(ExecutionRecord r) {
		return calendarSensor.getPosition(r);
	}
	
}
