/*
 * Wraps a configured ITS sensor and exports its stored readings for a time range as CSV lines. The
 * store to read from is chosen by the sensor's numeric type code.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.TransientDopplerRadarReading;
import com.seltanex.solarnet.TransientSidefireRadarReading;
import com.seltanex.solarnet.TransientTrafficAwareRouteServiceReading;
import com.seltanex.solarnet.TransientTravelTimeReading;

import java.util.ArrayList;
import java.util.TimeZone;

public class PhysicalSensor extends SmartzoneSensor {

	public PhysicalSensor() {
		super();
	}
	
	public PhysicalSensor(Organization org, MsgItsDataSources.ItsSensor s) {
		this.id = s.id;
		this.organizationID = org.id.toString();

		this.sensor = s;
		
		this.type = s.type;
	}
	
	
	@Override
	protected ArrayList<String> getCSVData(long startTime, long endTime, TimeZone timezone) {
		// With no sensor description, or a type code other than 0, 1, 2 or 4 (for example 3), an
		// empty list is returned instead of reading any store.
		if (sensor != null) {
			// 0 = doppler radar, 1 = sidefire radar, 2 = travel time, 4 = traffic service
			if (sensor.type == 0) {
				return TransientDopplerRadarReading.getCSVData(this.id, startTime, endTime, timezone);
			} else if (sensor.type == 1) {
				return TransientSidefireRadarReading.getCSVData(this.id, startTime, endTime, timezone);
			} else if (sensor.type == 2) {
				return TransientTravelTimeReading.getCSVData(this.id, startTime, endTime, timezone);
			} else if (sensor.type == 4) {
				// Traffic-service readings are looked up by organization ID as well as sensor ID,
				// while the other three stores take only the sensor ID.
				int type = this.sensor.type;
			    if (this.sensor.type == 4) {
                    return TransientTrafficAwareRouteServiceReading.getCSVData(this.organizationID, this.id, startTime, endTime, timezone);
				}
			}
		}
		return new ArrayList<String>();
	}
	
}
