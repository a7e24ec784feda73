package com.seltanex.its;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Does a temporal average of a sensor
 *
 *
 */
public class FunctionNodeTemporalAverage extends FunctionNode {

    long timePeriod;

    /**
     * Passing null to the copying super constructor throws, so this constructor fails.
     */
    public FunctionNodeTemporalAverage() {
        super(null);
    }

    public FunctionNodeTemporalAverage(DataProviderNode source, int period) {
        super(new ArrayList<>(Arrays.asList(source)));
        // period is in seconds and stored in milliseconds; 30 becomes 30000.
        this.timePeriod = period * 1000L;
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) { // This calculates the average value over the last N seconds

        long now = System.currentTimeMillis();

        // Covers the last timePeriod ms, start excluded and now included.
        DoubleArrayResult values = nodes.get(0).getValues(now - timePeriod, now, record);

        // An invalid window returns 0.0 marked invalid, and no sensor reading is logged.
        if (!values.valid) {
            return new DoubleResult(0.0, false, values.invalidSensors);
        }

        // An empty window has no average, so it returns 0.0 marked invalid when no values fall in the period.
        if (values.values.length == 0) {
            return new DoubleResult(0.0, false, values.invalidSensors);
        }
        double ret = Arrays.stream(values.values).average().getAsDouble();
        
        ExecutionRecord.SensorReading r = new ExecutionRecord.SensorReading();
        r.id = nodes.get(0).getSourceID();
        r.value = ret;
        // The record is shared, so the reading is added under its lock.
        synchronized( record ) {
            record.sensorReadings.add(r);
        }
        
        // A fresh result is valid with no invalid sensors, since invalid windows already returned.
        return new DoubleResult(ret);
    }

    /**
     * Applies the function being implemented to a set of input values.
     *
     * @param index The index into the input array.
     * @param values The input values to the function.
     * @return The result from applying the function.
     */
    @Override
    protected double function(int index, DoubleArrayResult[] values) {
        // With one input, the temporal series is passed through unchanged.
        return values[0].values[index];
    }
}
