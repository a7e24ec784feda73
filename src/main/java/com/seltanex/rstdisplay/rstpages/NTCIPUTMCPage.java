package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Enables or disables control of the sign through the NTCIP/UTMC interface ("NTCIP Interface Control").
 */
public class NTCIPUTMCPage extends CharCellPage {

	private static final String LOG_ID = "NTCIPUTMCPage";
	private static final String CONFIG = "NTCIP Interface Control";

	private DisplayItem current;
	private DisplayItem enable;
	private DisplayItem disable;

	public NTCIPUTMCPage() {
		addOption("NTCIP/UTMC", 1, true);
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
				value = "enabled";
			if (action == disable)
				value = "disabled";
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
