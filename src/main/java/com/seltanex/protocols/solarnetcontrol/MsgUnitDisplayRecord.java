package com.seltanex.protocols.solarnetcontrol;

/**
 * Display history of unit unitID between startDate and endDate (epoch ms). reportQuery marks
 * requests made for the performance report.
 */
public class MsgUnitDisplayRecord extends SolarNetControlMessage {

	public final static int ID = 49;

	public String unitID;
	public long startDate;
	public long endDate;
	public boolean reportQuery;
	public MessageData[] messageRecords;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.displayRecords(this);
	}

	/**
	 * One displayed message: when, its text, and whether a beacon annotation was on.
	 */
	public static class MessageData {
		public long date;
		public String message;
		public boolean beacon;
	}
}
