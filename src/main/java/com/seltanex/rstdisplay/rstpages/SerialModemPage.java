package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Chooses the serial modem configuration among the multiplexer's configuration files.
 */
public class SerialModemPage extends CharCellPage {

	private static final String LOG_ID = "RST SerialModemPage";
	static final File CONFIGS = new File("/usr/py/multiplexer/configs");

	public SerialModemPage() {
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		try {
			InformationDaemon.setSerialModemConfig(FileUtils.slurp(new File(CONFIGS, action.getUserTextData())));
			setActionResponse("MODEM SET");
			reset();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to set the serial modem configuration", e);
			setActionResponse("MODEM NOT SET");
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		while (options.size() > 0)
			removeOption(options.get(0));
		addOption("SERIAL MODEM", 1, true);
		String current = null;
		try {
			current = InformationDaemon.getSerialModemConfig();
		} catch (Error | Exception e) {
			Log.info(LOG_ID, "No current serial modem configuration: " + e);
		}
		String[] names = CONFIGS.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				DisplayItem item = addOption(name.toUpperCase(), 2, false).addAction().setUserTextData(name);
				try {
					if (current != null && current.equals(FileUtils.slurp(new File(CONFIGS, name))))
						item.setText("*" + name.toUpperCase());
				} catch (Error | Exception e) {
					Log.info(LOG_ID, "Unreadable modem configuration " + name);
				}
			}
		}
		addOption("DIGI RADIO MODEM", 2, false).setLink(RSTSLTInterface.DIGI_MODEM_PAGE);
	}
}
