/*
 * Raises a notification when a message board's NTCIP control state flips, keeping the last seen
 * state in this condition.
 */
package com.seltanex.solarnet;

public class NtcipCondition extends NotificationCondition {
	boolean ntcipInControl = false;
	
	public NtcipCondition() {
		super();
		notificationTypeID = "NTCIP Status Changes";
	}
	
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if (!(a instanceof MessageBoard)) {
			return;
		}
		MessageBoard m = (MessageBoard) a;
		
		// Notifies only on a change. Since the state starts false, a board already in control
		// fires "NTCIP engaged." on the first evaluation.
		if (m.isNtcipInControl(fetchDataIfNecessary)) {
			if ( ! ntcipInControl) {
				// We are changing to TRUE 
				ntcipInControl = true;
			
				notify(a, "NTCIP engaged.", 0);
			}
		} else {
			if ( ntcipInControl) {
				// We are changing to FALSE 
				ntcipInControl = false;
			
				notify(a, "NTCIP disengaged.", 0);
			}
		}		
	}
	
	public boolean equals(Object o) {
		return o instanceof NtcipCondition && super.equals(o); 
	}
}
