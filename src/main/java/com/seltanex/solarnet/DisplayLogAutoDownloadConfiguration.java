package com.seltanex.solarnet;

/**
 * A data object holding the display log auto-download configuration.
 */
public class DisplayLogAutoDownloadConfiguration {
	public boolean enabled = false;
	/**
	 * Default is 5:00 AM; hour is kept in 12-hour form alongside amPm.
	 */
	public int hour = 5;
	public int minute = 0;
	public String amPm = "AM";
	public String timeZone = "US/Eastern";

	/** Creates a default configuration. */
	public DisplayLogAutoDownloadConfiguration() {
	}

	/** Creates a copy of the passed config. */
	public DisplayLogAutoDownloadConfiguration(DisplayLogAutoDownloadConfiguration toCopy) {
		// A null source leaves all defaults in place.
		if (toCopy == null) {
			return;
		}
		this.enabled = toCopy.enabled;
		this.hour = toCopy.hour;
		this.minute = toCopy.minute;
		// Strings are immutable, so sharing them with the source is enough for an independent
		// copy.
		this.amPm = toCopy.amPm;
		this.timeZone = toCopy.timeZone;
	}
}
