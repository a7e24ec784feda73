package com.seltanex.its;

import java.util.ArrayList;

/**
 * Holds a single numeric value plus the validity of the sensors behind it; condition nodes use 1.0
 * and 0.0 for true and false.
 */
public class DoubleResult extends Result {

    // The value to be returned.
    public double value;

    // Constructor for when a DoubleResult is created for the first time (by a node that creates new data).
    public DoubleResult(double v) {
        this.value = v;
        this.valid = true;
    }

    // Constructor for when a DoubleResult is forwarded (by a node that passes on data).
    // Valid should be passed in with the calculated validity (i.e. if the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of all the sensors in this value's ancestry that was invalid.
    public DoubleResult(double v, boolean valid, SensorNode... invalidSensors) {
        this.value = v;
        this.valid = valid;
        // The sensors are appended in the order given; passing none leaves the list empty.
        for(SensorNode s : invalidSensors)
            this.invalidSensors.add(s);
    }

    // Constructor for when forwarding a result over multiple sensors in two (or more) branches of the dependency tree.
    // Valid should be passed in with the calculated validity (i.e. if any of the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of the union of the ancestries that were invalid.
    public DoubleResult(double v, boolean valid, ArrayList<SensorNode> invalidSensors) {
        this.value = v;
        this.valid = valid;
        // A null list is accepted and treated as empty.
        if(invalidSensors!=null)
            this.invalidSensors.addAll(invalidSensors);
    }

    // Wrapper for convenience
    public double toDouble() { return this.value; }
}
