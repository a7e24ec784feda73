package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;
import java.util.TimeZone;

import org.mongodb.morphia.annotations.Entity;

/**
 * Stored in the same collection as other sensors; it combines the readings of sensorIDs by
 * operation.
 */
@Entity(value="smartzone_sensors")
public class VirtualSensor extends SmartzoneSensor {
	public static final int OPERATION_AVERAGE = 0;
	public static final int OPERATION_MIN = 1;
	public static final int OPERATION_MAX = 2;
	
	public int operation;
	public double arg1;
	public double arg2;
	public ArrayList<String> sensorIDs;

	public VirtualSensor() {
	}
	
	/**
	 * Stored under the source's id, which scenario conditions name; its type is the reading type
	 * (128 average, 129 min, 130 max), so a group can take it as a member.
	 */
	public VirtualSensor( Organization org, MsgItsDataSources.ItsSource source ) {
		this.id = source.id;
		this.organizationID = org.id.toString();
		this.source = source;
		this.type = source.readingType;
		// reading type 130 is a virtual max, 129 a virtual min
		if( source.readingType == 130 )
			this.operation = VirtualSensor.OPERATION_MAX;
		else if( source.readingType == 129)
			this.operation = VirtualSensor.OPERATION_MIN;
		else 
			this.operation = VirtualSensor.OPERATION_AVERAGE;
		// The list is taken from the source, not copied, so later changes to either are shared.
		this.sensorIDs = source.sourceIDs;
	}

	/**
	 * Virtual sensors produce no CSV export; callers get null.
	 */
	@Override
	protected ArrayList<String> getCSVData(long startTime, long endTime, TimeZone tz)  { return null; }

}
