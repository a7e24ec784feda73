/*
 * Combines several boolean conditions with a logical AND. Every source is evaluated, with no early
 * exit, so each one can contribute its invalid sensors. The result is true only if no source
 * returned false, and it is valid only when the gathered list of invalid sensors is empty, so
 * value and validity are independent. With no sources the result is true and valid. getValue gives
 * the same outcome as 1 or 0. Source ID, name and position come from the first source, so an empty
 * list makes them throw IndexOutOfBoundsException.
 */
package com.seltanex.its;

import com.seltanex.util.GpsPosition;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Collection;

public class NotificationConditionAnd extends BooleanNode {
    ArrayList<BooleanNode> sources;
    public static boolean debug = false;

    public NotificationConditionAnd(Collection<BooleanNode> sources) {
	this.sources = new ArrayList<>(sources);
    }

    @Override
    public DoubleResult getValue(ExecutionRecord record) {
	ArrayList<SensorNode> failed_sensors = new ArrayList<>();
	boolean ret = true;
	for (BooleanNode s : this.sources) {
	    BooleanResult r = s.getBooleanValue(record);
	    if (!r.value) { ret=false; }
	    if (r.invalidSensors != null) {
		failed_sensors.addAll(r.invalidSensors);
	    }
	}
	return new DoubleResult(ret?1:0, failed_sensors.size()==0,failed_sensors);
    }

    @Override
    public BooleanResult getBooleanValue(ExecutionRecord record) {
	boolean ret = true;
	ArrayList<SensorNode> failed_sensors = new ArrayList<>();
	for (BooleanNode s : this.sources) {
	    if(debug) Log.info("NotificationConditionAnd","evaluating %s", s);
	    BooleanResult r = s.getBooleanValue(record);
	    if (!r.value) {
		ret = false;
	    }
	    if (r.invalidSensors != null) {
		failed_sensors.addAll(r.invalidSensors);
	    }
	}
	return new BooleanResult(ret,failed_sensors.size()==0,failed_sensors);
    }

    @Override
    public String toString() {
	return "{AND: "+this.sources+"}";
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
