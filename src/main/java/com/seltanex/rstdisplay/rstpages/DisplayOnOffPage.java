package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;

/**
 * Switches every sign panel on or off.
 */
public class DisplayOnOffPage extends CharCellPage {

	private static final String LOG_ID = "RST DisplayOnOffPage";

	private DisplayItem state;
	private DisplayItem on;
	private DisplayItem off;

	public DisplayOnOffPage() {
		addOption("DISPLAY ON/OFF", 1, true);
		state = addOption("DISPLAY", 2, true);
		on = addOption("TURN ON", 2, false).addAction();
		off = addOption("TURN OFF", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		try {
			if (action == on || action == off) {
				for (DisplayDriver d : DisplayController.dc.displayDrivers)
					d.setSignOn(action == on);
				setActionResponse(action == on ? "DISPLAY ON" : "DISPLAY OFF");
				reset();
			}
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Error turning the sign on or off", e);
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		try {
			state.setData(DisplayController.dc.displayDrivers[0].getSignOff() ? "OFF" : "ON");
		} catch (Error | Exception e) {
			state.setData("UNKNOWN");
		}
	}
}
