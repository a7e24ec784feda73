package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

/**
 * Sets the minute of the unit's clock.
 */
public class SetMinutePage extends SetTimeFieldPage {

	public SetMinutePage() {
		super("SET MINUTE", "MINUTE", Calendar.MINUTE);
	}
}
