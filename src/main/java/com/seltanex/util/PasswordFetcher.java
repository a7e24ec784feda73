package com.seltanex.util;

/**
 * Supplies the password for a unit that identifies itself (TCPMUX service solartech2) and learns
 * whether it was accepted.
 */
public interface PasswordFetcher
{
	/**
	 * True when the unit must send its unique ID first, so the password can be chosen by ID.
	 */
	public boolean requireUniqueID();

	/**
	 * The password for the unit, or null when the user cancelled.
	 */
	public String getPassword(String uniqueID);

	/**
	 * Called after the unit refused oldPassword; returns the password to try next.
	 */
	public String recheckPassword(String uniqueID, String oldPassword);

	/**
	 * Called once the unit accepted the password.
	 */
	public void passwordWorked(String password);
}
