/*
 * Tracks one notification state per condition: when an asset's projected runtime drops below
 * lowThreshold it notifies at level 1, and it clears with level 0 only once the runtime exceeds
 * highThreshold. The gap between 7 and 30 stops the state from flipping while the runtime stays in
 * between. Runtimes at or below nonsenseThreshold are ignored.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity(value = "notifications")
public class ShortProjectedRuntimeCondition extends NotificationCondition {

	double lowThreshold = 7.0;
	double highThreshold = 30.0;
	
	private boolean shortProjectedRuntime = false;
	private static double nonsenseThreshold = -0.5;
	
	public ShortProjectedRuntimeCondition() {
		this.notificationTypeID = "Short Projected Runtime";
	}
	
	/**
	 * The mobile flag only chooses which notificationTypeID the condition reports under.
	 */
	public ShortProjectedRuntimeCondition(boolean mobile) {
		if(mobile) {
			this.notificationTypeID = "M Short Projected Runtime";
		} else {
			this.notificationTypeID = "Short Projected Runtime";
		}
	}
	
	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		double projected_runtime = a.getProjectedRuntime(fetchDataIfNecessary);

		if(projected_runtime <= nonsenseThreshold) {
			return;
		}
		
		// Example: runtime 5 sets the flag and notifies. A later 20 does nothing. Then 31 clears
		// the flag and sends the recovery message.
		if(shortProjectedRuntime == false && projected_runtime < lowThreshold) {
			shortProjectedRuntime = true;
			notify(a, "The unit is likely to run out of power and shut down in the next few days.", 1);
		} else if(shortProjectedRuntime == true && projected_runtime > highThreshold) {
			shortProjectedRuntime = false;
			notify(a, "The unit has recovered from its power crisis.", 0);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof ShortProjectedRuntimeCondition) && super.equals(o);
	}
}
