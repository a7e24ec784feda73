package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Turns automatic logout of the keypad interface on or off.
 */
public class AutomaticLogoutPage extends CharCellPage {

	private DisplayItem current;
	private DisplayItem enable;
	private DisplayItem disable;

	public AutomaticLogoutPage(RSTSLTInterface iface) {
		ui = iface;
		addOption("AUTOMATIC LOGOUT", 1, true);
		current = addOption("CURRENT", 2, true);
		enable = addOption("ENABLE", 2, false).addAction();
		disable = addOption("DISABLE", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == enable || action == disable) {
			ui.autoLogout = action == enable;
			setActionResponse(ui.autoLogout ? "LOGOUT ENABLED" : "LOGOUT DISABLED");
			reset();
		}
		return id;
	}

	@Override
	public void reset() {
		current.setData(ui.autoLogout ? "ON" : "OFF");
	}
}
