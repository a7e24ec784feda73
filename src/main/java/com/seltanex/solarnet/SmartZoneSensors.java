/*
 * Routes a client's history request to the reading store that fits its numeric reading type,
 * returning the readings for one sensor between a start and an end time. getReadings picks the
 * branch, and radar types go through getRadarRange, which looks the sensor up to choose between
 * sidefire and doppler readings. Types with no store, and unknown types, get
 * ItsSensorReading.NULL_ARRAY.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.SmartzoneSensor;

public class SmartZoneSensors {
	private static final boolean debug = true;
	
	public static final String LOG_ID = "SmartZoneSensors";
	
	/**
	 * Only the traffic service branch uses organizationId, and lane is not read here; startDate
	 * and endDate are passed unchanged to each range query.
	 */
	public static ItsSensorReading[] getReadings(String organizationId, int readingType, String sensorID, long startDate, long endDate, int lane) {
		switch(readingType) {
			case 0:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				Log.info( LOG_ID, "Client requested radar history for " + sensorID + " of type " + readingType );
				return getRadarRange( sensorID, startDate, endDate );
			case 1:
				Log.info( LOG_ID, "Client requested thermometer history!" );
				// Types 1, 2 and 3 are recognized but only logged, so they return the empty array
				// without reaching the error branch.
				return ItsSensorReading.NULL_ARRAY;
			case 2:
				Log.info( LOG_ID, "Client requested calendar history!" );
				return ItsSensorReading.NULL_ARRAY;
			case 3:
				Log.info( LOG_ID, "Client requested time history!" );
				return ItsSensorReading.NULL_ARRAY;
			case 4:
			case 5:
				Log.info( LOG_ID, "Client requested bluetooth travel time history for " + sensorID );
				return TransientTravelTimeReading.getRange(sensorID, startDate, endDate);
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				Log.info( LOG_ID, "Client requested traffic service history for " + sensorID + " of type " + readingType );
				return TransientTrafficAwareRouteServiceReading.getRange( organizationId, sensorID, startDate, endDate );
			default:
				Log.error( LOG_ID, "Client requested history for a reading of type " + readingType + " for " + sensorID );
				return ItsSensorReading.NULL_ARRAY;
		}
	}
	
	/**
	 * A sensor of type 1 is read as sidefire radar; every other type is read as doppler. An
	 * unknown sensor id gives the empty result.
	 */
	private static ItsSensorReading[] getRadarRange( String sensorID, long startDate, long endDate) {
		SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
		if (sensor == null)
			return ItsSensorReading.NULL_ARRAY;
		int radar_type = sensor.type;
		switch(radar_type) {
		case 1:
			return TransientSidefireRadarReading.getRange(sensorID, startDate, endDate);
		default:
			return TransientDopplerRadarReading.getRange(sensorID, startDate, endDate);
		}
	}
}
