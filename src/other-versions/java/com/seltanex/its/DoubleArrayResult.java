package com.seltanex.its;

import java.util.ArrayList;

/**
 * Holds a time-ordered series of values plus the validity of the sensors that produced them.
 */
public class DoubleArrayResult extends Result {

    // The value to be returned.
    public double[] values;

    // Constructor for when a DoubleArrayResult is created for the first time (by a node that creates new data).
    public DoubleArrayResult(double[] v) {
        this.values = v;
        this.valid = true;
    }

    // Constructor for when a DoubleArrayResult is forwarded (by a node that passes on data).
    // Valid should be passed in with the calculated validity (i.e. if the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of all the sensors in this value's ancestry that was invalid.
    public DoubleArrayResult(double[] v, boolean valid, SensorNode... invalidSensors) {
        this.values = v;
        this.valid = valid;
        // Each sensor given is appended to the inherited list; none means the result lists no
        // invalid sensors.
        for(SensorNode s : invalidSensors)
            this.invalidSensors.add(s);
    }

    // Constructor for when forwarding a result over multiple sensors in two (or more) branches of the dependency tree.
    // Valid should be passed in with the calculated validity (i.e. if any of the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of the union of the ancestries that were invalid.
    public DoubleArrayResult(double[] v, boolean valid, ArrayList<SensorNode> invalidSensors) {
        this.values = v;
        this.valid = valid;
        // A null list counts as no invalid sensors.
        if(invalidSensors!=null)
            this.invalidSensors.addAll(invalidSensors);
    }
}
