package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

/**
 * Enables the speed limit display (normal speed limit) or disables it (blank).
 */
public class SLTEnableDisablePage extends CharCellPage {

	private DisplayItem enable;
	private DisplayItem disable;

	public SLTEnableDisablePage() {
		addOption("ENABLE/DISABLE", 1, true);
		enable = addOption("ENABLE", 2, false).addAction();
		disable = addOption("DISABLE", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		RSTHandler h = rstHandler();
		if (action == enable) {
			h.defineSLTDisplayMessage(RSTHandler.SLT_NORMAL);
			h.normalSLT();
			setActionResponse("SLT ENABLED");
		} else if (action == disable) {
			h.blankSLT();
			setActionResponse("SLT DISABLED");
		}
		return id;
	}
}
