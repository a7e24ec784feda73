package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

/**
 * What the radar speed display does above the excessive speed: blank the panels, flash the
 * maximum speed, or flash alternating halves.
 */
public class ExtremeSpeedPage extends CharCellPage {

	private DisplayItem current;
	private DisplayItem blank;
	private DisplayItem flashMax;
	private DisplayItem alternate;

	public ExtremeSpeedPage() {
		addOption("EXTREME SPEED", 1, true);
		current = addOption("MODE", 2, true);
		blank = addOption("BLANK PANELS", 2, false).addAction();
		flashMax = addOption("FLASH MAX SPEED", 2, false).addAction();
		alternate = addOption("ALTERNATE FLASH", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == blank)
			handler.setMode(RSTHandler.BLANK_MODE);
		else if (action == flashMax)
			handler.setMode(RSTHandler.FLASH_MAX_MODE);
		else if (action == alternate)
			handler.setMode(RSTHandler.ALTERNATE_FLASH_MODE);
		else
			return id;
		if (!SpeedSettingsPage.apply(handler)) {
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse(action.getText());
		reset();
		return id;
	}

	@Override
	public void reset() {
		if (handler == null)
			handler = rstHandler();
		int mode = handler.getMode();
		current.setData(mode == RSTHandler.ALTERNATE_FLASH_MODE ? "ALTERNATE FLASH"
				: mode == RSTHandler.FLASH_MAX_MODE ? "FLASH MAX SPEED" : "BLANK PANELS");
	}
}
