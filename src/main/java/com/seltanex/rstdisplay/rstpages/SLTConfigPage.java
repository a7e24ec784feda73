package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Speed limit trailer menu: the displayed mode and the settings of each mode.
 */
public class SLTConfigPage extends CharCellPage {

	public SLTConfigPage(RSTHandler handler) {
		this.handler = handler;
		addOption("SPEED LIMIT", 1, true);
		addOption("MODE", 2, false).setLink(RSTSLTInterface.MODE_PAGE);
		addOption("NORMAL", 2, false).setLink(RSTSLTInterface.NORMAL_SPEED_PAGE);
		addOption("INACTIVE WORK ZONE", 2, false).setLink(RSTSLTInterface.INACTIVE_WORKZONE_PAGE);
		addOption("ACTIVE WORK ZONE", 2, false).setLink(RSTSLTInterface.ACTIVE_WORKZONE_PAGE);
		addOption("ENABLE/DISABLE", 2, false).setLink(RSTSLTInterface.SLT_ENABLE_DISABLE_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
