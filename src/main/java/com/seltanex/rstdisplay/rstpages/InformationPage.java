package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Unit readings: software, battery, temperature, runtime, network and the displayed state.
 * The values are read again each time the page is opened.
 */
public class InformationPage extends CharCellPage {

	/** Label and configuration variable of each reading. */
	private static final String[][] READINGS = {
		{ "SOFTWARE", "Software Version" },
		{ "BATTERY", "Battery Voltage" },
		{ "TEMP", "Temperature" },
		{ "RUNTIME", "Projected Runtime" },
		{ "UPTIME", "Uptime" },
		{ "IP", "Ethernet IP Address" },
		{ "UNIT ID", "SolarNet Unit ID" },
		{ "LOCATION", "Location" },
	};

	private DisplayItem[] items = new DisplayItem[READINGS.length];

	public InformationPage(RSTSLTInterface iface) {
		ui = iface;
		addOption("INFORMATION", 1, true);
		for (int i = 0; i < READINGS.length; i++)
			items[i] = addOption(READINGS[i][0], 2, false);
		addOption("EMS DATA", 2, false).setLink(RSTSLTInterface.EMS_PAGE);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		for (int i = 0; i < READINGS.length; i++)
			items[i].setData(reading(READINGS[i][1]));
	}

	/** A configuration variable for display: upper case, "N/A" when the unit has no value. */
	static String reading(String name) {
		try {
			String v = InformationDaemon.getConfiguration(name);
			if (v == null || v.trim().isEmpty())
				return "N/A";
			return v.trim().toUpperCase();
		} catch (Error | Exception e) {
			return "N/A";
		}
	}
}
