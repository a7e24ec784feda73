package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Makes the unit get its address from a DHCP server.
 */
public class ObtainIPPage extends CharCellPage {

	private static final String LOG_ID = "RST ObtainIPPage";
	private DisplayItem dhcp;

	public ObtainIPPage() {
		addOption("OBTAIN IP (DHCP)", 1, true);
		dhcp = addOption("USE DHCP", 2, false).addConfirmAction("USE DHCP");
	}

	@Override
	public int action(DisplayItem action) {
		if (action != dhcp)
			return id;
		String result = InformationDaemon.command("Configure Network", "dhcp");
		if (!"success".equals(result)) {
			Log.error(LOG_ID, "Configure Network failed: " + result);
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse("DHCP SAVED");
		return RSTSLTInterface.IP_ADDRESS_PAGE;
	}
}
