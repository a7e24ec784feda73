package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.ArrayList;

public class SolarNetUpgrader extends Thread
{
	private static final String LOG_ID = "UPGRADER";

	@Override
	public void run()
	{
		// Loops until the process ends; errors in one pass are logged and the next pass runs a
		// minute later.
		while(true)
		{
			try
			{
				Utilities.sleep(1000 * 60); // sleep time in milliseconds
				
				// The SolarNetUpgrader verifies units are updated to the latest version of software in their organization
				// If a conditional text file is present, then it skips updating as a safety measure

				// The SolarNetUpgrader must skip updates if a conditional text file is present.
				File conditionalFile = new File("/home/appuser/conditional_text_file.txt");
				
				// Copy out the list to prevent a concurrent modification from new orgs
				// TODO: Make this a loop over the upgraders instead
				ArrayList<Organization> upgraders = new ArrayList<>(SolarNetServer.organizations.values());
				for(Organization org : upgraders)
				{
					// The file is checked per organization, so creating it mid-pass stops the rest
					// of that pass.
					if (!conditionalFile.exists())
					org.checkUnitVersions();
				}
			}
			catch(Exception ex)
			{
				Log.warn(LOG_ID, ex );
			}
		}
	}
}
