package com.seltanex.its;

/**
 * A node that provides double data. It could be a single or multiple sensors, a simple or compound function, etc.
 *
 */
public abstract class DataProviderNode extends ScenarioNode {

    /**
     * Composite nodes return the ID of one input (FunctionNode uses its first), so this names a
     * source only when there is exactly one.
     */
    public abstract String getSourceID(); // This will return an ID if there is a single source of the data.

    /**
     * Gets the current value of the scenario element in question.
     * @return the value (as a double) and information relevant to the validity of the result.
     */
    public abstract DoubleResult getValue(ExecutionRecord record);

    /**
     * Gets the actual values of the data sets in time order.
     * @param startTime start of the time period, exclusive
     * @param stopTime end of the time period, inclusive
     * @return the values for the node and information relevant to their validity.
     */
    public abstract DoubleArrayResult getValues(long startTime, long stopTime);
}
