package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

/**
 * Sets the month of the unit's clock.
 */
public class SetMonthPage extends SetTimeFieldPage {

	public SetMonthPage() {
		super("SET MONTH", "MONTH", Calendar.MONTH);
	}
}
