package com.seltanex.its;

import java.util.ArrayList;

/**
 * Carries a true/false outcome along with the validity of the sensors it came from.
 */
public class BooleanResult extends Result {

    // The value to be returned.
    boolean value;

    // Constructor for when a BooleanResult is created for the first time (by a node that creates new data).
    public BooleanResult(boolean b) {
        this.value = b;
        this.valid = true;
    }

    // Constructor for when a BooleanResult is forwarded (by a node that passes on data).
    // Valid should be passed in with the calculated validity (i.e. if the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of all the sensors in this value's ancestry that was invalid.
    public BooleanResult(boolean b, boolean valid, SensorNode... invalidSensors) {
        this.value = b;
        this.valid = valid;
        // Each sensor passed in is appended to the inherited invalidSensors list; no sensors means
        // an empty list.
        for(SensorNode s : invalidSensors)
            this.invalidSensors.add(s);
    }

    // Constructor for when forwarding a result over multiple sensors in two (or more) branches of the dependency tree.
    // Valid should be passed in with the calculated validity (i.e. if any of the input was invalid, then valid will be false here)
    // InvalidSensors is then a list of the union of the ancestries that were invalid.
    public BooleanResult(boolean b, boolean valid, ArrayList<SensorNode> invalidSensors) {
        this.value = b;
        this.valid = valid;
        // A null list is treated as no invalid sensors.
        if(invalidSensors!=null)
            this.invalidSensors.addAll(invalidSensors);
    }

    // Wrapper for convenience
    public boolean toBoolean() { return this.value; }
}
