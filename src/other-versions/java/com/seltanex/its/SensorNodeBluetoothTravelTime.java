/*
 * Supplies travel-time readings for one source ID to the scenario tree. getValue checks the newest
 * stored reading against a freshness window and logs either the reading or an error into the
 * shared execution record. getValues returns every travel time in a time range. Invalid results
 * carry this node so error handlers can match it.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.TransientTravelTimeReading;

public class SensorNodeBluetoothTravelTime extends SensorNode {

    public final static String LOG_ID = "SensorNodeBluetoothTravelTime";
    public static boolean debug = false;

    private final String sensorID;
    // Constants specific to bluetooth
    private final long dataWindow = 5 * 60 * 60 * 1000;

    public SensorNodeBluetoothTravelTime(String ruleID, String sensorID) {
	super(ruleID);
	this.sensorID = sensorID;
        if (debug) Log.info(LOG_ID, "creating bluetooth travel time node on source ID %s", sensorID);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) {
        if (debug) Log.info(LOG_ID, "getting bluetooth travel time value for %s", this.sensorID);
	TransientTravelTimeReading reading = TransientTravelTimeReading.getMostRecentReading(this.sensorID);
	// dataWindow is 5*60*60*1000 = 18,000,000 ms, five hours, so a reading taken six hours ago is
	// stale; a missing or stale reading adds an error and gives an invalid result holding 0 or the
	// stale travel time.
	if (reading == null || System.currentTimeMillis() - reading.date > this.dataWindow) {
            if (debug) Log.error(LOG_ID, "!!!!!!!!! bluetooth travel time reading is too old!");
	    ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	    err.sourceID = this.sensorID;
	    err.error = "BlueTooth Travel Time data is too old.";
	    // Rules run concurrently on one record, so additions to its lists are made under the
	    // record's lock.
	    synchronized (record) {
		record.errors.add(err);
	    }
	    if (reading == null) {
                return new DoubleResult(0, false, this);
            }
	    // We are failing, but we still return the most recent reading in case it might be useful.
	    return new DoubleResult(reading.travelTime, false, this);
	}
	double ret = reading.travelTime;
        if (debug) Log.info(LOG_ID, "most recent reading is %f", ret);
	if (debug) Log.error(LOG_ID, "SensorNodeBluetoothTravelTime.getValue: got a reading!");
	ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
	r.id = this.sensorID;
	r.value = ret;
        synchronized(record) {
            record.sensorReadings.add(r);
        }
	return new DoubleResult(ret);
    }

    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime) {
        if (debug) Log.info(LOG_ID, "getting travel time values for %s", this.sensorID);
	TransientTravelTimeReading[] readings = TransientTravelTimeReading.getRange(this.sensorID, startTime, stopTime);
	double[] result = new double[readings.length];
	for(int i = 0; i < readings.length; i++) {
	    result[i] = readings[i].travelTime;
	}
	// TODO: record sensor readings?
	if (readings.length > 0) {
	    return new DoubleArrayResult(result);
        }
	return new DoubleArrayResult(result, false, this);
    }

    @Override
    public String toString() {
	return "<TRAVEL TIME: "+sensorID+">";
    }

    @Override
    public String getSourceID() {
	return sensorID;
    }

}
