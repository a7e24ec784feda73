/*
 * Base type for scenario nodes that carry a string ID and act through activate(ExecutionRecord).
 */
package com.seltanex.its;

public abstract class ActorNode extends ScenarioNode {
	
	public static final ActorNode NULL_ARRAY[] = new ActorNode[0];
	
	protected String id;

	public ActorNode(String id) {
		this.id = id;
	}
	
	public abstract void activate(ExecutionRecord record);

	public String getID() {
		return id;
	}
	
}
