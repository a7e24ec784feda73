package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Connectedness report for units between startDate and endDate; the reply maps each unit to its
 * periods without connection.
 */
public class MsgReportConnectedness extends SolarNetControlMessage {

	public final static int ID = 50;

	public boolean query;
	public String[] units;
	public long startDate;
	public long endDate;
	public HashMap<String, ArrayList<ConnectionReport>> map;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.reportConnectedness(this);
	}

	/**
	 * One period without connection: when it began, how long it lasted, and whether the unit was
	 * connected again by the end of the window.
	 */
	public static class ConnectionReport {
		public String unit;
		public boolean connected;
		public long time;
		public long disconnectLength;
	}
}
