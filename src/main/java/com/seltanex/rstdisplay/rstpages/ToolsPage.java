package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Tools menu: panel tests, provisioning, resets, reboot and the compass.
 */
public class ToolsPage extends CharCellPage {

	public ToolsPage() {
		addOption("TOOLS", 1, true);
		addOption("TEST DISPLAY MODULES", 2, false).setLink(RSTSLTInterface.TEST_DISPLAY_MODULES_PAGE);
		addOption("TEST ENTIRE PANEL", 2, false).setLink(RSTSLTInterface.TEST_ENTIRE_PANEL_PAGE);
		addOption("PROVISION UNIT", 2, false).setLink(RSTSLTInterface.PROVISION_UNIT_PAGE);
		addOption("CONTROLLER RESETS", 2, false).setLink(RSTSLTInterface.CONTROLLER_RESETS_PAGE);
		addOption("COMPASS", 2, false).setLink(RSTSLTInterface.COMPASS_PAGE);
		addOption("REBOOT", 2, false).setLink(RSTSLTInterface.REBOOT_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
