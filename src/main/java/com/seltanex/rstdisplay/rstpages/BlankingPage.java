package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

/**
 * Adaptive blanking (power saving) level: automatic from the batteries, a fixed level, or off.
 */
public class BlankingPage extends CharCellPage {

	private static final String LOG_ID = "RST BlankingPage";
	private static final String CONFIG = "Power Saving Mode";

	/** Label and "Power Saving Mode" value of each choice. */
	private static final String[][] LEVELS = {
		{ "AUTOMATIC", "true" }, { "LOW", "on" }, { "MEDIUM", "very on" }, { "HIGH", "max" }, { "OFF", "false" },
	};

	private DisplayItem current;

	public BlankingPage(RSTHandler handler) {
		this.handler = handler;
		addOption("ADAPTIVE BLANKING", 1, true);
		current = addOption("CURRENT", 2, true);
		for (String[] l : LEVELS)
			addOption(l[0], 2, false).addAction().setUserTextData(l[1]);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		try {
			InformationDaemon.setConfiguration(CONFIG, action.getUserTextData());
			setActionResponse("BLANKING " + action.getText());
			reset();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set adaptive blanking", e);
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		String v = InformationDaemon.getConfiguration(CONFIG);
		String label = v == null ? "" : v.toUpperCase();
		for (String[] l : LEVELS)
			if (l[1].equals(v))
				label = l[0];
		current.setData(label);
	}
}
