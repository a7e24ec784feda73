package com.seltanex.its;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will find the minimum value from a list of inputs
 *
 *
 */
public class FunctionNodeMin extends FunctionNode {

    /**
     * Passing null to the copying super constructor throws, so this constructor fails.
     */
    public FunctionNodeMin() {
        super(null);
    }

    public FunctionNodeMin(List<DataProviderNode> sources) {
        super(sources);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) { // This calculates the min value right now.  TODO: Should this be broken into its own class? Is it worth it?
        // Needs at least one input; the first input's value starts the minimum.
        DoubleResult result = nodes.get(0).getValue(record);

        ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        // Invalid sensors are merged from every input, so one bad input makes the result invalid.
        if(result.invalidSensors!=null)
            failed_sensors.addAll(result.invalidSensors);

        double min = result.value;
        for (int i = 1; i < nodes.size(); i++) {
            DoubleResult r = nodes.get(i).getValue(record);
            if(r.invalidSensors!=null)
                failed_sensors.addAll(r.invalidSensors);
            // Invalid inputs still affect the minimum that is returned.
            min = Math.min(min, r.value);
        }

        return new DoubleResult(min, failed_sensors.size() == 0, failed_sensors);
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
        // The first input is compared with itself too, which is harmless; inputs 4, 1, 9 give 1.
        double min = values[0].values[index];
        for (DoubleArrayResult v : values) {
            min = Double.min(min, v.values[index]);
        }
        return min;
    }
}
