/*
 * Supplies radar traffic values to a rule's condition tree. It looks up the configured sensor's
 * record, uses its type to choose between Doppler readings (type 0) and sidefire readings (type
 * 1), and pulls one field picked by readingType and, for sidefire, by lane. getValue evaluates the
 * most recent reading and logs it, plus any staleness or missing-sensor error, into the shared
 * ExecutionRecord. getValues returns the same field over a time range and touches no record. Each
 * call re-queries the sensor, so a changed or deleted sensor takes effect on the next evaluation.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.ItsSensorReading;
import com.seltanex.solarnet.TransientDopplerRadarReading;
import com.seltanex.solarnet.TransientSidefireRadarReading;

public class SensorNodeRadar extends SensorNode {
	public static final String LOG_ID = "SensorNodeRadar";
	/**
	 * Static, so it is shared by every instance; when set, each lookup and each chosen value is
	 * logged.
	 */
	public static boolean debug = false;
	
	private final String sensorID;		// used to fetch readings.
	private final int readingType;		// what kind of reading do we want to provide.
	/**
	 * Passed to getLane on sidefire readings only; Doppler readings have no lanes and ignore it.
	 */
	private final int lane;				// which lane to provide data for, if radar provides the lanes.

	/**
	 * Readings older than 300,000 ms are stale: one dated 400,000 ms ago fails the strict
	 * greater-than test, while one dated exactly 300,000 ms ago still counts as fresh.
	 */
	private final long dataWindow = 5 * 60 * 1000;	// 5 mins.

	public SensorNodeRadar(String ruleID, String sensorID, int readingType, int lane) {
		super(ruleID);
		this.sensorID = sensorID;
		this.readingType = readingType;
		this.lane = lane;
		if(debug) {
			Log.info(LOG_ID, "creating radar node on source ID %s (%d)", sensorID, readingType);
		}
	}

	@Override
	public DoubleResult getValue(ExecutionRecord record) {
		if(debug) {
			Log.info(LOG_ID, "getting radar value for %s", sensorID);
		}

		// The sensor is fetched on every call rather than cached, so a deleted sensor is noticed
		// on the next evaluation.
		com.seltanex.its.SmartzoneSensor sensor = com.seltanex.its.SmartzoneSensor.getSensor(this.sensorID);

		// trying to get a sensor for this condition, and that sensor has been deleted
		if (sensor == null) {
			ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
			err.sourceID =sensorID;
			err.error = "The sensor for this condition has been deactivated. Please reactivate the sensor to resume this scenario.";
			// Every add to the record's lists in this class locks the record first, so adds made
			// under the same lock elsewhere cannot interleave with it.
			synchronized (record) {
				record.errors.add(err);
			}
			// Failure paths pass false with a 0.0 value, unlike the success path, which uses the
			// single-argument constructor.
			return new DoubleResult(0.0, false, this);
		}

		int radar_type = sensor.type;

		// Type 0 selects Doppler readings and type 1 sidefire readings; any other type, including
		// the -1 default in SmartzoneSensor, logs an error and returns a false result.
		if (radar_type == 0) {
			return getDopplerValue(record);
		} else if (radar_type == 1) {
			return getPhasedArrayValue(record);
		} else {
			Log.error(LOG_ID, "!!!!!!!!! Unable to get value of radar reading for ItsSensor of type " + radar_type);

			return new DoubleResult(0.0, false, this);

		}
	}

	private DoubleResult getPhasedArrayValue(ExecutionRecord record) {
		TransientSidefireRadarReading reading = TransientSidefireRadarReading.getMostRecentReading(sensorID);

		DoubleResult ret = null;

		// A reading counts as valid only if it is present and within dataWindow. A stale reading
		// still yields its value, but the result is built with false and an error is recorded.
		if(reading == null || (System.currentTimeMillis() - reading.date > dataWindow)) {
			if(debug) {
				if(reading == null) {
					Log.error(LOG_ID, "!!!!!!!!! we have no radar readings for " + sensorID);
				} else {
					Log.error(LOG_ID, "!!!!!!!!! radar reading for " + sensorID + " is " + (System.currentTimeMillis() - reading.date) + ". Data window is " + dataWindow);
				}
			}
			// there's no valid reading, but we record an error just the same. We'll return an assumed 0 value if we don't have anything.
			ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
			err.sourceID =sensorID;
			err.error = "Radar data is too old.";
			synchronized (record) {
				record.errors.add(err);
			}

			// With no reading at all there are no fields to read, so it returns before the switch
			// and records no sensor reading.
			if(reading == null) {
				return new DoubleResult(0.0, false, this);
			}

			// Keeps the false flag for the stale case; the switch below replaces only the value.
			ret = new DoubleResult(reading.getLane(lane).speed_avg, false, this);
		}

		// Still null here only for a fresh reading, whose result is built without the false flag.
		if(ret == null) {
			ret = new DoubleResult(0.0);
		}

		// Sidefire supports the speed average (0) and codes 9 to 14, each read from the configured
		// lane; for example, readingType 11 with lane 2 yields getLane(2).c1count.
		switch(readingType) {

		case 0:
			ret.value = reading.getLane(lane).speed_avg;
			break;
		case 9:
			ret.value = reading.getLane(lane).volume;
			break;
		case 10:
			ret.value = reading.getLane(lane).gap;
			break;
		case 11:
			ret.value = reading.getLane(lane).c1count;
			break;
		case 12:
			ret.value = reading.getLane(lane).c2count;
			break;
		case 13:
			ret.value = reading.getLane(lane).c3count;
			break;
		case 14:
			ret.value = reading.getLane(lane).c4count;
			break;

		// An unsupported code returns before any sensor reading is logged and adds no error of its
		// own, though a stale reading has already added one.
		default:
			Log.warn(LOG_ID, "Trying to get a " + readingType + " reading from a sidefire radar is not supported.");
			return new DoubleResult(0.0, false, this);

		}

		if(debug) {
			Log.info(LOG_ID, "most recent reading for " + sensorID + " is %f", ret.value);
		}

		// add reading to execution record.
		ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
		r.id = sensorID;
		r.value = ret.value;
		synchronized (record) {
			record.sensorReadings.add(r);
		}

		return ret;
	}

	/**
	 * Follows the same steps as getPhasedArrayValue, but Doppler readings have no lanes and expose
	 * the average, count and two quartiles directly.
	 */
	private DoubleResult getDopplerValue(ExecutionRecord record) {
		TransientDopplerRadarReading reading = TransientDopplerRadarReading.getMostRecentReading(sensorID);

		DoubleResult ret = null;

		if(reading == null || (System.currentTimeMillis() - reading.date > dataWindow)) {
			if(debug) {
				if(reading == null) {
					Log.error(LOG_ID, "!!!!!!!!! we have no radar readings for " + sensorID);
				} else {
					Log.error(LOG_ID, "!!!!!!!!! radar reading for " + sensorID + " is " + (System.currentTimeMillis() - reading.date) + ". Data window is " + dataWindow);
				}
			}
			// there's no valid reading, but we record an error just the same. We'll return an assumed 0 value if we don't have anything.
			ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
			err.sourceID =sensorID;
			err.error = "Radar data is too old.";
			synchronized (record) {
				record.errors.add(err);
			}

			if(reading == null) {
				return new DoubleResult(0.0, false, this);
			}

			ret = new DoubleResult(reading.average, false, this);
		}

		if(ret == null) {
			ret = new DoubleResult(0.0);
		}

		// Doppler supports codes 0, 6, 7 and 8; the sidefire-only codes 9 to 14 fall to the
		// default.
		switch(readingType) {
		case 0:
			ret.value = reading.average;
			break;
		case 8:
			ret.value = reading.count;
			break;
		case 6:
			ret.value = reading.bottomQuartile;
			break;
		case 7:
			ret.value = reading.topQuartile;
			break;

		default:
			Log.warn(LOG_ID, "Trying to get a " + readingType + " reading from a doppler radar is not supported.");
			return new DoubleResult(0.0, false, this);

		}

		if(debug) {
			Log.info(LOG_ID, "most recent reading for " + sensorID + " is %f", ret.value);
		}

		// add reading to execution record.
		ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
		r.id = sensorID;
		r.value = ret.value;
		synchronized (record) {
			record.sensorReadings.add(r);
		}

		return ret;
	}

	/**
	 * Unlike getValue, this records nothing in an ExecutionRecord and reports a missing sensor
	 * only through an empty, false-flagged array.
	 */
	@Override
	public DoubleArrayResult getValues(long startTime, long stopTime) {
		if(debug) {
			Log.info(LOG_ID, "getting radar values for %s of type %d", sensorID, readingType);
		}

		// Stays empty for an unknown radar type, so result has length 0 and the method ends in the
		// false-flagged empty case.
		ItsSensorReading[] readings = new ItsSensorReading[0];

		com.seltanex.its.SmartzoneSensor sensor = com.seltanex.its.SmartzoneSensor.getSensor(this.sensorID);

		// the sensor has been deleted
		if (sensor == null) {
			return new DoubleArrayResult(new double[0], false, this);
		}

		int radar_type = sensor.type;

		if (radar_type == 0) {
			readings = TransientDopplerRadarReading.getRange(sensorID, startTime, stopTime);
		} else if (radar_type == 1) {
			readings = TransientSidefireRadarReading.getRange(sensorID, startTime, stopTime);
		} else {
			Log.error(LOG_ID, "!!!!!!!!! Unable to get range of radar readings for ItsSensor of type " + radar_type);
		}

		double[] result = new double[readings.length];

		double ret = -1;

		// The instanceof checks test the runtime array type that getRange returns, because
		// readings is declared as the common ItsSensorReading[]. Each code is filled only from the
		// radar kind that has that field.
		switch(readingType) {
		case 0:
			if(readings instanceof TransientDopplerRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientDopplerRadarReading)readings[i]).average;
				}
			} else if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).speed_avg;
				}
			}
			break;
		case 8:
			if(readings instanceof TransientDopplerRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientDopplerRadarReading)readings[i]).count;
				}
			}
			break;
		case 6:
			if(readings instanceof TransientDopplerRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientDopplerRadarReading)readings[i]).bottomQuartile;
				}
			}
			break;
		case 7:
			if(readings instanceof TransientDopplerRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientDopplerRadarReading)readings[i]).topQuartile;
				}
			}
			break;
			
		case 9:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).volume;
				}
			}
			break;
		case 10:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).gap;
				}
			}
			break;
		case 11:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c1count;
				}
			}
			break;
		case 12:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c2count;
				}
			}
			break;
		case 13:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c3count;
				}
			}
			break;
		case 14:
			if(readings instanceof TransientSidefireRadarReading[]) {
				for(int i = 0; i < readings.length; i++) {
					result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c4count;
				}
			}
			break;

		default:
			// Covers codes that neither radar kind supports; the message reports the numeric radar
			// type, not a name.
			Log.warn(LOG_ID, "Trying to get " + readingType + " readings from a " + radar_type + " is not supported.");
			return new DoubleArrayResult(new double[0], false, this);
		}

		// An empty range is returned with the false flag, whether the range had no readings or the
		// radar type was unknown.
		if(result.length > 0) {
			return new DoubleArrayResult(result);
		} else {
			return new DoubleArrayResult(result, false, this);
		}
	}

	@Override
	public String toString() {
		return "<RADAR: " + sensorID + ">";
	}


	@Override
	public String getSourceID() {
		return sensorID;
	}
}
