/*
 * Evaluates rule conditions against traffic-service route readings for one sensor ID, extracting a
 * single field chosen by the reading type code. The field is distance for 16, travel time for 17,
 * average speed for 18, base travel time for 19 and base average speed for 20. getValue first
 * confirms the sensor exists in the payload container, then getLatestValue fetches the newest
 * reading, accepts it only within the five-minute window, and uses makeDoubleResult to pick the
 * field. getValues applies the same field mapping over a time range. Failures generally add an
 * error to the shared ExecutionRecord and return a zero result flagged false.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.solarnet.TrafficServiceSensorPayloadDBContainer;
import com.seltanex.solarnet.TransientTrafficAwareRouteServiceReading;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.DelayedString;
import com.seltanex.util.GpsPosition;

import java.text.SimpleDateFormat;
import java.util.Arrays;

public class SensorNodeTrafficService extends SensorNode {

    public static final String LOG_ID = "SensorNodeTrafficService";

    private final String sensorID;
    /**
     * Only the codes 16 to 20 produce data, in both the single-value and range paths; any other
     * code yields a zero or empty result flagged false.
     */
    private final int readingType;  // ItsSource.TYPE_TRAFFIC_SERVICE_*
    /**
     * Five minutes in milliseconds (300000); a newest reading older than this is rejected in
     * getLatestValue.
     */
    private final long dataWindow = 1000 * 60 * 5;
    
    public SensorNodeTrafficService(String ruleID, String sensorID, int readingType) {
	super(ruleID);
	this.sensorID = sensorID;
	this.readingType = readingType;
	Log.debug(LOG_ID, "creating traffic service node on source ID %s (%d)", sensorID, readingType );
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) {
	Log.debug(LOG_ID, "getting traffic service value for %s", sensorID);
	// This only checks that the sensor is known; the value itself comes from the reading store in
	// getLatestValue.
	TrafficServiceSensorPayload sensorInfo = TrafficServiceSensorPayloadDBContainer.getInstance(sensorID);
	if (sensorInfo == null) {
	    Log.warn(LOG_ID, "Cannot get sensor %s, adding execution record error ", sensorID);
	    ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	    err.sourceID = sensorID;
	    err.error = "The sensor for this condition is not available.";
	    // Every write to the record's lists in this file locks on the record itself.
	    synchronized (record) {
                record.errors.add(err);
	    }
	    return new DoubleResult(0, false, this);
	}

	DoubleResult result = getLatestValue(record);

	if (result == null) {
	    Log.error(LOG_ID, "!!!!!!!!! Unable to get lastest traffic service reading");
	    result = new DoubleResult(0, false, this);
	}

	return result;
    }
    @Override
    public String getSourceID() { return sensorID; }
    @Override
    public String getSourceName() { return "TrafficService " + sensorID; }

    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord record) {
        Log.info(LOG_ID, "getting traffic service values for %s of type %d", sensorID, readingType);
        // Readings are looked up by the record's organization together with this sensor ID.
        TransientTrafficAwareRouteServiceReading[] readings = TransientTrafficAwareRouteServiceReading.getRange(record.organizationID, sensorID, startTime, stopTime);
        // A null result and an empty array are treated alike: one error is recorded and an empty
        // array flagged false is returned.
        if (readings == null || readings.length == 0) {
            ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
            err.sourceID = sensorID;
            err.error = "No traffic service data available within time window.";
            synchronized (record) {
                record.errors.add(err);
            }
            Log.trace(LOG_ID, "for smartzone traffic service node %s returning error result", sensorID );
            return new DoubleArrayResult(new double[0], false, this);
        }
        // Slot i of the result holds the chosen field of reading i, so the order follows getRange.
        double[] result = new double[readings.length];
        Log.trace(LOG_ID, "Got traffic service values for %s as: %s ", sensorID, new DelayedString(() -> Arrays.toString(readings) ) );
        // This mapping duplicates the one in makeDoubleResult, so a new code must be added in both
        // places.
        switch( readingType )
        {
        case 16:
            for (int i = 0; i < readings.length; i++) {
                result[i] = readings[i].distance;
            }
            break;
        case 17:
            for (int i = 0; i < readings.length; i++) {
                result[i] = readings[i].travelTime;
            }
            break;
        case 18:
            for (int i = 0; i < readings.length; i++) {
                result[i] = readings[i].averageSpeed;
            }
            break;
        case 19:
            for (int i = 0; i < readings.length; i++) {
                result[i] = readings[i].baseTravelTime;
            }
            break;
        case 20:
            for (int i = 0; i < readings.length; i++) {
                result[i] = readings[i].baseAverageSpeed;
            }
            break;
        // Unlike the no-data case, an unsupported type only logs and adds no error to the record.
        default:
            Log.warn(LOG_ID, new StringBuilder().append("Trying to get ").append(readingType).append(" readings from a traffic service is not supported.").toString());
            return new DoubleArrayResult(new double[0], false, this);
        }
        Log.trace(LOG_ID, "for %s returning %s", sensorID, result );
        // Unlike the failure paths, this return passes no false flag or node reference.
        return new DoubleArrayResult(result);
    }

    private DoubleResult getLatestValue(ExecutionRecord record)
    {
	Log.debug(LOG_ID,"getLatestValue");

	// Only the single most recent reading is considered; older readings are never searched as a
	// fallback.
	TransientTrafficAwareRouteServiceReading reading = TransientTrafficAwareRouteServiceReading.getMostRecentReading(record.organizationID, sensorID);
	DoubleResult ret = null;

	// For example, a reading 240000 ms old passes, while one 360000 ms old exceeds 300000 and
	// takes the error path.
	if (reading != null && (System.currentTimeMillis() - reading.date) <= dataWindow) 
	    ret = makeDoubleResult(reading, readingType);
	else {

	    if( reading == null ) {
		Log.debug(LOG_ID, new StringBuilder().append("!!!!!!!!! we have no traffic service readings for ").append(sensorID).toString());
	    } else {
		Log.debug(LOG_ID, new StringBuilder().append("!!!!!!!!! traffic service reading for ").append(sensorID)
			  .append(" is ").append(System.currentTimeMillis() - reading.date)
			  .append(". Data window is ").append(dataWindow).toString());   
	    }

	    ExecutionRecord.ExecutionError err = new ExecutionRecord.ExecutionError();
	    err.sourceID = sensorID;
	    // The too-old message shows the reading's own timestamp, formatted in the JVM default time
	    // zone.
	    err.error = reading == null ? "No traffic service data available."
		: new StringBuilder().append("Traffic service data is too old ")
		.append(new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(reading.date)).toString();
            synchronized (record) {
                record.errors.add(err);
            }
	    ret = new DoubleResult(0,false,this);
	}
	Log.debug(LOG_ID,new StringBuilder().append("most recent reading for ").append(sensorID).append(" is %f").toString(), ret.value);

	// A sensor reading is logged on every call, including failures, where the value is 0.
	ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
	r.id = sensorID;
	r.value = ret.value;
        synchronized (record) {
            record.sensorReadings.add(r);
        }

	return ret;
    }

    private DoubleResult makeDoubleResult(TransientTrafficAwareRouteServiceReading reading, int ReadingType)
    {
	// The switch below reads the node's readingType field to choose the value.
	DoubleResult ret = new DoubleResult(0);
	switch( readingType )
	{
	case 16:
	    ret.value = reading.distance;
	    break;
	case 17:
	    ret.value = reading.travelTime;
	    break;
	case 18:
	    ret.value = reading.averageSpeed;
	    break;
	case 19:
	    ret.value = reading.baseTravelTime;
	    break;
	case 20:
	    ret.value = reading.baseAverageSpeed;
	    break;
	default:
	    Log.warn(LOG_ID,new StringBuilder().append("Trying to get a ").append(readingType).append(" reading from a traffic service is not supported.").toString());
	    ret = new DoubleResult(0,false,this);
	}
	return ret;
    }


    @Override
    public GpsPosition getPosition(ExecutionRecord r) {
        // Coordinates come from the stored SmartzoneSensor; its sensor description is preferred
        // over its source, and null is returned when neither is present or no entity is found.
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);
        if(sensor == null)
        {
            Log.error(LOG_ID, "Unable to get the sensor location. This should probably take the execution record");
            return null;
        }
        if(sensor.sensor != null)
        {
            return new GpsPosition(sensor.sensor.latitude, sensor.sensor.longitude, 10);
        }
        else
        if(sensor.source != null)
        {
            return new GpsPosition(sensor.source.latitude, sensor.source.longitude, 10);
        }
        return null;
    }
}
