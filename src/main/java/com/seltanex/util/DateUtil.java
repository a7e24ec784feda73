package com.seltanex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers for the traffic service sensors. Dates are kept as "yyyy-MM-dd" strings in the
 * local time zone; sampling hours are stored in UTC ("Zulu") and shown in local time.
 */
public final class DateUtil {

	private static final String YMD = "yyyy-MM-dd";
	private static final String MINUTES = "yyyy-MM-dd HH:mm";

	private DateUtil() {
	}

	/**
	 * The local date as "yyyy-MM-dd", or null for a null date.
	 */
	public static String formatAsYMD(Date date) {
		if (date == null)
			return null;
		return new SimpleDateFormat(YMD).format(date);
	}

	/**
	 * The start (00:00:00.000 local) of the day, or null for a null or unparsable string.
	 */
	public static Date parseStartYMDToLocal(String ymd) {
		return parseYMD(ymd);
	}

	/**
	 * The end (23:59:59.999 local) of the day, or null for a null or unparsable string.
	 */
	public static Date parseEndYMDToLocal(String ymd) {
		Date start = parseYMD(ymd);
		if (start == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	private static Date parseYMD(String ymd) {
		if (ymd == null)
			return null;
		SimpleDateFormat f = new SimpleDateFormat(YMD);
		f.setLenient(false);
		try {
			return f.parse(ymd.trim());
		} catch (ParseException ex) {
			return null;
		}
	}

	/**
	 * The local date and time to the minute, "yyyy-MM-dd HH:mm".
	 */
	public static String formatToMinutes(Date date) {
		return new SimpleDateFormat(MINUTES).format(date);
	}

	/**
	 * Converts an hour of the day (0..23) from UTC to local time, today.
	 */
	public static int zuluToLocalHour(int zuluHour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(Calendar.HOUR_OF_DAY, zuluHour);
		c.set(Calendar.MINUTE, 0);
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(c.getTimeInMillis());
		return local.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Converts an hour of the day (0..23) from local time to UTC, today.
	 */
	public static int localToZuluHour(int localHour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, localHour);
		c.set(Calendar.MINUTE, 0);
		Calendar zulu = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		zulu.setTimeInMillis(c.getTimeInMillis());
		return zulu.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * The current local hour of the day (0..23).
	 */
	public static int currentHourLocal() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
}
