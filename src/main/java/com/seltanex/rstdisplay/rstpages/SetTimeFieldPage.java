package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Common part of the pages that set one field of the unit's clock (hour, minute, day, month,
 * year): up/down roll the field, select sets the clock with the other fields as they are now.
 */
abstract class SetTimeFieldPage extends CharCellPage {

	private static final String LOG_ID = "RST SetTimePage";

	private final int field;
	private final DisplayItem value;
	private Calendar edited;

	SetTimeFieldPage(String title, String label, int field) {
		this.field = field;
		addOption(title, 1, true);
		value = addOption(label, 2, false).setEditable(true).setConfirmEdit(false);
		reset();
	}

	/** The unit's time zone; UTC if it has none. */
	static TimeZone zone() {
		String id = null;
		try {
			id = InformationDaemon.getTimeZone();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to read the time zone", e);
		}
		return TimeZone.getTimeZone(id == null || id.isEmpty() ? "UTC" : id);
	}

	static Calendar now() {
		Calendar c = Calendar.getInstance(zone());
		// the unit's clock is in seconds
		c.setTimeInMillis(InformationDaemon.getCurrentTime() * 1000L);
		return c;
	}

	private void show() {
		int v = edited.get(field);
		if (field == Calendar.MONTH)
			v++;
		value.setData(v < 10 ? "0" + v : Integer.toString(v));
	}

	@Override
	public int edit(DisplayItem item, int direction) {
		if (direction == RSTSLTInterface.UP)
			edited.roll(field, 1);
		else if (direction == RSTSLTInterface.DOWN)
			edited.roll(field, -1);
		show();
		return item.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != value)
			return id;
		try {
			Calendar c = now();
			c.set(field, edited.get(field));
			// only the clock changes; no zone is passed, so the unit's time zone stays as it is
			InformationDaemon.setTime(c.getTimeInMillis() / 1000L, null);
			setActionResponse("TIME SET");
			return RSTSLTInterface.SET_TIME_PAGE;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the time", e);
			setActionResponse("TIME NOT SET");
			return -1;
		}
	}

	@Override
	public void reset() {
		edited = now();
		show();
	}
}
