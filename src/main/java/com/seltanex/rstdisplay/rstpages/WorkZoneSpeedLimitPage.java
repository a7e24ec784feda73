package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * The posted (work zone) speed limit of a radar speed trailer: speeds up to it are shown
 * normally, speeds above it as excessive.
 */
public class WorkZoneSpeedLimitPage extends CharCellPage {

	private DisplayItem limit;
	private int speed;

	public WorkZoneSpeedLimitPage() {
		addOption("WORK ZONE SPEED LIMIT", 1, true);
		limit = addOption("LIMIT", 2, false).setEditable(true).setConfirmEdit(false);
		reset();
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		int min = handler.getNormalSpeedMinimum() == 0 ? SpeedSettingsPage.NORMAL_MIN_DEFAULT : handler.getNormalSpeedMinimum();
		if (direction == RSTSLTInterface.UP && speed < 150)
			speed++;
		else if (direction == RSTSLTInterface.DOWN && speed > min + 1)
			speed--;
		limit.setData(speed);
		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != limit)
			return id;
		int min = handler.getNormalSpeedMinimum() == 0 ? SpeedSettingsPage.NORMAL_MIN_DEFAULT : handler.getNormalSpeedMinimum();
		handler.setNormalSpeeds(min, speed);
		if (handler.getExcessiveSpeed() != 0 && handler.getExcessiveSpeed() <= speed)
			handler.setExcessiveSpeed(speed + 1);
		if (!SpeedSettingsPage.apply(handler)) {
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse("LIMIT " + speed);
		return id;
	}

	@Override
	public void reset() {
		if (handler == null)
			handler = rstHandler();
		speed = handler.getNormalSpeedMaximum() == 0 ? SpeedSettingsPage.NORMAL_MAX_DEFAULT : handler.getNormalSpeedMaximum();
		limit.setData(speed);
	}
}
