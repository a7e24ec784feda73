package com.seltanex.its;

/**
 * A node which holds a boolean outcome.
 *
 */
public abstract class BooleanNode extends DataProviderNode {

    public BooleanNode() {}


    /**
     * The main method for asking for the value that this is computing.
     *
     * @return A BooleanResult with the result of the computation.
     */
    public BooleanResult getBooleanValue(ExecutionRecord record) {
        // Any value above 0.5 counts as true, so 1.0 and 0.0 from condition nodes map to true and
        // false.
        DoubleResult value = this.getValue(record);
        return new BooleanResult((value.value > 0.5) ? true: false, value.valid, value.invalidSensors);
    }

    /**
     * Gets the double values of the sensors underlying this node.
     *
     * @param startTime start of the range, exclusive
     * @param stopTime end of the range, inclusive
     * @return null
     */
    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime) {
        // Boolean nodes have no time series, so callers of getValues must handle null.
        return null;
    }
}
