package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the unit's date, time and time zone, with a page to change each part.
 */
public class DateTimePageNew extends CharCellPage {

	private DisplayItem date;
	private DisplayItem time;
	private DisplayItem zone;

	public DateTimePageNew() {
		addOption("DATE AND TIME", 1, true);
		date = addOption("DATE", 2, false);
		time = addOption("TIME", 2, false);
		zone = addOption("ZONE", 2, false);
		addOption("SET HOUR", 2, false).setLink(RSTSLTInterface.SET_HOUR_PAGE);
		addOption("SET MINUTE", 2, false).setLink(RSTSLTInterface.SET_MINUTE_PAGE);
		addOption("SET DAY", 2, false).setLink(RSTSLTInterface.SET_DAY_PAGE);
		addOption("SET MONTH", 2, false).setLink(RSTSLTInterface.SET_MONTH_PAGE);
		addOption("SET YEAR", 2, false).setLink(RSTSLTInterface.SET_YEAR_PAGE);
		addOption("TIME ZONE", 2, false).setLink(RSTSLTInterface.SET_TIMEZONE_PAGE);
		addOption("DAYLIGHT SAVINGS", 2, false).setLink(RSTSLTInterface.SET_DAYLIGHT_SAVINGS_PAGE);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		TimeZone tz = SetTimeFieldPage.zone();
		Date now = new Date(InformationDaemon.getCurrentTime() * 1000L);
		SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat t = new SimpleDateFormat("HH:mm");
		d.setTimeZone(tz);
		t.setTimeZone(tz);
		date.setData(d.format(now));
		time.setData(t.format(now));
		zone.setData(tz.getID().toUpperCase());
	}
}
