/*
 * An on/off page for one beacon mode. setMode maps a mode number to a title, a configuration key
 * and an SLT mode. Each action writes "on" or "off" under that key and then calls
 * defineSLTDisplayMessage with the SLT mode. priorPage stores a new mode, which reset then applies
 * and shows in the title row.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.rstdisplay.RSTHandler;

public class SLTBeaconsPage extends CharCellPage
	{
	private static final String LOG_ID = "BeaconsPage";
	
	
	private DisplayItem titleItem;
	private DisplayItem beaconsOn, beaconsOff;
	
	private int currentMode;
	private String title;
	private String configKey;
	private int sltMode;

	public SLTBeaconsPage(RSTHandler handler, int mode) {
		
		this.handler = handler;
		
		// This must run before the title row is added, because that row reads title. For example,
		// mode 46 gives "INACTIVE BEACONS".
		this.setMode(mode);
		
		
		titleItem = addOption(title, 1, true);
		beaconsOn = addOption("ON", 2, false).addAction();
		beaconsOff = addOption("OFF", 2, false).addAction();
		}


	@Override
	public int action(DisplayItem action)
		{
		try
			{
			if(action == beaconsOn)
				{
				Log.info(LOG_ID, "SLT " + title + " Activated");
				InformationDaemon.setConfiguration(configKey, "on");
				handler.defineSLTDisplayMessage(sltMode);
				}
			
			if(action == beaconsOff)
				{
				Log.info(LOG_ID, "SLT " + title + " Deactivated");
				InformationDaemon.setConfiguration(configKey, "off");
				handler.defineSLTDisplayMessage(sltMode);
				}
			}
		
		catch(Error | Exception e)
			{
			Log.error(LOG_ID, "Failed to enable/disable beacons");
			return -1;
			}
		return id;
		}
	
	public void setMode(int which){
		
		currentMode = which;
		// Only 41, 46 and 47 are recognised, and any other value leaves title, configKey and
		// sltMode as they were.
		if (currentMode == 41){
			title = "NORMAL MODE BEACONS";
			configKey = "SLT Flash Normal";
			sltMode = 1;
			}
		
		if (currentMode == 46){
			title = "INACTIVE BEACONS";
			configKey = "SLT Flash Inactive";
			sltMode = 3;
			}
		
		if (currentMode == 47){
			title = "ACTIVE BEACONS";
			configKey = "SLT Flash Active";
			sltMode = 2;
			}
		}
	
	@Override
	public void reset()
		{
		this.setMode(currentMode);
		titleItem.setText(title);
		}
	
	@Override
	public void priorPage(int which){
		currentMode = which;
		}
	
	
	}
