/*
 * Converts between "N days N hours N minutes" text, second counts, and day or minute counts, and
 * scales minutes to and from a projected runtime. toTimeString writes the same text shape that
 * TIME_PATTERN reads, so toSeconds can parse its output back. toSeconds returns 0 for text that
 * does not match, and the String overloads of toDays and toMinutes return 0 for null or empty
 * input.
 */
package com.seltanex.protocols.info.utils;

import com.seltanex.test.utils.NumberUtil;
import com.seltanex.test.utils.StringUtil;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil
{
	
	private TimeUtil() { } // prevent instances of this class
	
	public static final String INFINITY = "\u221E";
	public static final char INFINITY_CHAR = '\u221E';
	public static final int INFINITY_FLAG = Integer.MAX_VALUE;
	
	public static final String TIME_FORMAT = "%d days %d hours %d minutes";
	public static final Pattern TIME_PATTERN = Pattern.compile( "(\\d+) days\\s+(\\d+) hours\\s+(\\d+) minutes" );
	
	private static final int TIME_DAY_POS    = 0;
	private static final int TIME_HOUR_POS   = 1;
	private static final int TIME_MINUTE_POS = 2;
	
	public static final int MAX_SECONDS = 60 * 60 * 24 * 365 * 10; // max seconds
	public static final int MAX_MINUTES = Math.round( (float) MAX_SECONDS );
	
	/**
	 * Multiplies by 1440, the minutes in a day, so 3 gives 4320; the int product wraps for inputs
	 * above 1,491,308.
	 */
	public static int getProjectedRuntime( int minutes )
	{
		// assumes a load of 1
		return 1440 * minutes;
	}
	
	/**
	 * Integer division truncates, so 4321 gives 3, as 4320 does; only multiples of 1440 come back
	 * unchanged.
	 */
	public static int getMinutesFromProjectedRuntime( int projectedRuntime )
	{
		// inverse of getProjectedRuntime
		return projectedRuntime / 1440;
	}
	
	public static boolean isValidTimePattern( String value )
	{
		return TIME_PATTERN.matcher( value ).matches();
	}
	
	public static int toSeconds( String value )
	{
		Matcher matcher = TIME_PATTERN.matcher( value );
		
		// The whole string must match, so leading or trailing text gives 0 rather than a partial
		// parse.
		if ( matcher.matches() )
		{
			// groups are 1-based
			int days = NumberUtil.tryGetInteger( matcher.group( TIME_DAY_POS + 1 ) );
			int hours = NumberUtil.tryGetInteger( matcher.group( TIME_HOUR_POS + 1 ) );
			int minutes = NumberUtil.tryGetInteger( matcher.group( TIME_MINUTE_POS + 1 ) );

			// Each part is widened to long and summed before the narrowing cast, e.g. "1 days 2
			// hours 3 minutes" gives 86400 + 7200 + 180 = 93780.
			long daysInSeconds    = TimeUnit.DAYS.toSeconds( days );
			long hoursInSeconds   = TimeUnit.HOURS.toSeconds( hours );
			long minutesInSeconds = TimeUnit.MINUTES.toSeconds( minutes );

			long seconds = daysInSeconds + hoursInSeconds + minutesInSeconds;
			
			return NumberUtil.castToInteger( seconds );
		}
		
		return 0;
	}
	
	public static int toDays( String value )
	{
		if ( StringUtil.isNullOrEmpty( value ) )
		{
			return 0;
		}
		
		// The text is read as minutes and only whole days are counted, so "2879" gives 1.
		int minutes = NumberUtil.tryGetInteger( value );
		return toDays( minutes );
	}
	
	public static int toDays( int minutes )
	{
		return NumberUtil.castToInteger( TimeUnit.MINUTES.toDays( minutes ) );
	}
	
	public static int toMinutes( String value )
	{
		if ( StringUtil.isNullOrEmpty( value ) )
		{
			return 0;
		}
		
		// The text is read as days, so "2" gives 2880 minutes.
		int days = NumberUtil.tryGetInteger( value );
		return toMinutes( days );
	}
	
	public static int toMinutes( int days )
	{
		return NumberUtil.castToInteger( TimeUnit.DAYS.toMinutes( days ) );
	}
	
	public static String toTimeString( int seconds )
	{
		// Each unit subtracts the larger units already taken: 90061 seconds gives 1 day, 25 - 24 =
		// 1 hour and 1501 - 1440 - 60 = 1 minute; leftover seconds are dropped, so toSeconds of
		// the result is 90060.
		int day = (int) TimeUnit.SECONDS.toDays( seconds );
		long hours = TimeUnit.SECONDS.toHours( seconds ) - TimeUnit.DAYS.toHours( day );
		long minute = TimeUnit.SECONDS.toMinutes( seconds ) - TimeUnit.DAYS.toMinutes( day ) - TimeUnit.HOURS.toMinutes( hours );
		
		return String.format( TIME_FORMAT, day, hours, minute );
	}
	
}
