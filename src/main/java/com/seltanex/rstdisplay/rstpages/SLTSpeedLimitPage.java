package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Sets the speed limit shown in one speed limit trailer mode; the mode is that of the page that
 * led here (normal, inactive work zone or active work zone). Speeds move in steps of 5.
 */
public class SLTSpeedLimitPage extends CharCellPage {

	private static final String LOG_ID = "RST SLTSpeedLimitPage";
	private static final int STEP = 5;
	private static final int MIN_SPEED = 5;
	private static final int MAX_SPEED = 95;

	private DisplayItem title;
	private DisplayItem limit;
	private int mode = RSTHandler.SLT_NORMAL;
	private int speed;

	public SLTSpeedLimitPage(RSTHandler handler, int prior) {
		this.handler = handler;
		title = addOption("", 1, true);
		limit = addOption("SPEED", 2, false).setEditable(true);
		priorPage(prior);
		reset();
	}

	@Override
	public void priorPage(int which) {
		if (which == RSTSLTInterface.INACTIVE_WORKZONE_PAGE)
			mode = RSTHandler.SLT_INACTIVE;
		else if (which == RSTSLTInterface.ACTIVE_WORKZONE_PAGE)
			mode = RSTHandler.SLT_ACTIVE;
		else if (which == RSTSLTInterface.NORMAL_SPEED_PAGE)
			mode = RSTHandler.SLT_NORMAL;
	}

	private String configKey() {
		return mode == RSTHandler.SLT_INACTIVE ? "SLT Workzone Speed"
				: mode == RSTHandler.SLT_ACTIVE ? "SLT Active Workzone Speed" : "SLT Normal Speed";
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		if (direction == RSTSLTInterface.UP)
			speed = Math.min(MAX_SPEED, speed + STEP);
		else if (direction == RSTSLTInterface.DOWN)
			speed = Math.max(MIN_SPEED, speed - STEP);
		limit.setData(speed);
		return edit.getEditIndex();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != limit)
			return id;
		boolean beacons = handler.getModeBeaconsSLT(mode);
		if (mode == RSTHandler.SLT_INACTIVE)
			handler.defineWorkzoneMessageSLT(speed, beacons);
		else if (mode == RSTHandler.SLT_ACTIVE)
			handler.defineActiveWorkzoneMessageSLT(speed, beacons);
		else
			handler.defineNormalMessageSLT(speed, beacons);
		setActionResponse("SPEED LIMIT " + speed);
		return id;
	}

	@Override
	public void reset() {
		title.setText(mode == RSTHandler.SLT_INACTIVE ? "INACTIVE WZ LIMIT"
				: mode == RSTHandler.SLT_ACTIVE ? "ACTIVE WZ LIMIT" : "NORMAL SPEED LIMIT");
		try {
			speed = Integer.parseInt(InformationDaemon.getConfiguration(configKey()).trim());
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "No stored " + configKey());
			speed = MIN_SPEED;
		}
		limit.setData(speed);
	}
}
