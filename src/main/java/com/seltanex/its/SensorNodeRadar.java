/*
 * Evaluates one radar sensor as a rule node and returns either its latest value or a series of
 * values over a time range. getValue and getValues each look up the sensor through SmartzoneSensor
 * and use its type (0 for Doppler, 1 for sidefire) to pick the reading class to query. They then
 * map readingType to one field of that reading, using lane only for sidefire readings. Missing
 * sensors and stale or absent data are written as errors into the shared ExecutionRecord, and
 * those cases return results flagged invalid. getPosition uses the same sensor lookup to report
 * where the sensor is.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.ItsSensorReading;
import com.seltanex.solarnet.TransientDopplerRadarReading;
import com.seltanex.solarnet.TransientSidefireRadarReading;
import com.seltanex.util.DelayedString;
import com.seltanex.util.GpsPosition;

import java.util.Arrays;

/**
 * Rule node for one radar sensor that picks one measurement, chosen by readingType, from one lane;
 * the radar's type decides which reading class is read.
 */
public class SensorNodeRadar extends SensorNode
{
    /**
     * Tag passed as the first argument to every Log call in this class.
     */
    public static final String LOG_ID = "SensorNodeRadar";
    
    /**
     * Key for every SmartzoneSensor and reading lookup, and the sourceID or id of every error and
     * SensorReading this node adds to a record.
     */
    private final String sensorID;
    /**
     * Selects which field is read. Value 0 works for both radar types, 6 to 8 only for Doppler,
     * and 9 to 15 only for sidefire. Any other value gives a result flagged invalid.
     */
    private final int readingType;
    /**
     * Passed unchanged to getLane on sidefire readings; the Doppler paths never use it.
     */
    private final int lane;

    /**
     * 1000 * 60 * 5 = 300,000 ms; readings older than this are stale.
     */
    private final long dataWindow = 1000 * 60 * 5; // 5 minute window for data to be considered 'current'

    /**
     * Stores the arguments without checking them, so an unknown sensorID or an unsupported
     * readingType only shows up when a value is requested.
     */
    public SensorNodeRadar(String ruleID, String sensorID, int readingType, int lane)
    {
        super(ruleID);
        
        this.sensorID = sensorID;
        this.readingType = readingType;
        this.lane = lane;
        
        Log.debug(LOG_ID, "creating radar node on source ID %s (%d)", sensorID, readingType);
    }

    /**
     * Returns the single latest value. The sensor is looked up again on each call rather than kept
     * in a field, so a sensor deactivated after construction is noticed on the next evaluation.
     */
    @Override
    public DoubleResult getValue(ExecutionRecord record)
    {
        Log.debug(LOG_ID, "getting radar value for %s", sensorID);
        
        // A missing sensor is reported with a message asking the user to reactivate it, and the
        // result is 0.0 flagged invalid.
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
        if(sensor == null)
        {
            Log.warn(LOG_ID, "Cannot get sensor %s, adding execution record error " , sensorID);
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
            err.sourceID = sensorID;
            err.error = "The sensor for this condition has been deactivated. Please reactivate the sensor to resume this scenario.";
            // Each add to the record's lists is done while holding the record's monitor, so
            // writers that also lock the record cannot interleave with it. Every add in this class
            // follows this pattern.
            synchronized(record)
            {
                record.errors.add(err);
            }
            return new DoubleResult(0.0, false, this);
        }
        
        // 0 = doppler radar, 1 = phased array (sidefire) radar
        int radar_type = sensor.type;
        
        // A sensor type other than 0 or 1 is only logged, and 0.0 is returned flagged invalid.
        // Unlike the missing-sensor case, nothing is added to record.errors, so the user sees no
        // message for it.
        if (radar_type == 0)
        {
            return getDopplerValue(record);
        }
        else if (radar_type == 1)
        {
            return getPhasedArrayValue(record);
        }
        else
        {
            Log.error(LOG_ID, "!!!!!!!!! Unable to get value of radar reading for ItsSensor of type " + radar_type);
            return new DoubleResult(0.0, false, this);
        }
    }
    
    
    /**
     * Reads the newest sidefire reading for sensorID and returns the field chosen by readingType
     * for the configured lane. Each call that reaches the end adds one SensorReading to the
     * record.
     */
    private DoubleResult getPhasedArrayValue(ExecutionRecord record)
    {
        Log.debug(LOG_ID, "getPhasedArrayValue");
        TransientSidefireRadarReading reading = TransientSidefireRadarReading.getMostRecentReading(sensorID);
        // Stays null when the reading is current; only the stale branch sets it before the switch.
        DoubleResult ret = null;
        // When the reading is stale, ret is created already flagged invalid; the switch below only
        // replaces its value, so the invalid flag survives.
        if ((reading == null) || ((System.currentTimeMillis() - reading.date) > dataWindow))
        {
            if (reading == null)
            {
                Log.debug(LOG_ID, "!!!!!!!!! we have no radar readings for " + sensorID);
            }
            else
            {
                Log.debug(LOG_ID, "!!!!!!!!! radar reading for " + sensorID + " is " + (System.currentTimeMillis() - reading.date) + ". Data window is " + dataWindow);
            }
            
            // The age test is strict: a reading exactly 300,000 ms old is still current. One
            // 400,000 ms old is 100,000 ms past the window and gets this "too old" error, the same
            // message used when there is no reading at all.
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
            err.sourceID = sensorID;
            err.error = "Radar data is too old.";
            synchronized(record)
            {
                record.errors.add(err);
            }
            // With no reading there is no lane data to read, so the method stops here and, unlike
            // the stale case, adds nothing to sensorReadings.
            if (reading == null)
            {
                return new DoubleResult(0.0, false, this);
            }
            // This value is overwritten in the switch unless readingType is unsupported, in which
            // case the method returns early.
            ret = new DoubleResult(reading.getLane(lane).speed_avg, false, this);
        }
        // Reached with ret still null only for a current reading. It is built with the
        // one-argument constructor, whereas the stale branch passes false and this explicitly.
        if (ret == null)
        {
            ret = new DoubleResult(0.0);
        }
        
        // Sidefire readings are per lane; the lane index is passed straight to getLane.
        switch(readingType)
        {
            // Type 0 is the lane's average speed, the same field the stale branch used for its
            // placeholder value.
            case 0:
                ret.value = reading.getLane(lane).speed_avg;
                break;
            case 10:
                ret.value = reading.getLane(lane).gap;
                break;
            case 9:
                ret.value = reading.getLane(lane).volume;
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
            case 15:
                ret.value = reading.getLane(lane).occupancy;
                break;
            default:
                // An unsupported type returns before sensorReadings is updated, so nothing is
                // recorded for it.
                Log.warn(LOG_ID, "Trying to get a " + readingType + " reading from a sidefire radar is not supported.");
                return new DoubleResult(0.0, false, this);
        }
        
        Log.debug(LOG_ID, "most recent reading for " + sensorID +" is %f", ret.value);
        
        // Stale readings reach this point too, so they are added to sensorReadings as well as to
        // errors.
        ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
	    r.id = sensorID;
	    r.value = ret.value;
	
	    synchronized(record)
	    {
	        record.sensorReadings.add(r);
	    }
        // The returned object carries the same value that was just stored in the record, so the
        // caller and the record agree on the number.
        return ret;
    }
    
    
    /**
     * Works like getPhasedArrayValue, but on Doppler readings, whose fields average, topQuartile,
     * bottomQuartile and count belong to the whole reading rather than to a lane.
     */
    private DoubleResult getDopplerValue(ExecutionRecord record)
    {
        Log.debug(LOG_ID, "getDopplerValue");
        TransientDopplerRadarReading reading = TransientDopplerRadarReading.getMostRecentReading(sensorID);
        DoubleResult ret = null;
        // Follows the same stale-data path as the sidefire method, but Doppler readings are not
        // split by lane.
        if ((reading == null) || ((System.currentTimeMillis() - reading.date) > dataWindow))
        {
            if (reading == null)
            {
                Log.debug(LOG_ID, "!!!!!!!!! we have no radar readings for " + sensorID);
            }
            else
            {
                Log.debug(LOG_ID, "!!!!!!!!! radar reading for " + sensorID + " is " + (System.currentTimeMillis() - reading.date) + ". Data window is " + dataWindow);
            }
            
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	        err.sourceID = sensorID;
	        err.error = "Radar data is too old.";
	        synchronized(record)
	        {
	            record.errors.add(err);
	        }
            // As in the sidefire method, a missing reading returns here, before any SensorReading
            // is added.
            if (reading == null)
            {
                return new DoubleResult(0.0, false, this);
            }
            // Placeholder value is the average; the switch below replaces it with whichever field
            // readingType selects, and the invalid flag set here is kept.
            ret = new DoubleResult(reading.average, false, this);
        }
        // Only a current reading arrives here with ret null.
        if (ret == null)
        {
            ret = new DoubleResult(0.0);
        }
        
        // Doppler supports only types 0, 6, 7 and 8; the sidefire types 9 to 15 fall through to
        // the default case.
        switch(readingType)
        {
            case 0:
                ret.value = reading.average;
                break;
            case 7:
                ret.value = reading.topQuartile;
                break;
            case 6:
                ret.value = reading.bottomQuartile;
                break;
            case 8:
                ret.value = reading.count;
                break;
            default:
                Log.warn(LOG_ID, "Trying to get a " + readingType + " reading from a doppler radar is not supported.");
                return new DoubleResult(0.0, false, this);
	    }
        
	    Log.debug(LOG_ID, "most recent reading for " + sensorID +" is %f", ret.value);
	    
        // Each call that gets past the switch adds exactly one SensorReading, so evaluating the
        // node twice in one record stores two entries.
        ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
	    r.id = sensorID;
	    r.value = ret.value;
	
	    synchronized(record)
	    {
	        record.sensorReadings.add(r);
	    }
        return ret;
    }

    /**
     * Returns one value per reading that getRange yields between startTime and stopTime, in the
     * same order. No age check against dataWindow is applied here, and unlike getValue this method
     * adds nothing to record.sensorReadings.
     */
    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord record)
    {
        Log.debug(LOG_ID, "getting radar values for %s of type %d", sensorID, readingType);
        
        // Starts as an empty array so that an unknown radar type ends in the "no data" error
        // branch.
        ItsSensorReading[] readings = new ItsSensorReading[0];
        
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
        if (sensor == null)
        {
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
            err.sourceID = sensorID;
            err.error = "The sensor for this condition has been deactivated. Please reactivate the sensor to resume this scenario.";
            synchronized(record)
            {
                record.errors.add(err);
            }
            // An empty array flagged invalid, after the same deactivated-sensor error that
            // getValue adds.
            return new DoubleArrayResult(new double[0], false, this);
        }
        int radar_type = sensor.type;
        
        // Chooses the reading class by sensor type; the array returned by getRange decides which
        // instanceof tests below can succeed.
        if (radar_type == 0)
        {
            readings = TransientDopplerRadarReading.getRange(sensorID, startTime, stopTime);
        }
        else if (radar_type == 1)
        {
            readings = TransientSidefireRadarReading.getRange(sensorID, startTime, stopTime);
        }
        else
        {
            Log.error(LOG_ID, "!!!!!!!!! Unable to get range of radar readings for ItsSensor of type " + radar_type);
        }
        
        
        // A null array is handled like an empty one: a "No radar data" error is added and an empty
        // array flagged invalid is returned.
        if (readings != null && readings.length != 0)
        {
            // result[i] matches readings[i]. For example, three sidefire readings with readingType
            // 9 give a three-element array of volume values for lane.
            double[] result = new double[readings.length];
            // Set only inside a case whose instanceof test passed. It stays false when readingType
            // is known but the array belongs to the other radar type.
            boolean matched = false;
            // The lambda needs an effectively final variable, and readings is assigned more than
            // once, so a copy is taken.
            ItsSensorReading[] dummy_copy_for_printing = readings;
            // Arrays.toString sits inside a lambda, so it is not run at this line; it runs only
            // when DelayedString calls it.
            Log.trace(LOG_ID, "Got radar values for %s as: %s ", sensorID, new DelayedString(() -> { return Arrays.toString(dummy_copy_for_printing); }));
            // When readingType and radar type do not match (for example type 7 on a sidefire
            // radar), the instanceof test fails and an empty result flagged invalid is
            // returned.
            switch(readingType)
            {
                case 0:
                    // The instanceof test checks the runtime type of the array object returned by
                    // getRange, not the type of each element.
                    if (readings instanceof TransientDopplerRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientDopplerRadarReading)readings[i]).average;
                        }
                        matched = true;
                    }
                    else if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            // Each sidefire reading contributes the average speed of the same
                            // lane, so the series follows one lane over time.
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).speed_avg;
                        }
                        matched = true;
                    }
                    break;
                case 7:
                    if (readings instanceof TransientDopplerRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientDopplerRadarReading)readings[i]).topQuartile;
                        }
                        matched = true;
                    }
                    break;
                case 6:
                    if (readings instanceof TransientDopplerRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientDopplerRadarReading)readings[i]).bottomQuartile;
                        }
                        matched = true;
                    }
                    break;
                case 8:
                    if (readings instanceof TransientDopplerRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientDopplerRadarReading)readings[i]).count;
                        }
                        matched = true;
                    }
                    break;
                case 11:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c1count;
                        }
                        matched = true;
                    }
                    break;
                case 12:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c2count;
                        }
                        matched = true;
                    }
                    break;
                case 13:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c3count;
                        }
                        matched = true;
                    }
                    break;
                case 14:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).c4count;
                        }
                        matched = true;
                    }
                    break;
                case 9:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).volume;
                        }
                        matched = true;
                    }
                    break;
                case 10:
                    // Like the other sidefire cases, this one checks the readings are sidefire
                    // before casting.
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).gap;
                        }
                        matched = true;
                    }
                    break;
                case 15:
                    if (readings instanceof TransientSidefireRadarReading[])
                    {
                        for (int i = 0; i < readings.length; i++)
                        {
                            result[i] = ((TransientSidefireRadarReading)readings[i]).getLane(lane).occupancy;
                        }
                        matched = true;
                    }
                    break;
                default:
                    Log.warn(LOG_ID, "Trying to get " + readingType + " readings from a " + radar_type +" is not supported.");
                    // Any readingType not listed here returns an empty array flagged invalid, and
                    // no error is added to the record.
                    return new DoubleArrayResult(new double[0], false, this);
            }
            // A known readingType on the wrong radar type is logged with the same message as the
            // default case, and it also adds no error to the record.
            if (!matched)
            {
                Log.warn(LOG_ID, "Trying to get " + readingType + " readings from a " + radar_type +" is not supported.");
                return new DoubleArrayResult(new double[0], false, this);
            }
			Log.trace(LOG_ID, "for %s returning %s", sensorID, result);
            // Success uses the one-argument constructor, while every failure path in this method
            // passes false and this explicitly.
            return new DoubleArrayResult(result);
        }
        else
        {
            // Reached when the sensor type was unknown, or getRange gave null or no readings; the
            // error does not say which of these happened.
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	        err.sourceID = sensorID;
	        err.error = "No radar data available within time window.";
	        synchronized(record)
	        {
	            record.errors.add(err);
	        }
			Log.trace(LOG_ID, "for smartzone radar node %s returning error result", sensorID);
	        return new DoubleArrayResult(new double[0] , false, this);
        }
    }
    
    /**
     * Short label built from the sensor ID; for sensorID "R1" it gives "<RADAR: R1>".
     */
    public String toString()
    {
        return "<RADAR: " + sensorID + ">";
    }

    /**
     * The same ID that is written as sourceID on every error this node adds.
     */
    @Override
    public String getSourceID()
    {
        return sensorID;
    }
    
    /**
     * Display label; for sensorID "R1" it gives "Radar R1".
     */
    public String getSourceName()
    {
    	return "Radar " + sensorID;
    }

    /**
     * Returns the sensor's coordinates, or null after adding a "No position available." error.
     * Callers must handle null.
     */
    @Override
    public GpsPosition getPosition(ExecutionRecord record)
    {
        // Uses the same coordinate fallback as the travel-time node, but here both null outcomes
        // also add a "No position available" error to the record.
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
        if (sensor == null)
        {
            Log.error(LOG_ID, "Unable to get the sensor location. This should probably take the execution record");
            
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	        err.sourceID = sensorID;
	        err.error = "No position available.";
	        synchronized(record)
	        {
	            record.errors.add(err);
	        }
	        
            return null;
        }
        // sensor.sensor takes precedence over sensor.source when both are set. Both branches pass
        // the fixed value 10d as the third GpsPosition argument.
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
            // Neither coordinate holder is set, so the same error as for a missing sensor is
            // recorded.
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	        err.sourceID = sensorID;
	        err.error = "No position available.";
	        synchronized(record)
	        {
	            record.errors.add(err);
	        }
	        
            return null; // TODO: Not sure what to do here.
        }
    }

}
