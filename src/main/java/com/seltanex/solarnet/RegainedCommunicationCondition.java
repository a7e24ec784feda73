package com.seltanex.solarnet;

/**
 * A notification condition that sets a fixed type id for regained communication; its evaluate
 * performs no check.
 */
public class RegainedCommunicationCondition extends NotificationCondition {
	private static final String LOG_ID = "REGAIN_COMM_COND";
	
	public RegainedCommunicationCondition() {
		notificationTypeID = "M Regained Communication with Unit";
	}
	
	/**
	 * With false, no type id is assigned here and the value from NotificationCondition stands.
	 */
	public RegainedCommunicationCondition(boolean IS_MOBIlE) {
		if (IS_MOBIlE) {
			notificationTypeID = "M Regained Communication with Unit";
		}
	}

	@Override
	void evaluate(Asset asset, boolean fetchDataIfNecessary) {

	}
}
