package com.seltanex.its;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will find the average value of a list of inputs
 *
 *
 */
public class FunctionNodeAverage extends FunctionNode {

    public FunctionNodeAverage(List<DataProviderNode> sources) {
        super(sources);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) { // This calculates the average value right now.
        ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        double sum = 0.0;
        for (DataProviderNode n : nodes) {
            DoubleResult r = n.getValue(record);
            if(r.invalidSensors!=null)
                failed_sensors.addAll(r.invalidSensors);
            sum += r.value;
        }

        return new DoubleResult(sum / nodes.size(), failed_sensors.size() == 0, failed_sensors);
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
        double sum = 0.0;
        for (DoubleArrayResult v : values) {
            sum += v.values[index];
        }
        return sum / values.length;
    }
}
