package com.seltanex.protocols.solarnetcontrol;

/**
 * Performance history of a unit for the performance report (reportQuery set). The protocol has no
 * wire id for it, so it is only handed to handlers locally.
 */
public class MsgUnitPerformanceHistory extends SolarNetControlMessage {

	public boolean reportQuery;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.performanceHistory(this);
	}
}
