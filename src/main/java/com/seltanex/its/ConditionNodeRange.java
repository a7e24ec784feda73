/*
 * Condition that holds when the source value lies between minValue and maxValue, with both ends
 * inclusive. getValue writes 1 or 0 into the source's own result, and getBooleanValue builds a new
 * BooleanResult carrying the source's validity and invalid sensors. IDs and position come from the
 * source.
 */
package com.seltanex.its;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

public class ConditionNodeRange extends BooleanNode {

	private static final String LOG_ID = "ConditionNodeRange";
	
	private final double minValue;
	private final double maxValue;
	private final DataProviderNode source;

	/**
	 * Condition that requires source value between min and max.
	 */
	public ConditionNodeRange(DataProviderNode sourceNode, double min, double max) {
		// A null source is only logged here; it is still stored.
		if(sourceNode == null) {
			Log.error(LOG_ID, "ConditioNodeRange(null, %f, %f)", min, max);
		}
		this.source = sourceNode;
		this.minValue = min;
		this.maxValue = max;
	}

	@Override
	public DoubleResult getValue(ExecutionRecord record) {
		DoubleResult val = source.getValue(record);
		// With min 5 and max 10, the values 5 and 10 both give 1, while 10.5 gives 0.
		val.value = (minValue<=val.value) && (val.value<=maxValue) ? 1 : 0;
		return val;
	}

	@Override
	public BooleanResult getBooleanValue(ExecutionRecord record) {
		DoubleResult val = source.getValue(record);
		return new BooleanResult((minValue<=val.value) && (val.value<=maxValue), val.valid, val.invalidSensors);
	}

	@Override
	public String toString() {
		// Renders as {min < source < max}, using the source's own toString.
		return new StringBuilder("{").append(minValue).append(" < ").append(source).append(" < ").append(maxValue).append("}").toString();
	}

	@Override
	public String getSourceID() {
		return source.getSourceID();
	}

	@Override
	public String getSourceName() {
		return source.getSourceName();
	}
	
	@Override
	public GpsPosition getPosition(ExecutionRecord r) {
		return source.getPosition(r);
	}
	
}
