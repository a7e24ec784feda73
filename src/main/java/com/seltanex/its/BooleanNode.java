package com.seltanex.its;

/**
 * Boolean nodes give 1 for true and 0 for false through getValue; they have no time series, so
 * getValues returns null.
 */
public abstract class BooleanNode extends DataProviderNode {

	// Return true or false, depending on whether the result is over 0.5
	public BooleanResult getBooleanValue(ExecutionRecord record) {
		DoubleResult rawResult = getValue(record);
		// Validity and the invalid sensor list carry over from the numeric result, so an invalid
		// reading still gives a boolean, flagged as invalid.
		return new BooleanResult(rawResult.value > 0.5, rawResult.valid, rawResult.invalidSensors);
	}
	
	@Override
	public DoubleArrayResult getValues(long startTime, long stopTime, ExecutionRecord record) {
		return null;
	}

}
