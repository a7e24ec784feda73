/*
 * Supplies rule evaluation with Bluetooth travel-time values for one sensor ID, taken from
 * TransientTravelTimeReading lookups for either the newest reading or a time range. Each lookup
 * also writes into the passed ExecutionRecord: a fresh single read appends a sensor reading, while
 * a stale, missing or empty lookup appends an execution error and returns a result built with
 * false and this node. Additions to the record's lists are made while holding the record's
 * monitor. Position comes from the SmartzoneSensor registered under the same ID.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.TransientTravelTimeReading;
import com.seltanex.util.GpsPosition;

public class SensorNodeBluetoothTravelTime extends SensorNode
{
    public static final String LOG_ID = "SensorNodeBluetoothTravelTime";
    public static boolean debug = false;
    
    private final String sensorID;
    
    /**
     * 5 * 1000 * 60 * 60 = 18,000,000 ms; the product stays within int range before widening to
     * long.
     */
    private final long dataWindow = 5 * 1000 * 60 * 60; // 5 hour window for data to be considered 'current'

    public SensorNodeBluetoothTravelTime(String ruleID, String sensorID)
    {
        super(ruleID);
        
        this.sensorID = sensorID;
        
        if (debug) Log.info(LOG_ID, "creating bluetooth travel time node on source ID %s", sensorID);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record)
    {
        if (debug) Log.info(LOG_ID, "getting bluetooth travel time value for %s", sensorID);
        
        // Only the newest reading is considered, and its age is its date subtracted from the
        // current wall-clock milliseconds.
        TransientTravelTimeReading reading = TransientTravelTimeReading.getMostRecentReading(sensorID);
        
        // The test is strictly greater, so a reading exactly 18,000,000 ms old still passes, while
        // one 6 hours old (21,600,000 ms) takes the error path.
        if ((reading == null) || ((System.currentTimeMillis() - reading.date) > dataWindow))
        {
            if (debug) Log.error(LOG_ID, "!!!!!!!!! bluetooth travel time reading is too old!");
            
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
            err.sourceID = sensorID;
            err.error = "BlueTooth Travel Time data is too old.";
            synchronized(record)
            {
	            record.errors.add(err);
            }
            // The stale travel time is still returned, or 0.0 when nothing was found, but paired
            // with false and this node, unlike the one-argument result on the success path.
            return (reading == null ? new DoubleResult(0.0, false, this) : new DoubleResult(reading.travelTime, false, this));
        }
        double ret = reading.travelTime;
        if (debug) Log.info(LOG_ID, "most recent reading is %f", ret);
        
        if (debug) Log.error(LOG_ID, "SensorNodeBluetoothTravelTime.getValue: got a reading!");

        // A fresh value is logged into the record as a sensor reading keyed by the sensor ID
        // before it is returned.
        ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
        r.id = sensorID;
        r.value = ret;

        
        synchronized(record)
        {
            record.sensorReadings.add(r);
        }
        
        
        return new DoubleResult(ret);
    }

    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord record)
    {
        if (debug) Log.info(LOG_ID, "getting travel time values for %s", sensorID);
        
        // Values keep the order getRange returns them in, and only each travel time is kept while
        // dates are dropped.
        TransientTravelTimeReading[] readings = TransientTravelTimeReading.getRange(sensorID, startTime, stopTime);
        
        double[] result = new double[readings.length];
        for (int i = 0; i < readings.length; i++)
        {
            result[i] = readings[i].travelTime;
        }
        
        // An empty range records an error and returns the empty array with false and this node
        // instead of the plain result.
        if (readings.length > 0)
        {
	        return new DoubleArrayResult(result);
        }
        else
        {
        
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	        err.sourceID = sensorID;
	        err.error = "No bluetooth data available within time window.";
	        synchronized(record)
	        {
	        	record.errors.add(err);
	        }
			Log.trace(LOG_ID, "for smartzone bluetooth node %s returning error result", sensorID);
	        return new DoubleArrayResult(result, false, this);
        }
    }
    
    public String toString()
    {
        return "<TRAVEL TIME: " + sensorID + ">";
    }

    @Override
    public String getSourceID()
    {
        return sensorID;
    }
    
    public String getSourceName()
    {
    	return sensorID;
    }

    @Override
    public GpsPosition getPosition(ExecutionRecord r)
    {
        // The sensor's own coordinates take precedence, the source's are used only when
        // sensor.sensor is null, and null is returned when neither exists or no sensor is
        // registered.
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
        if (sensor == null)
        {
            Log.error(LOG_ID, "Unable to get the sensor location. This should probably take the execution record");
            return null;
        }
        if (sensor.sensor != null)
        {
            return new GpsPosition(sensor.sensor.latitude, sensor.sensor.longitude, 10d);
        }
        else if (sensor.source != null)
        {
            return new GpsPosition(sensor.source.latitude, sensor.source.longitude, 10d);
        }
        else
        {
            return null; // TODO: Not sure what to do here.
        }
    }

}
