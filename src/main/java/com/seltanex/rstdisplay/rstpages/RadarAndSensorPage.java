package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Radar gun and sensor settings: speed units, the tuning fork test mode and the compass.
 */
public class RadarAndSensorPage extends CharCellPage {

	private static final String LOG_ID = "RST RadarAndSensorPage";

	private DisplayItem tuningFork;

	public RadarAndSensorPage() {
		addOption("RADAR AND SENSORS", 1, true);
		addOption("SPEED UNITS", 2, false).setLink(RSTSLTInterface.UNITS_PAGE);
		tuningFork = addOption("TUNING FORK TEST", 2, false).addAction();
		addOption("COMPASS", 2, false).setLink(RSTSLTInterface.COMPASS_PAGE);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == tuningFork) {
			try {
				boolean on = !"true".equals(InformationDaemon.getConfiguration("Tuning Fork Test Mode"));
				InformationDaemon.setConfiguration("Tuning Fork Test Mode", on ? "true" : "false");
				setActionResponse(on ? "TUNING FORK ON" : "TUNING FORK OFF");
				reset();
			} catch (Error | Exception e) {
				Log.error(LOG_ID, "Unable to change the tuning fork test mode", e);
				return -1;
			}
		}
		return id;
	}

	@Override
	public void reset() {
		tuningFork.setData("true".equals(InformationDaemon.getConfiguration("Tuning Fork Test Mode")) ? "ON" : "OFF");
	}
}
