package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.util.FileUtils;

import java.io.File;

/**
 * Sets a static IPv4 address, gateway and netmask. Each is edited digit by digit in the form
 * 000.000.000.000; save writes the network configuration ("Configure Network").
 */
public class SetIPPage extends CharCellPage {

	private static final String LOG_ID = "RST SetIPPage";
	static final File NETWORK_CONF = new File("/etc/network.conf");

	private DisplayItem address;
	private DisplayItem gateway;
	private DisplayItem netmask;
	private DisplayItem save;

	public SetIPPage() {
		addOption("SET STATIC IP", 1, true);
		address = addOption("IP", 1, false).setEditableMultiStage(true, 15).setConfirmEdit(false);
		gateway = addOption("GW", 1, false).setEditableMultiStage(true, 15).setConfirmEdit(false);
		netmask = addOption("NM", 1, false).setEditableMultiStage(true, 15).setConfirmEdit(false);
		save = addOption("SAVE", 2, false).addConfirmAction("USE STATIC IP");
		reset();
	}

	/** A value of /etc/network.conf (NAME=value), or null. */
	static String networkSetting(String name) {
		try {
			for (String line : FileUtils.slurpAsLines(NETWORK_CONF)) {
				line = line.trim();
				if (line.startsWith(name + "="))
					return line.substring(name.length() + 1).trim();
			}
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "No network configuration: " + e);
		}
		return null;
	}

	/** "192.168.10.2" as "192.168.010.002"; anything else as zeros. */
	static String padded(String ip) {
		String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
		if (parts.length != 4)
			return "000.000.000.000";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			int v;
			try {
				v = Math.min(255, Math.max(0, Integer.parseInt(parts[i])));
			} catch (NumberFormatException e) {
				v = 0;
			}
			if (i > 0)
				b.append('.');
			b.append(String.format("%03d", v));
		}
		return b.toString();
	}

	/** "192.168.010.002" as "192.168.10.2"; null if a part is above 255. */
	static String plain(String padded) {
		String[] parts = padded.split("\\.");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			int v = Integer.parseInt(parts[i]);
			if (v > 255)
				return null;
			if (i > 0)
				b.append('.');
			b.append(v);
		}
		return b.toString();
	}

	@Override
	public int edit(DisplayItem edit, int direction) {
		int i = edit.getMultiEditIndex();
		char[] c = edit.getStringData().toCharArray();
		if (i >= 0 && i < c.length && c[i] != '.') {
			int d = c[i] - '0';
			if (direction == RSTSLTInterface.UP)
				d = (d + 1) % 10;
			else if (direction == RSTSLTInterface.DOWN)
				d = (d + 9) % 10;
			c[i] = (char) ('0' + d);
			edit.setData(new String(c));
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int keyboardChar(DisplayItem edit, char ch) {
		int i = edit.getMultiEditIndex();
		char[] c = edit.getStringData().toCharArray();
		if (Character.isDigit(ch) && i >= 0 && i < c.length && c[i] != '.') {
			c[i] = ch;
			edit.setData(new String(c));
		}
		return getCurrentEditIndex(edit);
	}

	@Override
	public int action(DisplayItem action) {
		if (action != save) {
			action.setMultiEditIndex(0);
			return id;
		}
		String ip = plain(address.getStringData());
		String gw = plain(gateway.getStringData());
		String nm = plain(netmask.getStringData());
		if (ip == null || gw == null || nm == null) {
			setActionResponse("INVALID ADDRESS");
			return -1;
		}
		String result = InformationDaemon.command("Configure Network", "static\t" + ip + "\t" + gw + "\t" + nm);
		if (!"success".equals(result)) {
			Log.error(LOG_ID, "Configure Network failed: " + result);
			setActionResponse("NOT SAVED");
			return -1;
		}
		setActionResponse("STATIC IP SAVED");
		return RSTSLTInterface.IP_ADDRESS_PAGE;
	}

	@Override
	public void reset() {
		address.setData(padded(networkSetting("IPV4_ADDRESS"))).setMultiEditIndex(0);
		gateway.setData(padded(networkSetting("IPV4_GATEWAY"))).setMultiEditIndex(0);
		netmask.setData(padded(networkSetting("IPV4_NETMASK"))).setMultiEditIndex(0);
	}
}
