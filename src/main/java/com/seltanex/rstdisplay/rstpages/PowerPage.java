/*
 * Gives the user one item that switches every display driver on or off, plus an EXIT item linked
 * to page 0. reset reads the first driver's state to decide whether the toggle item reads TURN OFF
 * SIGN or TURN ON SIGN.
 */
package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.info.Log;

public class PowerPage extends CharCellPage {

	/*-------------------------+
	 | allows user to toggle   |
	 | display "on" and "off". |
	 +-------------------------*/

	private static final String LOG_ID = "RST SignPowerPage";
	boolean displayOn = true; //the display starts "on"
	DisplayItem title;
	DisplayItem optionOff;
	DisplayItem optionExit;

	public PowerPage(){
		super();

		title = addOption("DISPLAY POWER", 1, true);
		optionOff = addOption("", 2, false).addAction();
		optionExit = addOption("EXIT", 2, false).setLink(0);
		reset();
	}

	@Override 
	public int action(DisplayItem item){
		try{
			// The direction comes from displayOn, which only reset refreshes. Both branches apply
			// the same value to all drivers and return 0.
			if(item == optionOff){
				if(displayOn){
					for(DisplayDriver d : DisplayController.dc.displayDrivers) {
						d.setSignOn(false);
					}

					System.out.println("Turn the display off");

					return 0;
				}else{
					for(DisplayDriver d : DisplayController.dc.displayDrivers) {
						d.setSignOn(true);
					}
					
					return 0;
				}
			}

			if(item == optionExit){
				return 0;
			}
		}catch(Error|Exception e){
			Log.error(LOG_ID, "Error turning the sign on or off", e);
			return -1;
		}
		return -1;
	}
	@Override
	public void reset() {
		// Index 0 is read without a length check, so displayDrivers must hold at least one driver.
		displayOn = !DisplayController.dc.displayDrivers[0].getSignOff();
		if(displayOn){
			optionOff.setText("TURN OFF SIGN");
		}else{
			optionOff.setText("TURN ON SIGN");
		}
	}



}
