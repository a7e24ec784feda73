/*
 * Stores a derived sensor made of a list of source sensor IDs and an operation code chosen from
 * the source's reading type: 130 gives OPERATION_MAX, 129 gives OPERATION_MIN, and any other value
 * gives OPERATION_AVERAGE.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;

@Entity("smartzone_sensors")
public class VirtualSensor extends SmartzoneSensor {
	
	public static final int OPERATION_AVERAGE = 0;
	public static final int OPERATION_MIN = 1;
	public static final int OPERATION_MAX = 2;
	
	public int operation;
	public double arg1;
	public double arg2;
	public ArrayList<String> sensorIDs;
	
	/**
	 * The no-argument constructor lets Morphia create the entity when loading it.
	 */
	public VirtualSensor() {}
	
	public VirtualSensor(Organization org, MsgItsDataSources.ItsSource source) {
		this.organizationID = org.id.toString();
		if(source.readingType == 130) {
			operation = OPERATION_MAX;
		} else if(source.readingType == 129) {
			operation = OPERATION_MIN;
		} else {
			operation = OPERATION_AVERAGE;
		}
		// Keeps the source's list itself, not a copy; id and type are not set here, so type stays
		// -1.
		sensorIDs = source.sourceIDs;
	}
}
