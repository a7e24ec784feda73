package com.seltanex.protocols.solarnetcontrol;

/**
 * A user account as the client sees it: identity, permission flags, the units it is restricted
 * to (empty for no restriction) and its terms-of-service dates. Carried inside MsgResponse and
 * MsgUserList rather than sent on its own.
 */
public class MsgUserAccount implements Comparable<MsgUserAccount> {

	public static final MsgUserAccount[] NULL_ARRAY = new MsgUserAccount[0];

	public String id;
	public String username;
	public String password;
	public String fullName;
	public String email;
	public boolean enabled;
	public boolean deleted;
	public boolean canCreateAccounts;
	public boolean canCreateMessages;
	public boolean canScheduleMessages;
	public boolean canConfigureUnit;
	public boolean canCreateOrganizations;
	public boolean isSuperUser;
	public boolean ntcipAvailable;
	public boolean canChangeArrowboardPatterns;
	public String[] unitRestrictionList;
	public long agreedToTermsOfServiceDate = -1;
	public long agreedToSmartZoneTermsOfServiceDate = -1;
	public int notificationWindowMillis;
	public boolean smartzoneUser = false;
	public long becameSmartzoneUser = 0L;
	public long disabledSmartzoneUser = 0L;

	/**
	 * Client-side cache of the table cell that shows this account's unit restriction; never sent.
	 */
	public transient Object tableCell;

	@Override
	public String toString() {
		return username;
	}

	/** Accounts sort by username, ignoring case (the accounts page lists them so). */
	@Override
	public int compareTo(MsgUserAccount o) {
		String a = username == null ? "" : username;
		String b = o.username == null ? "" : o.username;
		return a.compareToIgnoreCase(b);
	}
}
