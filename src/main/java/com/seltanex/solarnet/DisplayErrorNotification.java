/*
 * Raises and clears display-error notifications for message boards with a debounce: a failure
 * status must persist longer than WINDOW before notifying, and a normal status must persist as
 * long before recovery is announced. The timestamps and the problem flag carry state between
 * evaluate calls.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;

@Entity("notifications")
public class DisplayErrorNotification extends NotificationCondition {

	/**
	 * Five minutes, 300000 ms.
	 */
	private static final long WINDOW = 5 * 60 * 1000;
	
	boolean problem = false;

	long failureTime = -1;
	long normalTime = -1;
	
	public DisplayErrorNotification() {
		this.notificationTypeID = "Display Error";
	}

	public DisplayErrorNotification(boolean mobile) {
		if (mobile)
			this.notificationTypeID = "M Display Error";
		else
			this.notificationTypeID = "Display Error";
	}

	@Override
	void evaluate(Asset a, boolean fetchDataIfNecessary) {
		if (!(a instanceof MessageBoard))
			return;

		MessageBoard m = (MessageBoard) a;

		int status = m.getOperationalStatus(0);
		
		long now = System.currentTimeMillis();
		
		switch (status) {
		
			case 0 :
				// Example: normal first seen at t=0 sets normalTime; at t=301000 failureTime is
				// cleared and recovery is sent once if problem was set.
				case 2 :

					if (normalTime == -1) {
						normalTime = now;
						break;
					}
					
					if (now - normalTime > WINDOW) {
						failureTime = -1;
						
						if (problem) {
							problem = false;
							notify(a, "Sign Panel has recovered.", 0);
						}
					}
					break;
					
			// After the window, each further evaluate in a failure status sends the notification
			// again; status values outside 0 to 3 leave all state unchanged.
			case 1 :
				
					normalTime = -1;
					
					if (failureTime == -1) {
						failureTime = now;
						break;
					}
					
					if (now - failureTime > WINDOW) {
						problem = true;
						notify(a, "sign panel communication failure.", 0);
					}
					break;

			case 3 :
					normalTime = -1;
					
					if (failureTime == -1) {
						failureTime = now;
						break;
					}
					
					if (now - failureTime > WINDOW) {
						problem = true;
						notify(a, "unable to render message for sign panel.", 0);
					}
					
					break;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DisplayErrorNotification && super.equals(o);
	}
}
