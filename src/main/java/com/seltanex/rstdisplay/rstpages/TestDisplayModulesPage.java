package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Tests the display modules: start test mode (panel type and bit rate), show a test pattern on
 * every module, and leave test mode.
 */
public class TestDisplayModulesPage extends CharCellPage {

	private DisplayItem end;

	public TestDisplayModulesPage() {
		addOption("TEST DISPLAY MODULES", 1, true);
		addOption("START TEST MODE", 2, false).setLink(RSTSLTInterface.SELECT_PANEL_TYPE_PAGE);
		addOption("ALL WHITE", 2, false).addAction().setUserTextData("0");
		addOption("ALL BLACK", 2, false).addAction().setUserTextData("1");
		addOption("PATTERN 1", 2, false).addAction().setUserTextData("2");
		addOption("PATTERN 2", 2, false).addAction().setUserTextData("3");
		addOption("PATTERN 3", 2, false).addAction().setUserTextData("4");
		end = addOption("END TEST MODE", 2, false).addAction();
	}

	@Override
	public int action(DisplayItem action) {
		if (action == end) {
			if (!"success".equals(InformationDaemon.command("Set Sign Panel Test Mode", "-1"))) {
				setActionResponse("FAILED");
				return -1;
			}
			setActionResponse("TEST MODE ENDED");
			return id;
		}
		RSTSLTInterface.inProgress("TESTING...");
		if (!"success".equals(InformationDaemon.command("Test Sign Panel", action.getUserTextData()))) {
			setActionResponse("TEST FAILED");
			return -1;
		}
		setActionResponse(action.getText() + " SENT");
		return id;
	}
}
