package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.util.TimeZone;

/**
 * Turns daylight saving time on or off. Off keeps the zone's standard offset all year (a fixed
 * GMT offset); on goes back to the zone with that standard offset that observes daylight savings.
 */
public class SetDaylightSavingsPage extends CharCellPage {

	private static final String LOG_ID = "RST SetDaylightSavingsPage";

	private DisplayItem current;
	private DisplayItem on;
	private DisplayItem off;

	public SetDaylightSavingsPage() {
		addOption("DAYLIGHT SAVINGS", 1, true);
		current = addOption("NOW", 2, true);
		on = addOption("ON", 2, false).addAction();
		off = addOption("OFF", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		TimeZone tz = SetTimeFieldPage.zone();
		String zone = null;
		if (action == off)
			zone = fixedOffsetZone(tz.getRawOffset());
		else if (action == on) {
			for (String[] z : SetTimeZonePage.ZONES) {
				TimeZone candidate = TimeZone.getTimeZone(z[1]);
				if (candidate.useDaylightTime() && candidate.getRawOffset() == tz.getRawOffset())
					zone = z[1];
			}
			if (zone == null) {
				setActionResponse("SET TIME ZONE FIRST");
				return -1;
			}
		}
		if (zone == null)
			return id;
		try {
			InformationDaemon.setTime(InformationDaemon.getCurrentTime(), zone);
			setActionResponse(action == on ? "DST ON" : "DST OFF");
			reset();
			return id;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to change daylight savings", e);
			return -1;
		}
	}

	/** "GMT-07:00" style id for a raw offset in milliseconds. */
	static String fixedOffsetZone(int rawOffset) {
		int minutes = Math.abs(rawOffset) / 60000;
		return String.format("GMT%s%02d:%02d", rawOffset < 0 ? "-" : "+", minutes / 60, minutes % 60);
	}

	@Override
	public void reset() {
		current.setData(SetTimeFieldPage.zone().useDaylightTime() ? "ON" : "OFF");
	}
}
