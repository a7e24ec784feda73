package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayDriver;
import com.seltanex.info.InformationDaemon;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * First step of the module test: puts the panels in test mode for a module type, then asks
 * for the bit rate.
 */
public class SelectPanelTypePage extends CharCellPage {

	/** The module type chosen last, a DisplayDriver.TEST_MODE_ value. */
	public int selectedType = DisplayDriver.TEST_MODE_NONE;

	public SelectPanelTypePage(RSTSLTInterface iface) {
		ui = iface;
		skipSuccessPage = true;
		addOption("SELECT PANEL TYPE", 1, true);
		addOption("AUTO DETECT", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_AUTO);
		addOption("V2 (31B)", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_31b);
		addOption("V3 GEN 2", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_GEN_2_V3);
		addOption("V3 HD", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_V3HD);
		addOption("V5 GEN 2", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_GEN_2_V5);
		addOption("V6 38MM", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_V6_38);
		addOption("V6 19MM", 2, false).addAction().setUserTextData("" + DisplayDriver.TEST_MODE_V6_19);
	}

	@Override
	public int action(DisplayItem action) {
		RSTSLTInterface.inProgress("STARTING TEST...");
		if (!"success".equals(InformationDaemon.command("Set Sign Panel Test Mode", action.getUserTextData()))) {
			setActionResponseForReal("TEST MODE FAILED");
			return -1;
		}
		selectedType = Integer.parseInt(action.getUserTextData());
		return RSTSLTInterface.SELECT_PANEL_BAUDRATE_PAGE;
	}
}
