package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display history report for units between startDate and endDate; the reply maps each unit to
 * the messages it displayed.
 */
public class MsgReportDisplayHistory extends SolarNetControlMessage {

	public final static int ID = 51;

	public boolean query;
	public String[] units;
	public long startDate;
	public long endDate;
	public HashMap<String, ArrayList<MessageReport>> map;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.reportDisplayHistory(this);
	}

	/**
	 * One displayed message.
	 */
	public static class MessageReport {
		public long date;
		public String message;
		public boolean beacon;
	}
}
