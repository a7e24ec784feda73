/*
 * Base for node results: a validity flag and the sensors that made the result invalid.
 */
package com.seltanex.its;

import java.util.ArrayList;

public abstract class Result {
	public boolean valid;
	public ArrayList<SensorNode> invalidSensors = new ArrayList<>();
}
