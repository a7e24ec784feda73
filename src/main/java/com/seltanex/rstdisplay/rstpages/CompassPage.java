package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * The compass heading of the display module, and the install calibration.
 */
public class CompassPage extends CharCellPage {

	private DisplayItem heading;
	private DisplayItem fold;

	public CompassPage() {
		addOption("COMPASS", 1, true);
		heading = addOption("HEADING", 2, false);
		fold = addOption("FOLD", 2, false);
		addOption("INSTALL CALIBRATION", 2, false).setLink(RSTSLTInterface.DISPLAY_MODULE_COMPASS_PAGE);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		heading.setData(InformationPage.reading("Compass Reading"));
		fold.setData(InformationPage.reading("Compass Fold"));
	}
}
