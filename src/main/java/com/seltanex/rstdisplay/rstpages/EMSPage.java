package com.seltanex.rstdisplay.rstpages;

/**
 * Battery and energy management system (EMS) readings.
 */
public class EMSPage extends CharCellPage {

	private static final String[][] READINGS = {
		{ "BATTERY", "Battery Voltage" },
		{ "HEALTH", "Battery Health" },
		{ "GOOD SHAPE", "Batteries are in Good Shape" },
		{ "RUNTIME", "Projected Runtime" },
		{ "SOLAR TODAY", "Daily Solar Generation" },
		{ "USED TODAY", "Daily Power Consumption" },
		{ "EMS DATA", "EMS Data Available" },
	};

	private DisplayItem[] items = new DisplayItem[READINGS.length];

	public EMSPage() {
		addOption("BATTERY AND EMS", 1, true);
		for (int i = 0; i < READINGS.length; i++)
			items[i] = addOption(READINGS[i][0], 2, false);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		for (int i = 0; i < READINGS.length; i++)
			items[i].setData(InformationPage.reading(READINGS[i][1]));
	}
}
