package com.seltanex.its;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will find the maximum value from a list of inputs
 *
 *
 */
public class FunctionNodeMax extends FunctionNode {

    /**
     * Passing null to the copying super constructor throws, so this constructor fails.
     */
    public FunctionNodeMax() {
        super(null);
    }

    public FunctionNodeMax(List<DataProviderNode> sources) {
        super(sources);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) { // This calculates the max value right now.  TODO: Should this be broken into its own class? Is it worth it?
        // Needs at least one input; the first input's value starts the maximum.
        DoubleResult result = nodes.get(0).getValue(record);
        
        double max = result.value;
        
        ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        // The invalid sensors of every input are collected, so any one invalid input makes the
        // maximum invalid.
        if(result.invalidSensors!=null)
            failed_sensors.addAll(result.invalidSensors);

        for (int i = 1; i < nodes.size(); i++) {
            DoubleResult r = nodes.get(i).getValue(record);
            if(r.invalidSensors!=null)
                failed_sensors.addAll(r.invalidSensors);
            // Values from invalid inputs still take part, so the number is returned alongside
            // valid=false.
            max = Math.max(max, r.value);
        }

        return new DoubleResult(max, failed_sensors.size() == 0, failed_sensors);
    }

    /**
     * Return the list of nodes that this sensor depends on
     *
     * @return a list of dependencies Nodes of this sensor
     */
    @Override
    public List<DataProviderNode> getDependencies() {
        // Returns the live input list.
        return nodes;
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
        // The first input is seen twice in the loop, which cannot change a maximum; inputs 2, 7, 5
        // give 7.
        double max = values[0].values[index];
        for (DoubleArrayResult v : values) {
            max = Double.max(max, v.values[index]);
        }
        return max;
    }
}
