package com.seltanex.rstdisplay.rstpages;

import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Shows the pixel test pattern on the whole sign (as the override message) until stopped.
 */
public class TestEntirePanelPage extends CharCellPage {

	private DisplayItem start;
	private DisplayItem stop;

	public TestEntirePanelPage(RSTSLTInterface iface) {
		ui = iface;
		addOption("TEST ENTIRE PANEL", 1, true);
		start = addOption("START TEST", 2, false).addAction();
		stop = addOption("STOP TEST", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == start) {
			Sequence pattern = PixelTestPattern.get(RSTSLTInterface.boardWidth, RSTSLTInterface.boardHeight);
			if (!ui.getRSTHandler().saveMessage(pattern) || !ui.getRSTHandler().chooseOverrideMessage(pattern.getTitle())) {
				setActionResponse("TEST FAILED");
				return -1;
			}
			setActionResponse("TEST PATTERN ON");
		} else if (action == stop) {
			if (!ui.getRSTHandler().clearOverride()) {
				setActionResponse("STOP FAILED");
				return -1;
			}
			setActionResponse("TEST STOPPED");
		}
		return id;
	}
}
