/*
 * Formats hours, minutes and seconds either as Strings through one shared NumberFormat that pads
 * each field to two digits, or as int arrays of character codes written into buffers the caller
 * supplies.
 */
package com.seltanex.util;

import com.seltanex.gui.TR;

import java.text.NumberFormat;
import java.util.Calendar;

public class TimeUtilities
{
	static final Calendar cal=Calendar.getInstance();
	
	/**
	 * With at most two integer digits, larger values keep only their lowest two digits, so 123
	 * prints as 23.
	 */
	private static NumberFormat timeFormat = NumberFormat.getInstance();
	static
	{
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setMaximumIntegerDigits(2);
	}
	
	public static String formatTime(int hour, int minute)
	{
		return timeFormat.format(hour)+":"+timeFormat.format(minute);
	}
	
	public static String formatTime(int hour, int minute, int seconds)
	{
		return timeFormat.format(hour)+":"+timeFormat.format(minute)+":"+timeFormat.format(seconds);
	}
	
	/**
	 * Needs a buffer of at least 5 slots and values from 0 to 99; hour 9 and minute 5 give
	 * '0','9',':','0','5'.
	 */
	public static int [] formatTime(int [] buffer, int hour, int minute)
	{	buffer[0] = '0' + hour/10;
		buffer[1] = '0' + hour%10;
		buffer[2] = ':';
		buffer[3] = '0' + minute/10;
		buffer[4] = '0' + minute%10;
		return buffer;
	}
	
	
	public static String formatTimeUSStandard(int hour, int minute)
	{
		return hour+":"+timeFormat.format(minute);
	}
	
	public static String formatTimeUSStandard(int hour, int minute, int seconds)
	{
		return hour+":"+timeFormat.format(minute)+":"+timeFormat.format(seconds);
	}
	
	/**
	 * cache needs at least 2 slots: cache[0] holds the 4-slot "h:mm" form for hours below 10 and
	 * cache[1] the 5-slot form. Hour 0 becomes 12, so 0 and 7 fill cache[1] with "12:07", and that
	 * array is reused on the next call.
	 */
	public static int [] formatTimeUSStandard(int [][] cache, int hour, int minute)
	{	int [] buffer;
		if ( hour == 0 ) hour = 12;
		if ( hour < 10 )
		{	if ( cache[0] == null ) cache[0] = new int[4];
			buffer = cache[0];
			buffer[0] = '0' + hour%10;
			buffer[1] = ':';
			buffer[2] = '0' + minute/10;
			buffer[3] = '0' + minute%10;
		}
		else
		{	if ( cache[1] == null ) cache[1] = new int[5];
			buffer = cache[1];
			buffer[0] = '0' + hour/10;
			buffer[1] = '0' + hour%10;
			buffer[2] = ':';
			buffer[3] = '0' + minute/10;
			buffer[4] = '0' + minute%10;
		}
		return buffer;		
	}
	
	public static String formatTimeAmPm(int hour, int minute)
	{
		// Hours 0 and 12 both show as 12; hour 12 takes the "pm" suffix from TR.get and hour 0 the
		// "am" suffix.
		return (hour%12 > 0 ? hour%12 : 12)+":"+timeFormat.format(minute)+(hour/12 > 0 ? TR.get("pm") : TR.get("am"));
	}
	
	public static String formatDate(long date)
	{
		return "";
	}
}
