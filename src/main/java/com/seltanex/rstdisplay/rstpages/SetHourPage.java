package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

/**
 * Sets the hour of the unit's clock.
 */
public class SetHourPage extends SetTimeFieldPage {

	public SetHourPage() {
		super("SET HOUR", "HOUR", Calendar.HOUR_OF_DAY);
	}
}
