package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.util.TimeZone;

/**
 * Chooses the unit's time zone; the clock keeps the same instant.
 */
public class SetTimeZonePage extends CharCellPage {

	private static final String LOG_ID = "RST SetTimeZonePage";

	/** Label and time zone id of each choice. */
	static final String[][] ZONES = {
		{ "EASTERN", "America/New_York" },
		{ "CENTRAL", "America/Chicago" },
		{ "MOUNTAIN", "America/Denver" },
		{ "ARIZONA", "America/Phoenix" },
		{ "PACIFIC", "America/Los_Angeles" },
		{ "ALASKA", "America/Anchorage" },
		{ "HAWAII", "Pacific/Honolulu" },
		{ "UTC", "UTC" },
	};

	private DisplayItem current;

	public SetTimeZonePage() {
		addOption("TIME ZONE", 1, true);
		current = addOption("NOW", 2, true);
		for (String[] z : ZONES)
			addOption(z[0], 2, false).addAction().setUserTextData(z[1]);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return setZone(action.getUserTextData());
	}

	int setZone(String zone) {
		try {
			InformationDaemon.setTime(InformationDaemon.getCurrentTime(), zone);
			setActionResponse("ZONE SET");
			reset();
			return id;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the time zone " + zone, e);
			setActionResponse("ZONE NOT SET");
			return -1;
		}
	}

	@Override
	public void reset() {
		TimeZone tz = SetTimeFieldPage.zone();
		String name = tz.getID();
		for (String[] z : ZONES)
			if (z[1].equals(name))
				name = z[0];
		current.setData(name.toUpperCase());
	}
}
