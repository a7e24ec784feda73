/*
 * Base for data nodes bound to one ID, which getID exposes; subclasses supply the value.
 */
package com.seltanex.its;

public abstract class SensorNode extends DataProviderNode {

	protected String id;
	
	public SensorNode(String id) {
		super();
		this.id = id;
	}
	
	@Override
	public abstract DoubleResult getValue(ExecutionRecord transientScenarioData);
	
	public String getID() {
		return id;
	}
}
