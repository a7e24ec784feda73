package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.security.AuthCredential;

/**
 * First page, shown at start, after a reset and while the screen sleeps. Select goes to the
 * passcode page when the unit has a passcode, otherwise to the main menu.
 */
public class SplashPage extends CharCellPage {

	private static final String LOG_ID = "RST SplashPage";

	public SplashPage(RSTSLTInterface iface) {
		ui = iface;
		// The cursor is on option 1 after a reset, so that is the line select acts on.
		addOption(SolartechVsAgile.solartech ? "SOLARTECH" : "AGILE DISPLAYS", 1, true);
		addOption("PRESS SELECT", 1, false);
	}

	@Override
	public int select(DisplayItem item) {
		try {
			if (AuthCredential.requireLogin())
				return RSTSLTInterface.PASSCODE_PAGE;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to tell whether a passcode is set, asking for it", e);
			return RSTSLTInterface.PASSCODE_PAGE;
		}
		return RSTSLTInterface.MAIN_MENU;
	}

	@Override
	public int action(DisplayItem action) {
		return select(action);
	}
}
