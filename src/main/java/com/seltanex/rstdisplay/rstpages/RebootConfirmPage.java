package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.Watchdog;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Asks before rebooting the controller.
 */
public class RebootConfirmPage extends CharCellPage {

	private static final String LOG_ID = "RST RebootConfirmPage";
	private DisplayItem yes;

	public RebootConfirmPage() {
		addOption("REBOOT CONTROLLER?", 1, true);
		yes = addOption("YES, REBOOT", 2, false).addAction();
		addOption("NO", 2, false).setLink(RSTSLTInterface.MAIN_MENU);
	}

	@Override
	public int action(DisplayItem action) {
		if (action != yes)
			return id;
		try {
			RSTSLTInterface.inProgress("REBOOTING...");
			Watchdog.rebootMachine();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Reboot failed", e);
			setActionResponse("REBOOT FAILED");
			return -1;
		}
		return RSTSLTInterface.SPLASH_SCREEN;
	}
}
