package com.seltanex.rstdisplay.rstpages;

import com.seltanex.rstdisplay.RSTSLTInterface;

/**
 * Beacons of a speed limit trailer mode, for the page that led here (normal, inactive or active
 * work zone); on or off rebuilds that mode's message with the setting.
 */
public class BeaconsPage extends SLTBeaconsPage {

	public BeaconsPage() {
		super(rstHandler(), RSTSLTInterface.NORMAL_SPEED_PAGE);
	}
}
