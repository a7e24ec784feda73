package com.seltanex.protocols.solarnetcontrol;

import java.util.HashMap;

/**
 * Connection statistics per signal strength (0..31) over the last window milliseconds, for the
 * secure and the connectionless protocol.
 */
public class MsgConnectionProtocolStats extends SolarNetControlMessage {

	public final static int ID = 53;

	public boolean query;
	public boolean internalReport;
	public boolean debug;
	public long window;
	public HashMap<Integer, ConnectionStatsReportSimple> secureReports;
	public HashMap<Integer, ConnectionStatsReportSimple> connectionlessReports;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.connectionProtocolStats(this);
	}

	/**
	 * connectionType is 0 for the secure protocol and 1 for the connectionless one.
	 */
	public static class ConnectionStatsReportSimple {
		public int connectionType;
		public int totalReads;
		public double connectionPercentage;
	}
}
