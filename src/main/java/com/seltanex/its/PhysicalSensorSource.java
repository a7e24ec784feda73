/*
 * Builds a sensor entry from a configured data source rather than a single device. It takes the
 * source's stored ID and sensor type, and its CSV export returns null.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;
import java.util.TimeZone;

public class PhysicalSensorSource extends SmartzoneSensor {
    
    private static final String LOG_ID = "PhysicalSensorSource";

	public PhysicalSensorSource() {
		super();
	}

	public PhysicalSensorSource(Organization org, MsgItsDataSources.ItsSource s) {
		id = s.getStoredID();
		organizationID = org.id.toString();

		source = s;
		
		type = s.sensorType;
	}

    @Override
    protected ArrayList<String> getCSVData(long startTime, long endTime, TimeZone timezone) {
        return null;
    }

}
