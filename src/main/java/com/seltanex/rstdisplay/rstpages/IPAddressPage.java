package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * The unit's Ethernet address and how it gets it (static or DHCP), with pages to change it.
 */
public class IPAddressPage extends CharCellPage {

	private DisplayItem address;
	private DisplayItem mode;

	public IPAddressPage() {
		addOption("IP ADDRESS", 1, true);
		address = addOption("IP", 2, false);
		mode = addOption("MODE", 2, false);
		addOption("SET STATIC IP", 2, false).setLink(RSTSLTInterface.SET_IP_PAGE);
		addOption("OBTAIN IP (DHCP)", 2, false).setLink(RSTSLTInterface.OBTAIN_IP_PAGE);
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		return id;
	}

	@Override
	public void reset() {
		address.setData(InformationPage.reading("Ethernet IP Address"));
		String m = SetIPPage.networkSetting("IPV4_MODE");
		mode.setData(m == null ? "N/A" : m.toUpperCase());
	}
}
