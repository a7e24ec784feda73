/*
 * Message 41 carries one ExecutionRecord to the handler's executionRecord method and adds no logic
 * of its own.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.its.ExecutionRecord;

public class MsgExecutionRecord extends SolarNetControlMessage {

	public final static int ID = 41;
	
	public ExecutionRecord executionRecord;
	
	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.executionRecord(this);
	}
	
}
