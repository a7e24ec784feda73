package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Turns the filtering of pixel failure reports on or off ("PFD Filter").
 */
public class PFDFilteringPage extends CharCellPage {

	private static final String LOG_ID = "PFDFilteringPage";
	private static final String CONFIG = "PFD Filter";

	private DisplayItem current;
	private DisplayItem on;
	private DisplayItem off;

	public PFDFilteringPage() {
		addOption("PFD FILTERING", 1, true);
		current = addOption("CURRENT", 2, true);
		on = addOption("ON", 2, false).addAction();
		off = addOption("OFF", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		String value = null;
		try {
			if (action == on)
				value = "on";
			if (action == off)
				value = "off";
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
