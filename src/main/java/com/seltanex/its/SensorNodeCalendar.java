/*
 * Acts as a time source for rule evaluation rather than a physical sensor: a single value is the
 * current wall-clock time in milliseconds, and a ranged request echoes its bounds back. It has no
 * location, so position requests log an error and yield null.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

public class SensorNodeCalendar extends SensorNode
{
    public static final String LOG_ID = "SensorNodeRadar";

    public SensorNodeCalendar(String ruleID)
    {
        super(ruleID);
        
        Log.trace(LOG_ID, "creating calendar node %s", ruleID);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record)
    {
        long currentTimeMillis = System.currentTimeMillis();
        // The long epoch milliseconds are widened to double, which holds values of this size
        // exactly.
        DoubleResult result = new DoubleResult(currentTimeMillis);
        Log.trace(LOG_ID, "getValue returning %d", result);
        return result;
    }
    
	@Override
	public String getSourceID() {
		return "Calendar";
	}

	@Override
	public String getSourceName() {
		return "Calendar";
	}


   @Override
    public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord r)
    {
        // Always two elements, startTime then stopTime, so (1000, 2000) yields [1000.0, 2000.0];
        // no error is added to the record.
        double[] resultArray = new double[2];

        resultArray[0] = startTime;
        resultArray[1] = stopTime;
        DoubleArrayResult result = new DoubleArrayResult(resultArray);
        Log.trace(LOG_ID, "getValue returning %d, %d", resultArray[0], resultArray[1]);
        return result;
    }

	@Override
	public GpsPosition getPosition(ExecutionRecord r) {
		Log.error(LOG_ID, "Why is something requesting the GPS position of a calendar???");
		return null;
	}
}
