package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Settings menu.
 */
public class SettingsPage extends CharCellPage {

	public SettingsPage() {
		addOption("SETTINGS", 1, true);
		addOption("DATE AND TIME", 2, false).setLink(RSTSLTInterface.SET_TIME_PAGE);
		addOption("PHOTOCELL LIMITS", 2, false).setLink(RSTSLTInterface.PHOTOCELL_LIMITS_PAGE);
		addOption("PHOTOCELL OVERRIDE", 2, false).setLink(RSTSLTInterface.PHOTOCELL_OVERRIDE_PAGE);
		addOption("BLANKING AND PFD", 2, false).setLink(RSTSLTInterface.BLANKING_AND_PFD_PAGE);
		addOption("RADAR AND SENSORS", 2, false).setLink(RSTSLTInterface.RADAR_AND_SENSOR_PAGE);
		addOption("IP ADDRESS", 2, false).setLink(RSTSLTInterface.IP_ADDRESS_PAGE);
		addOption("SERIAL MODEM", 2, false).setLink(RSTSLTInterface.SERIAL_MODEM_PAGE);
		addOption("SIGN PANEL", 2, false).setLink(RSTSLTInterface.SIGN_PANEL_PAGE);
		addOption("NTCIP/UTMC", 2, false).setLink(RSTSLTInterface.NTCIP_UTMC_PAGE);
		addOption("UNIT CONFIGURATION", 2, false).setLink(RSTSLTInterface.SET_UNIT_CONFIG_PAGE);
		addOption("SET PASSCODE", 2, false).setLink(RSTSLTInterface.SET_PASSCODE_PAGE);
		addOption("SYSTEM ACCOUNTS", 2, false).setLink(RSTSLTInterface.SYSTEM_ACCOUNTS_PAGE);
		addOption("AUTOMATIC LOGOUT", 2, false).setLink(RSTSLTInterface.AUTOMATIC_LOGOUT_PAGE);
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}
}
