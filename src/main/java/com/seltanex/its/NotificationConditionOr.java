/*
 * Combines several boolean conditions with a logical OR: the result is true when at least one
 * source returns true, and false for an empty list. All sources are still evaluated so every
 * reported invalid sensor is collected, and the result is valid only when none were reported; a
 * true source that reports one invalid sensor plus a false source with none give true but invalid.
 * getValue returns the same outcome as 1 or 0, and ID, name and position come from the first
 * source.
 */
package com.seltanex.its;

import com.seltanex.util.GpsPosition;

import java.util.ArrayList;
import java.util.Collection;

public class NotificationConditionOr extends BooleanNode {
    ArrayList<BooleanNode> sources;

    public NotificationConditionOr(Collection<BooleanNode> sources) {
        this.sources = new ArrayList<>(sources);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) {
	boolean ret = false;
	ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        for (BooleanNode s : this.sources) {
            BooleanResult r = s.getBooleanValue(record);
            if (r.value) {
                ret = true;
            }
	    if (r.invalidSensors != null) {
		failed_sensors.addAll(r.invalidSensors);
	    }
        }
        return new DoubleResult(ret?1:0, failed_sensors.size()==0, failed_sensors);
    }

    @Override
        public BooleanResult getBooleanValue(ExecutionRecord record) {
	boolean ret = false;
	ArrayList<SensorNode> failed_sensors = new ArrayList<>();
        for (BooleanNode s : this.sources) {
            BooleanResult r = s.getBooleanValue(record);
            if (r.value) {
                ret = true;
            }
	    if (r.invalidSensors != null) {
		failed_sensors.addAll(r.invalidSensors);
	    }
        }
        return new BooleanResult(ret, failed_sensors.size()==0, failed_sensors);
    }

    @Override
    public String getSourceID() {
	return sources.get(0).getSourceID();
    }

    @Override
    public String getSourceName() {
	// Named after the first source, like getSourceID.
	return sources.get(0).getSourceName();
    }

    @Override
    public GpsPosition getPosition(ExecutionRecord record) {
	return sources.get(0).getPosition(record);
    }
}
