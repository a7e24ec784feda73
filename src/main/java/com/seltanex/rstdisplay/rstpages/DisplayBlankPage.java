package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTHandler;

/**
 * Blanks the sign (the blank sequence becomes the default) or shows the schedule again.
 */
public class DisplayBlankPage extends CharCellPage {

	private DisplayItem blank;
	private DisplayItem unblank;

	public DisplayBlankPage(RSTHandler handler) {
		this.handler = handler;
		addOption("BLANK DISPLAY", 1, true);
		blank = addOption("BLANK", 2, false).addAction();
		unblank = addOption("UNBLANK", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == blank) {
			if (!handler.blankDisplay()) {
				setActionResponse("BLANK FAILED");
				return -1;
			}
			setActionResponse("DISPLAY BLANKED");
		} else if (action == unblank) {
			if (!handler.unblankDisplay()) {
				setActionResponse("UNBLANK FAILED");
				return -1;
			}
			setActionResponse("DISPLAY UNBLANKED");
		}
		return id;
	}
}
