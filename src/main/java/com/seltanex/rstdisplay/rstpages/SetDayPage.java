package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

/**
 * Sets the day of the unit's clock.
 */
public class SetDayPage extends SetTimeFieldPage {

	public SetDayPage() {
		super("SET DAY", "DAY", Calendar.DAY_OF_MONTH);
	}
}
