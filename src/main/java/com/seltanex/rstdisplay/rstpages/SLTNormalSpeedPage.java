package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Speed limit trailer normal (no work zone) mode: its speed limit and its beacons. The speed limit and beacons pages are told this page's id, which selects the mode they change.
 */
public class SLTNormalSpeedPage extends CharCellPage {

	public SLTNormalSpeedPage() {
		addOption("NORMAL MODE", 1, true);
		addOption("SPEED LIMIT", 2, false).setLink(RSTSLTInterface.SLT_SPEED_LIMIT_PAGE);
		addOption("BEACONS", 2, false).setLink(RSTSLTInterface.SLT_BEACONS_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
