package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Display menu: blank the sign or switch it on and off.
 */
public class DisplayPage extends CharCellPage {

	public DisplayPage() {
		addOption("DISPLAY", 1, true);
		addOption("BLANK DISPLAY", 2, false).setLink(RSTSLTInterface.DISPLAY_BLANK);
		addOption("DISPLAY ON/OFF", 2, false).setLink(RSTSLTInterface.DISPLAY_ONOFF);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
