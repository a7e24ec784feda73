/*
 * A notification condition that only sets a fixed notification type id; its evaluate does nothing
 * for any asset.
 */
package com.seltanex.solarnet;

public class PowerInterruptedCondition extends NotificationCondition {
	private static final String LOG_ID = "POWER_INT_COND";

	public PowerInterruptedCondition() {
		notificationTypeID = "M Power Interrupted";
	}

	/**
	 * When the flag is false, the type id is left at whatever NotificationCondition sets.
	 */
	public PowerInterruptedCondition(boolean IS_MOBIlE) {
		if (IS_MOBIlE) {
			notificationTypeID = "M Power Interrupted";
		}
	}

	@Override
	void evaluate(Asset asset, boolean fetchDataIfNecessary) {
		
	}
}
