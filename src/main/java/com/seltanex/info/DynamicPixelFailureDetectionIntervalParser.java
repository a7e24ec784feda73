/*
 * Turns an interval string of the form mode:days:hours:minutes, the layout
 * PfdIntervalConfigValue.encode() writes, into nanoseconds, using only the field that the mode
 * selects.
 */
package com.seltanex.info;

import java.util.concurrent.TimeUnit;

public class DynamicPixelFailureDetectionIntervalParser {

	/**
	 * Returns null for null input, a part count other than four, non-integer fields or an unknown
	 * mode, and 0 for "off". Mode names are case-sensitive here. For example, "hours:1:2:5" gives
	 * 2 hours, which is 7,200,000,000,000 ns.
	 */
	public static Long parse(String str) {
		if(str == null)
			return null;

		String parts[] = str.split(":");

		if(parts.length != 4) {
			return null;
		}

		int days=0;
		int hours=0;
		int minutes=0;
		// Days, hours and minutes must be integers even when the mode does not use them.
		try {
			days = Integer.parseInt(parts[1]);
			hours = Integer.parseInt(parts[2]);
			minutes = Integer.parseInt(parts[3]);

		} catch(Exception ex) {
			return(null);
		}

		if("off".equals(parts[0])) {
			return (Long)0L;
		}
		if("days".equals(parts[0])) {
			return TimeUnit.NANOSECONDS.convert(days, TimeUnit.DAYS);
		}
		else if("hours".equals(parts[0])) {
			return TimeUnit.NANOSECONDS.convert(hours, TimeUnit.HOURS);
		}
		else if("minutes".equals(parts[0])) {
			return TimeUnit.NANOSECONDS.convert(minutes, TimeUnit.MINUTES);
		}

		return null;
	}

}
