/*
 * Defines the publishable event types and one publish method taking a type and its string data.
 */
package com.seltanex.localeventserver;

public interface LocalEventServerInterface {
	enum EventType {
		FLASHING_BEACONS_INTENSITY_CURVE,
		FLASHING_BEACONS_PATTERN,
		FLASHING_BEACONS_CADENCE,
		FLASHING_BEACONS_STEP_TIME_MILLIS,
		PHOTOCELL_READING,
	};
	
	void publish(EventType typ, String data);
}
