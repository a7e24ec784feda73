package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.Log;
import com.seltanex.security.AuthCredential;

/**
 * Counts the unit's user accounts and can remove them all (which also removes the passcode).
 */
public class SystemAccountsPage extends CharCellPage {

	private static final String LOG_ID = "RST SystemAccountsPage";

	private DisplayItem accounts;
	private DisplayItem admins;
	private DisplayItem removeAll;

	public SystemAccountsPage() {
		addOption("SYSTEM ACCOUNTS", 1, true);
		accounts = addOption("ACCOUNTS", 2, false);
		admins = addOption("ADMINISTRATORS", 2, false);
		removeAll = addOption("REMOVE ALL", 2, false).addConfirmAction("REMOVE ALL ACCOUNTS");
		reset();
	}

	@Override
	public int action(DisplayItem action) {
		if (action != removeAll)
			return id;
		try {
			AuthCredential.clearAllPasswords();
			setActionResponse("ACCOUNTS REMOVED");
			reset();
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to remove the accounts", e);
			return -1;
		}
		return id;
	}

	@Override
	public void reset() {
		try {
			AuthCredential.Pass[] all = AuthCredential.getAccounts();
			int a = 0;
			for (AuthCredential.Pass p : all)
				if (p.permissionLevel == 3)
					a++;
			accounts.setData(all.length);
			admins.setData(a);
		} catch (Error | Exception e) {
			Log.error(LOG_ID, "Unable to list the accounts", e);
			accounts.setData("N/A");
			admins.setData("N/A");
		}
	}
}
