package com.seltanex.util;

import com.seltanex.gui.TR;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Utility methods for formatting times of day as text or as character codes.
 *
 */
public class TimeUtilities {

	/**
	 * Shared static NumberFormat is not thread-safe; concurrent calls to the String formatters may
	 * corrupt output.
	 */
	static final Calendar		cal			= Calendar.getInstance();
	private static NumberFormat	timeFormat	= NumberFormat.getInstance();

	static {
		// Max digits of 2 drops higher digits, so 123 prints as "23", and single digits get a
		// leading zero.
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setMaximumIntegerDigits(2);
	}

	//This returns a String with the hours and minutes, each as two digits.
	public static String formatTime(int hour, int minute) {
		return new StringBuilder(timeFormat.format(hour)).append(":").append(timeFormat.format(minute)).toString();
	}

	//This returns a String with the hours, minutes and seconds, each as two digits.
	public static String formatTime(int hour, int minute, int seconds) {
		return new StringBuilder(timeFormat.format(hour)).append(":").append(timeFormat.format(minute)).append(":")
				.append(timeFormat.format(seconds)).toString();
	}

	// Fills the buffer with the character codes of the time as "HH:MM".
	public static int[] formatTime(int[] buffer, int hour, int minute) {
		buffer[0] = '0' + hour / 10;
		buffer[1] = '0' + hour % 10;
		buffer[2] = ':';
		buffer[3] = '0' + minute / 10;
		buffer[4] = '0' + minute % 10;

		return buffer;
	}

	/**
	 * Formats the time in US 12 hour format (AM/PM) but without the AM/PM (because that's language dependent).
	 */
	public static String formatTimeUSStandard(int hour, int minute) {
		return new StringBuilder(String.valueOf(hour)).append(":").append(timeFormat.format(minute)).toString();
	}

	/**
	 * Formats the time in US 12 hour format (AM/PM) but without the AM/PM (because that's language dependent).
	 */
	public static String formatTimeUSStandard(int hour, int minute, int seconds) {
		return new StringBuilder(String.valueOf(hour)).append(":").append(timeFormat.format(minute)).append(":")
				.append(timeFormat.format(seconds)).toString();
	}

	/**
	 * Formats the time in US 12 hour format (AM/PM) but without the AM/PM (because that's language dependent).
	 */
	public static int[] formatTimeUSStandard(int[][] cache, int hour, int minute) {
		// Maps midnight to 12 but does not reduce hours above 12, so callers pass hours already in
		// the 0 to 12 range.
		if (hour == 0) {
			hour = 12;
		}

		int[] buffer;

		// The cache needs two slots: slot 0 holds a four-element "H:MM" buffer and slot 1 a
		// five-element "HH:MM" buffer, reused on later calls.
		if (hour < 10) {
			if (cache[0] == null) {
				cache[0] = new int[4];
			}

			buffer = cache[0];

			buffer[0] = '0' + hour % 10;
			buffer[1] = ':';
			buffer[2] = '0' + minute / 10;
			buffer[3] = '0' + minute % 10;

			return buffer;
		} else {
			if (cache[1] == null) {
				cache[1] = new int[5];
			}

			buffer = cache[1];

			buffer[0] = '0' + hour / 10;
			buffer[1] = '0' + hour % 10;
			buffer[2] = ':';
			buffer[3] = '0' + minute / 10;
			buffer[4] = '0' + minute % 10;

			return buffer;
		}
	}

	public static String formatTimeAmPm(int hour, int minute) {
		// hour 0 gives "12:MM" with am, hour 13 gives "1:MM" with pm; the suffix follows with no
		// space.
		return new StringBuilder(String.valueOf(hour % 12 > 0 ? hour % 12 : 12)).append(":").append(timeFormat.format(minute))
				.append((hour / 12) > 0 ? TR.get("pm") : TR.get("am")).toString();
	}

	/**
	 * Always returns an empty string, whatever the date.
	 */
	public static String formatDate(long date) {
		return "";
	}

}
