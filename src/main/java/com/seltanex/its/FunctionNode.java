package com.seltanex.its;

import com.seltanex.util.GpsPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will compute a new quantity from the values of its inputs. The
 * inputs could be constant values, sensor values, or values from other function
 * nodes.
 *
 *
 */
public abstract class FunctionNode extends DataProviderNode {

    public String id;

    @Override
    public String getSourceID() {
        // Reports the first input's source, so with several inputs the other sources are not
        // named.
        return nodes.get(0).getSourceID();
    }

    @Override
    public String getSourceName() {
        // Like getSourceID, named after the first input.
        return nodes.get(0).getSourceName();
    }

    @Override
    public GpsPosition getPosition(ExecutionRecord context) {
        // The position of the first input.
        return nodes.get(0).getPosition(context);
    }


    /**
     * Shares the order of the list given to the constructor; function and getSourceID treat index
     * 0 as the primary input.
     */
    protected ArrayList<DataProviderNode> nodes; // These are the inputs to the function

    public FunctionNode(List<DataProviderNode> sources) {
        // The list is copied, so later changes to the caller's list do not affect this node; a
        // null list throws here.
        nodes = new ArrayList<>(sources);
    }

    /**
     * The main method for asking for the value that this is computing.
     *
     * @return A DoubleResult with the result of the computation.
     */
    abstract public DoubleResult getValue(ExecutionRecord record);

    /**
     * Return the list of nodes that this sensor depends on
     *
     * @return a list of dependencies Nodes of this sensor
     */
    public List<DataProviderNode> getDependencies() {
        // Returns the live list, so callers can change this node's inputs.
        return nodes;
    }


    /**
     * Applies the function being implemented to a set of input values.
     *
     * @param index The index into the input array.
     * @param values The input values to the function.
     * @return The result from applying the function.
     */
    protected abstract double function(int index, DoubleArrayResult[] values);

    /**
     * Gets the actual values of the data sets in time order.
     *
     * @param startTime start of the range, exclusive
     * @param stopTime end of the range, inclusive
     * @return the function applied to the inputs, truncated to the shortest input
     */
    @Override
    public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord context) {
        DoubleArrayResult[] values = new DoubleArrayResult[nodes.size()];

        for (int i = 0; i < values.length; i++) {
            values[i] = nodes.get(i).getValues(startTime, stopTime, context);
        }

        // Needs at least one input; the output length is the shortest input, so inputs of lengths
        // 5, 3 and 4 give 3 values.
        int count = values[0].values.length;
        for (int i = 1; i < values.length; i++) {
            if (values[i].values.length < count) {
                count = values[i].values.length;
            }
        }

        // The invalid sensors of every input are collected, so any one invalid input makes the
        // result invalid.
        ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        for (DoubleArrayResult r : values) {
            if (r.invalidSensors != null)
                failed_sensors.addAll(r.invalidSensors);
        }
        double[] ret = new double[count];
        for (int i = 0; i < count; i++) {
            ret[i] = function(i, values);
        }
        return new DoubleArrayResult(ret, failed_sensors.size() == 0, failed_sensors);
    }

}
