package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Chooses whether the unit may detect itself as a radar speed trailer from its panel size ("RST Autodetect Off").
 */
public class SetUnitConfigPage extends CharCellPage {

	private static final String LOG_ID = "SetUnitConfigPage";
	private static final String CONFIG = "RST Autodetect Off";

	private DisplayItem current;
	private DisplayItem autodetect;
	private DisplayItem messageBoard;

	public SetUnitConfigPage() {
		addOption("UNIT CONFIGURATION", 1, true);
		current = addOption("CURRENT", 2, true);
		autodetect = addOption("RST AUTODETECT ON", 2, false).addAction();
		messageBoard = addOption("MESSAGE BOARD ONLY", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		String value = null;
		try {
			if (action == autodetect)
				value = "false";
			if (action == messageBoard)
				value = "true";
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
