/*
 * Lets the user set a manual sign intensity as a percentage from 0 to 100. edit steps the shown
 * value, and action stores it scaled to 0..255 as the "Display Intensity Override" configuration.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

public class PhotoCellIntensityOverridePage extends CharCellPage {

	int photocellIntensity = 0;
	DisplayItem photocellIntensityValue;

	private static final String LOG_ID = "PhotocellIntensityPage";

	public PhotoCellIntensityOverridePage(){
		super();

		addOption("PHOTOCELL OVERRIDE", 1, true);
		addOption("MANUAL SIGN PANEL INTENSITY LEVEL", 2, true);
		photocellIntensityValue = addOption("VALUE", 2, false).setEditable(true).setData(photocellIntensity);
	}

	@Override
	public int action(DisplayItem item){

		try{
			if(item != photocellIntensityValue){
				return -1;
			}
			
			photocellIntensity = item.getIntData();
			// The percentage is scaled with integer division, so 50 gives 255*50/100 = 127 and 100
			// gives 255.
			InformationDaemon.setConfiguration("Display Intensity Override", Integer.toString((255 * photocellIntensity / 100)));

			return id;
		}catch(Error|Exception e){
			Log.error(LOG_ID, "Error overriding photocell intensity", e);
			return -1;
		}
	}

	@Override
	public int edit(DisplayItem item, int direction){

		// Stepping wraps at both ends: down from 0 gives 100, and up from 100 gives 0.
		if(direction == 1){
			photocellIntensity--;

			if(photocellIntensity < 0){
				photocellIntensity = 100;
			}
			photocellIntensityValue.setData(photocellIntensity);
		}else if(direction == 0){
			photocellIntensity++;

			if(photocellIntensity > 100){
				photocellIntensity = 0;
			}
			photocellIntensityValue.setData(photocellIntensity);
		}

		return item.getEditIndex();
	}

	@Override
	public void reset(){
		photocellIntensity = 0;
		photocellIntensityValue.setData(photocellIntensity);
	}

}
