/*
 * Lets the user view and set the photocell minimum and maximum, or hand the limits back to
 * automatic control. reset loads both limits from InformationDaemon into the fields and the two
 * number items. edit keeps the minimum at or below the maximum while it steps either one. action
 * either pushes the pair with the override flag off or sets the flag to true for AUTOMATIC.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;

public class PhotoCellLimitsPage extends CharCellPage {

	int photocellMaximum = 100;
	int photocellMinimum = 0;
	DisplayItem photocellMin;
	DisplayItem photocellMax;
	DisplayItem photocellAuto;

	private static final String LOG_ID = "PhotocellLimitsPage";

	public PhotoCellLimitsPage(){
		super();

		addOption("PHOTOCELL LIMITS", 1, true);

		photocellMin = addOption("MINIMUM", 2, false).setEditable(true).setData(photocellMinimum);
		photocellMax = addOption("MAXIMUM", 2, false).setEditable(true).setData(photocellMaximum);
		photocellAuto = addOption("AUTOMATIC", 2, false).addAction();
		// Show the unit's limits from the first opening on (reset() reads them).
		reset();
	}

	@Override
	public int action(DisplayItem item){
		
		try{
			// Confirming either number turns the override flag off and pushes the current pair.
			// Confirming AUTOMATIC only sets the flag to true and leaves the stored limits as they
			// are.
			if(item == photocellMin){
				InformationDaemon.setConfiguration("Photocell Limits Override", "false");
				InformationDaemon.setPhotocellLimits(photocellMinimum, photocellMaximum);
			}
			if (item == photocellMax) {
				InformationDaemon.setConfiguration("Photocell Limits Override", "false");
				InformationDaemon.setPhotocellLimits(photocellMinimum, photocellMaximum);
			}
			if (item == photocellAuto) {
				InformationDaemon.setConfiguration("Photocell Limits Override", "true");
			}
			
			return id;
		}catch(Error|Exception e){
			Log.error(LOG_ID, "Error setting photocell override: ", e);
			return -1;
		}
	}

	@Override
	public int edit(DisplayItem item, int direction){

		if(item == photocellMin){
			// The minimum does not wrap. Stepping below 0 pins it at 0, and stepping above the
			// maximum pins it at the maximum, so a minimum of 100 with a maximum of 100 stays 100
			// on an up step.
			if(direction == 1){
				photocellMinimum--;

				if(photocellMinimum < 0 || photocellMinimum > photocellMaximum){
					photocellMinimum = 0;
				}

			}else if(direction == 0){
				photocellMinimum++;

				if(photocellMinimum < 0 || photocellMinimum > photocellMaximum){
					photocellMinimum = photocellMaximum;
				}
			}
			item.setData(photocellMinimum);
		}

		// The maximum stays within minimum..4096 (the sign's range, InformationDaemon.setPhotocellLimits):
		// stepping down past the minimum or 0 wraps to 4096, and stepping up past 4096 falls back
		// to the minimum.
		if(item == photocellMax){
			if(direction == 1){
				photocellMaximum--;

				if(photocellMaximum < photocellMinimum || photocellMaximum < 0){
					photocellMaximum = 0x1000;
				}

			}else if(direction == 0){
				photocellMaximum++;

				if(photocellMaximum < photocellMinimum || photocellMaximum > 0x1000){
					photocellMaximum = photocellMinimum;
				}
			}
			item.setData(photocellMaximum);
		}

		return item.getEditIndex();
	}

	@Override
	public void reset(){
		// If the daemon cannot be read, the limits fall back to the full 0..4096 range.
		try {
			photocellMaximum = InformationDaemon.getPhotocellMax();
			photocellMinimum = InformationDaemon.getPhotocellMin();
		} catch (Error | Exception e) {
			photocellMaximum = 0x1000;
			photocellMinimum = 0;
		}
		
		photocellMin.setData(photocellMinimum);
		photocellMax.setData(photocellMaximum);
	}
	
	/**
	 * Copies the limits from a photocell-limits packet into the page's fields. The MINIMUM and
	 * MAXIMUM items keep their old text until reset or an edit sets them again.
	 */
	private class MyInfoPacketHandler extends InfoPacketHandler {

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			photocellMinimum = p.getMin();
			photocellMaximum = p.getMax();
		}
		
	}

}
