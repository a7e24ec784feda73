package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Top menu. A radar speed trailer gets the radar menu and a speed limit trailer the speed limit
 * menu; a unit that is neither gets both. Home on this page opens the power page.
 */
public class MainMenuPage extends CharCellPage {

	public MainMenuPage(RSTHandler handler) {
		this.handler = handler;
		addOption("MAIN MENU", 1, true);
		boolean rst = DisplayController.isRadarSpeedTrailer();
		boolean slt = DisplayController.isSpeedLimitTrailer();
		if (rst || !slt)
			addOption("RADAR", 2, false).setLink(RSTSLTInterface.RADAR_PAGE);
		if (slt || !rst)
			addOption("SPEED LIMIT", 2, false).setLink(RSTSLTInterface.SLT_CONFIG_PAGE);
		addOption("MESSAGES", 2, false).setLink(RSTSLTInterface.MESSAGE_BOARD_PAGE);
		addOption("QUICK PICKS", 2, false).setLink(RSTSLTInterface.QUICK_PICKS_PAGE);
		addOption("DISPLAY", 2, false).setLink(RSTSLTInterface.DISPLAY_MENU);
		addOption("INFORMATION", 2, false).setLink(RSTSLTInterface.INFO_PAGE);
		addOption("SETTINGS", 2, false).setLink(RSTSLTInterface.SETTINGS_PAGE);
		addOption("TOOLS", 2, false).setLink(RSTSLTInterface.TOOLS_PAGE);
		reset();
	}

	/** Refreshes the message and quick pick lists the message pages show. */
	@Override
	public void reset() {
		handler.getSequences();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
