package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Settings menu for adaptive blanking, scrolling and pixel failure detection (PFD).
 */
public class BlankingAndPFDPage extends CharCellPage {

	public BlankingAndPFDPage() {
		addOption("BLANKING AND PFD", 1, true);
		addOption("ADAPTIVE BLANKING", 2, false).setLink(RSTSLTInterface.BLANKING_PAGE);
		addOption("SCROLLING", 2, false).setLink(RSTSLTInterface.SCROLLING_PAGE);
		addOption("DYNAMIC PFD", 2, false).setLink(RSTSLTInterface.DYNAMIC_PFD_PAGE);
		addOption("PFD FILTERING", 2, false).setLink(RSTSLTInterface.PFD_FILTERING_PAGE);
		addOption("PANEL FAILSAFE", 2, false).setLink(RSTSLTInterface.SIGN_PANEL_FAILSAFE_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
