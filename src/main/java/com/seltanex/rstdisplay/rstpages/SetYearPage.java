package com.seltanex.rstdisplay.rstpages;

import java.util.Calendar;

/**
 * Sets the year of the unit's clock.
 */
public class SetYearPage extends SetTimeFieldPage {

	public SetYearPage() {
		super("SET YEAR", "YEAR", Calendar.YEAR);
	}
}
