package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Radar speed trailer speeds: the lowest speed shown, and the excessive and extreme speed pages.
 */
public class SpeedSettingsPage extends CharCellPage {

	private static final String LOG_ID = "RST SpeedSettingsPage";

	// Used when the handler has no value yet (0), as on RSTConfigPageNew
	static final int NORMAL_MIN_DEFAULT = 35;
	static final int NORMAL_MAX_DEFAULT = 45;
	static final int EXCESSIVE_DEFAULT = 55;
	static final float REFRESH_DEFAULT = 2.0f;
	static final float FLASH_DEFAULT = 0.1f;

	private DisplayItem minimum;
	private int min;

	public SpeedSettingsPage(RSTHandler handler) {
		this.handler = handler;
		addOption("SPEED SETTINGS", 1, true);
		minimum = addOption("MIN SPEED", 2, false).setEditable(true).setConfirmEdit(false);
		addOption("EXCESSIVE SPEED", 2, false).setLink(RSTSLTInterface.EXCESSIVE_SPEED_PAGE);
		addOption("EXTREME SPEED", 2, false).setLink(RSTSLTInterface.EXTREME_SPEED_PAGE);
		reset();
	}

	/**
	 * Fills settings the handler has not read yet with the defaults, then saves all radar speed
	 * settings (sequences and schedules) through the handler. Returns false if that fails.
	 */
	static boolean apply(RSTHandler h) {
		try {
			RSTSLTInterface.inProgress("SAVING...");
			if (h.getNormalSpeedMinimum() == 0 || h.getNormalSpeedMaximum() == 0)
				h.setNormalSpeeds(h.getNormalSpeedMinimum() == 0 ? NORMAL_MIN_DEFAULT : h.getNormalSpeedMinimum(),
						h.getNormalSpeedMaximum() == 0 ? NORMAL_MAX_DEFAULT : h.getNormalSpeedMaximum());
			if (h.getExcessiveSpeed() == 0)
				h.setExcessiveSpeed(EXCESSIVE_DEFAULT);
			if (h.getRefreshRate() == 0)
				h.setRefreshRate(REFRESH_DEFAULT);
			if (h.getFlashRate() == 0)
				h.setFlashRate(FLASH_DEFAULT);
			h.implementFieldValues();
			return true;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to save the radar settings", e);
			return false;
		}
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		int max = handler.getNormalSpeedMaximum() == 0 ? NORMAL_MAX_DEFAULT : handler.getNormalSpeedMaximum();
		if (direction == RSTSLTInterface.UP && min < max - 1)
			min++;
		else if (direction == RSTSLTInterface.DOWN && min > 1)
			min--;
		minimum.setData(min);
		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != minimum)
			return id;
		int max = handler.getNormalSpeedMaximum() == 0 ? NORMAL_MAX_DEFAULT : handler.getNormalSpeedMaximum();
		handler.setNormalSpeeds(min, max);
		if (!apply(handler)) {
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse("MIN SPEED " + min);
		return id;
	}

	@Override
	public void reset() {
		min = handler.getNormalSpeedMinimum() == 0 ? NORMAL_MIN_DEFAULT : handler.getNormalSpeedMinimum();
		minimum.setData(min);
	}
}
