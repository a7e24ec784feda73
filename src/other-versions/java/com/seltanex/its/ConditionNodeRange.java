/*
 * Tests whether one source value lies in the closed range from minValue to maxValue, giving 1.0 or
 * true inside and 0.0 or false outside, while keeping the source's validity and invalid sensors.
 */
package com.seltanex.its;

/**
 * Evaluates to true iff the source data is within a range given by the minimum and maximum values.
 *
 */
public class ConditionNodeRange extends BooleanNode {

    private final double minValue;
    private final double maxValue;
    private final DataProviderNode source;

    public ConditionNodeRange(DataProviderNode sourceNode, double min, double max) {
        source = sourceNode;
        minValue = min;
        maxValue = max;
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) {
        DoubleResult val = source.getValue(record);
        // The source's own result object is overwritten; with min 10 and max 20, a reading of 20
        // becomes 1.0 and 20.5 becomes 0.0.
        val.value = (minValue <= val.value && val.value <= maxValue) ? 1.0 : 0.0;
        return val;
    }

    @Override
    public BooleanResult getBooleanValue(ExecutionRecord record) {
        DoubleResult val = source.getValue(record);
        return new BooleanResult((minValue <= val.value && val.value <= maxValue) ? true : false, val.valid, val.invalidSensors);
    }

    @Override
    public String toString() {
        return "{" + minValue + " < " + source + " < " + maxValue + "}";
    }

    @Override
    public String getSourceID() {
        return source.getSourceID();
    }
}
