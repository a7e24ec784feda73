/*
 * Routes a client's history request for one sensor and time range to a transient reading store.
 * The store is chosen from a numeric reading type and, for radar, from the sensor's own stored
 * type. getReadings is the entry point, and it calls getRadarRange for the radar reading types.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.SmartzoneSensor;

public class SmartZoneSensors
{
    private final static boolean debug = true;

    public static final String LOG_ID = "SmartZoneSensors";
    
    /**
     * Types 0 and 6 to 14 go to radar and types 1 to 5 to travel time. Any other type gets an
     * error log and an empty result.
     */
    public static ItsSensorReading[] getReadings(int readingType, String sensorID, long startDate, long endDate, int lane)
    {
        switch (readingType)
        {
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

                if (debug) Log.info(LOG_ID, "Client requested radar history for " + sensorID + " of type " + readingType);

                return getRadarRange(sensorID, startDate, endDate);

            // Types 1, 2 and 3 have no return of their own, so type 1 writes its log line and the
            // next two before the travel-time log line and query.
            case 1:

                Log.info(LOG_ID, "Client requested thermometer history!");

            case 2:

                Log.info(LOG_ID, "Client requested calendar history!");

            case 3:

                Log.info(LOG_ID, "Client requested time history!");
                
            case 4:
            case 5:
    
                // all of the above fall through to the travel time history
                if (debug) Log.info(LOG_ID, "Client requested bluetooth travel time history for " + sensorID);
    
                return TransientTravelTimeReading.getRange(sensorID, startDate, endDate);

            default:

                Log.error(LOG_ID, "Client requested history for a reading of type " + readingType + " for " + sensorID);

                return ItsSensorReading.NULL_ARRAY;
        }
    }
    
    private static ItsSensorReading [] getRadarRange(String sensorID, long startDate, long endDate)
    {
        // Returns the shared empty result if getSensor finds no sensor for this id. Only type 1 maps
        // to sidefire; every other type is served as doppler.
        SmartzoneSensor sensor = SmartzoneSensor.getSensor(sensorID);

        if (sensor == null) return ItsSensorReading.NULL_ARRAY;

        // The radar kind comes from the stored sensor, not from the request. For one sensor,
        // reading types 0 and 6 to 14 all return the same data.
        int radar_type = sensor.type;

        switch (radar_type)
        {
            // sidefire radar
            case 1:

                return TransientSidefireRadarReading.getRange(sensorID, startDate, endDate);

            default:
                
                return TransientDopplerRadarReading.getRange(sensorID, startDate, endDate);
        }
    }

}
