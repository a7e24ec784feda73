package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Turns scrolling text on or off ("Scrolling Enabled").
 */
public class ScrollingPage extends CharCellPage {

	private static final String LOG_ID = "ScrollingPage";
	private static final String CONFIG = "Scrolling Enabled";

	private DisplayItem current;
	private DisplayItem enable;
	private DisplayItem disable;

	public ScrollingPage() {
		addOption("SCROLLING", 1, true);
		current = addOption("CURRENT", 2, true);
		enable = addOption("ENABLE", 2, false).addAction();
		disable = addOption("DISABLE", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		String value = null;
		try {
			if (action == enable)
				value = "true";
			if (action == disable)
				value = "false";
			if (value == null)
				return id;
			InformationDaemon.setConfiguration(CONFIG, value);
			setActionResponse("SET TO " + action.getText());
			reset();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set " + CONFIG, e);
			setActionResponse("FAILED TO SET");
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		String value = InformationDaemon.getConfiguration(CONFIG);
		current.setData(value == null ? "" : value.toUpperCase());
	}
}
