/*
 * Supplies WiFi unit passwords keyed by unique ID. A password saved in the given Preferences under
 * a key built from the ID is returned as is. Otherwise, and on every recheck, the user is asked in
 * a modal input dialog and any non-null answer is saved under that key.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.PasswordFetcher;

import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WiFiPasswordProvider implements PasswordFetcher
{

	JFrame	parent;
	Preferences preferences;

	public WiFiPasswordProvider(JFrame parent, Preferences prefs)
	{
		this.parent = parent;
		this.preferences = prefs;
	}
	
	private String requestPassword(String id)
	{
		// Cancelling the dialog yields null, which is returned but never stored, so the next
		// getPassword call asks again.
		String pass = JOptionPane.showInputDialog(parent, TR.get("Please input the password for") + " " + id +":");
		if(pass != null)
			preferences.put("WiFi Unit Password for " + id, pass);
		return pass;
	}
	
	@Override
	public String getPassword(String uniqID)
	{
		String pass = preferences.get("WiFi Unit Password for " + uniqID, null);
		if(pass == null)
		{
			return requestPassword(uniqID);
		}
		return pass;
	}

	@Override
	public void passwordWorked(String password)
	{
	}

	@Override
	public String recheckPassword(String uniqueID, String oldPassword)
	{
		return requestPassword(uniqueID );
	}

	@Override
	public boolean requireUniqueID()
	{
		return true;
	}

}
