package com.seltanex.protocols.solarnetcontrol;

/**
 * Registers the connection for the live push of SmartZone execution records.
 */
public class MsgExecutionRecordsMonitoring extends SolarNetControlMessage {

	public final static int ID = 59;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.executionRecordsMonitoring(this);
	}
}
