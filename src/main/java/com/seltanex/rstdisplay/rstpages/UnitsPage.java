package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

/**
 * Speed units of the radar gun and the speed display: MPH or KPH.
 */
public class UnitsPage extends CharCellPage {

	private static final String LOG_ID = "RST UnitsPage";

	private DisplayItem current;
	private DisplayItem mph;
	private DisplayItem kph;

	public UnitsPage() {
		addOption("UNITS", 1, true);
		current = addOption("CURRENT", 2, true);
		mph = addOption("MPH", 2, false).addAction();
		kph = addOption("KPH", 2, false).addAction();
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != mph && action != kph)
			return id;
		try {
			InformationDaemon.setRadarGunUnits(action.getText());
			setActionResponse("UNITS " + action.getText());
			reset();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the radar units", e);
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		try {
			current.setData(InformationDaemon.getRadarGunUnits());
		} catch (Error | Exception e) {
			current.setData("UNKNOWN");
		}
	}
}
