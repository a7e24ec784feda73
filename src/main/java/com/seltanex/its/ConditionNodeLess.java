/*
 * Turns a source node's number into a condition that holds when the number is strictly below
 * threshold. Validity, invalid sensors, IDs and position all come from the source.
 */
package com.seltanex.its;

import com.seltanex.util.GpsPosition;

public class ConditionNodeLess extends BooleanNode {
	
	DataProviderNode source;
	double threshold;

	public ConditionNodeLess(DataProviderNode source, double t) {
		this.source = source;
		this.threshold = t;
	}

	@Override
	public DoubleResult getValue(ExecutionRecord r) {
		DoubleResult result = source.getValue(r);
		// Overwrites the value in the source's own DoubleResult, so its validity is kept. With
		// threshold 10, a value of 10 gives 0 because the test is strict.
		result.value = result.value < threshold ? 1 : 0;
		return result;
	}

	@Override
	public BooleanResult getBooleanValue(ExecutionRecord r) {
		DoubleResult result = source.getValue(r);
		return new BooleanResult(result.value < threshold, result.valid, result.invalidSensors);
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
