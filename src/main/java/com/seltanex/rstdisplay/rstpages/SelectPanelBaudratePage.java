package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Second step of the module test: the bit rate the panels are tested at, then on to the test
 * patterns.
 */
public class SelectPanelBaudratePage extends CharCellPage {

	private static final String LOG_ID = "RST SelectPanelBaudratePage";
	private static final int[] RATES = { 9600, 19200, 38400, 57600, 115200 };

	/** The bit rate chosen last, 0 before one is chosen. */
	public int selectedBitrate = 0;

	public SelectPanelBaudratePage(RSTSLTInterface iface) {
		ui = iface;
		skipSuccessPage = true;
		addOption("SELECT BAUDRATE", 1, true);
		for (int r : RATES)
			addOption(Integer.toString(r), 2, false).addAction().setUserTextData(Integer.toString(r));
	}

	@Override
	public int action(DisplayItem action) {
		try {
			int rate = Integer.parseInt(action.getUserTextData());
			for (DisplayDriver d : DisplayController.dc.displayDrivers)
				d.testAtBitrate(rate);
			selectedBitrate = rate;
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the test bit rate", e);
			setActionResponseForReal("BAUDRATE FAILED");
			return -1;
		}
		return RSTSLTInterface.TEST_DISPLAY_MODULES_PAGE;
	}
}
