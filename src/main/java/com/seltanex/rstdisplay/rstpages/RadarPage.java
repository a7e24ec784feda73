package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Radar speed trailer menu, with the radar's last activity.
 */
public class RadarPage extends CharCellPage {

	private DisplayItem units;
	private DisplayItem lastRun;
	private DisplayItem lastComm;

	public RadarPage(RSTSLTInterface iface) {
		ui = iface;
		addOption("RADAR", 1, true);
		addOption("RST CONFIG", 2, false).setLink(RSTSLTInterface.RST_CONFIG_PAGE_NEW);
		addOption("RST MENU", 2, false).setLink(RSTSLTInterface.RST_CONFIG_PAGE);
		addOption("DISPLAY SETTINGS", 2, false).setLink(RSTSLTInterface.RST_DISPLAY_PAGE);
		units = addOption("UNITS", 2, false).setLink(RSTSLTInterface.UNITS_PAGE);
		lastRun = addOption("LAST RUN", 2, false);
		lastComm = addOption("GUN COMM", 2, false);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		units.setData(InformationPage.reading("Radar Gun Units"));
		lastRun.setData(InformationPage.reading("Time of Last Radar Run"));
		lastComm.setData(InformationPage.reading("Time of Last Gun Comm"));
	}
}
