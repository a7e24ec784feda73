package com.seltanex.info;

import java.util.concurrent.TimeUnit;

/**
 * Parses "mode:days:hours:minutes" into a nanosecond interval; 0 means off, and null means
 * unparseable input.
 */
public class DynamicPixelFailureDetectionIntervalParser {

	public static Long parse(String str) {
		if(str == null)
			return null;

		String parts[] = str.split(":");

		if(parts.length != 4) {
			return null;
		}

		int hours=0;
		int minutes=0;
		// Hours and minutes must be integers even when the mode does not use them; the days field
		// is never read.
		try {
			hours = Integer.parseInt(parts[2]);
			minutes = Integer.parseInt(parts[3]);

		} catch(Exception ex) {
			return(null);
		}

		if("off".equals(parts[0])) {
			return (Long)0L;
		}
		if("days".equals(parts[0])) {
			// "days" always yields exactly one day, whatever value the days field holds.
			long pixelFailureTestInterval = TimeUnit.NANOSECONDS.convert(1, TimeUnit.DAYS);
			return Long.valueOf(Long.parseLong("" + pixelFailureTestInterval));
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
