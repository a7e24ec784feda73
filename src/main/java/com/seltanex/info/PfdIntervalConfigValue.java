/*
 * Holds the pixel-failure-detection interval as a mode plus a separately stored number for each
 * timed unit, so switching modes keeps the numbers of the other units. It is read from and written
 * as a mode:days:hours:minutes string. value(), setValue(), maxValue() and valueInNanos() all act
 * on whichever field the current mode selects, and off has no value and a zero interval.
 */
package com.seltanex.info;

import java.util.concurrent.TimeUnit;

public class PfdIntervalConfigValue {

	public static final String LOG_ID = "PfdIntervalConfigValue";

	public enum PfdIntervalModes {
		off,
		days,
		hours,
		minutes,
	}

	/**
	 * With these defaults, encode() gives "off:1:1:5".
	 */
	private PfdIntervalModes mode=PfdIntervalModes.off;
	private int 			  days=1;
	private int 			  hours=1;
	private int               minutes=5;

	public PfdIntervalConfigValue() {
	}

	/**
	 * Deep copy
	 *
	 * @param valueToCopy
	 */
	public PfdIntervalConfigValue(PfdIntervalConfigValue valueToCopy) {
		this.mode = valueToCopy.mode;
		this.days = valueToCopy.days;
		this.hours = valueToCopy.hours;
		this.minutes = valueToCopy.minutes;
	}

	/**
	 * Mode names match regardless of case because they are lowercased; a missing field, a
	 * non-integer or an unknown mode is logged and rethrown, so no object is created.
	 */
	public PfdIntervalConfigValue(String encodedValue) {
		try {
			String[] parts = encodedValue.split(":");
			PfdIntervalConfigValue.PfdIntervalModes mode = PfdIntervalConfigValue.PfdIntervalModes.valueOf(parts[0].toLowerCase());
			int days = Integer.parseInt(parts[1]);
			int hours = Integer.parseInt(parts[2]);
			int minutes = Integer.parseInt(parts[3]);

			// set all at once at the end so if there's an error, we don't partially set valid values
			this.mode = mode;
			this.days = days;
			this.hours = hours;
			this.minutes = minutes;
		}
		catch(Exception e) {
			Log.error(LOG_ID, "invalid config value for PFD interval '"+encodedValue+"'", e);
			throw e;
		}
	}


	public String encode() {
		return ""+mode+":"+days+":"+hours+":"+minutes;
	}




	public String modeDisplayName() {
		return (""+mode).toUpperCase();
	}

	/**
	 * Indexes follow the enum's declaration order: off 0, days 1, hours 2, minutes 3.
	 */
	public int modeIndex() {
		return mode.ordinal();	// Careful! don't re-order the enum!
	}
	public int numberOfModes() {
		return PfdIntervalModes.values().length;
	}

	/**
	 * An index outside 0 to numberOfModes() - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public void setModeIndex(int index) {
		this.mode = PfdIntervalModes.values()[index];
	}

	public int value() {
		switch(mode) {
			case days:
				return days;
			case hours:
				return hours;
			case minutes:
				return minutes;
			case off:
			default:
				return 0;
		}
	}
	public long valueInNanos() {
		switch(mode) {
			case days:
				return TimeUnit.NANOSECONDS.convert(value(), TimeUnit.DAYS);
			case hours:
				return TimeUnit.NANOSECONDS.convert(value(), TimeUnit.HOURS);
			case minutes:
				return TimeUnit.NANOSECONDS.convert(value(), TimeUnit.MINUTES);
			case off:
			default:
				return 0;
		}
	}

	/**
	 * In off mode the value is discarded; nothing here checks it against maxValue().
	 */
	public void setValue(int value) {
		switch(mode) {
			case days:
				days = value;
				break;
			case hours:
				hours = value;
				break;
			case minutes:
				minutes = value;
				break;
			case off:
		}
	}

	/**
	 * Upper bounds for the active field: 1 day, 24 hours or 59 minutes, and 0 when off.
	 */
	public int maxValue() {
		switch(mode) {
			case days:
				return 1;
			case hours:
				return 24;
			case minutes:
				return 59;
			case off:
			default:
				return 0;
		}
	}

	public boolean hasValue() {
		return !mode.equals(PfdIntervalModes.off);
	}

	/**
	 * Compares only the mode and the active value, so hours:1:3:5 and hours:2:3:9 are equal.
	 */
	public boolean equals(PfdIntervalConfigValue other) {
		return other != null && mode.equals(other.mode) && value() == other.value();
	}
}
