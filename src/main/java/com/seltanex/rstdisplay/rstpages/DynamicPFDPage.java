package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Sets how the panel runs incremental (dynamic) pixel failure detection.
 */
public class DynamicPFDPage extends CharCellPage {

	private static final String LOG_ID = "DynamicPFDPage";
	private static final String CONFIG = "Incremental Pixel Failure Detection Mode";

	private DisplayItem current;
	private DisplayItem always;
	private DisplayItem optimal;
	private DisplayItem off;

	public DynamicPFDPage() {
		addOption("DYNAMIC PFD", 1, true);
		current = addOption("CURRENT", 2, true);
		always = addOption("ALWAYS", 2, false).addAction();
		optimal = addOption("OPTIMAL", 2, false).addAction();
		off = addOption("OFF", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		String value = null;
		try {
			if (action == always)
				value = "always";
			if (action == optimal)
				value = "optimal";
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
