/*
 * Carries a true/false outcome together with the validity flag and invalid-sensor list inherited
 * from Result.
 */
package com.seltanex.its;

import java.util.ArrayList;

public class BooleanResult extends Result {

	boolean value;

	/**
	 * Counts as valid, with no invalid sensors added.
	 */
	public BooleanResult(boolean b) {
		this.value = b;
		this.valid = true;
	}

	public BooleanResult(boolean b, boolean validity, SensorNode... nodes) {
		this.value = b;
		this.valid = validity;
		for(SensorNode s : nodes) {
			invalidSensors.add(s);
		}
	}

	public BooleanResult(boolean b, boolean validity, ArrayList<SensorNode> nodes) {
		this.value = b;
		this.valid = validity;
		// A null list adds nothing and leaves the inherited list as it was.
		if(nodes!=null) {
			invalidSensors.addAll(nodes);
		}
	}

	public boolean toBoolean() {
		return value;
	}
	
}
