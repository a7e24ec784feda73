package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Sign panel settings menu: module type, panel bit rate and failsafe behaviour.
 */
public class SignPanelPage extends CharCellPage {

	public SignPanelPage() {
		addOption("SIGN PANEL", 1, true);
		addOption("PANEL TYPE", 2, false).setLink(RSTSLTInterface.SELECT_PANEL_TYPE_PAGE);
		addOption("PANEL BAUDRATE", 2, false).setLink(RSTSLTInterface.SELECT_PANEL_BAUDRATE_PAGE);
		addOption("PANEL FAILSAFE", 2, false).setLink(RSTSLTInterface.SIGN_PANEL_FAILSAFE_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
