package com.seltanex.protocols.carrier;

import java.util.ArrayList;
import java.util.Date;

/**
 * Answer to MsgGetDebugLogs: the list of logs, or the text of one log.
 */
public class MsgDebugLog extends CarrierControlPacket {
	public static final int ID = 26;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.debugLog(this); }

	public ArrayList<LogDescription> list;
	public String log;

	/**
	 * One stored client debug log.
	 */
	public static class LogDescription {
		public String id;
		public String organization;
		public String username;
		public String clientAddress;
		public long startDate;
		public long endDate;

		@Override public String toString() {
			return organization + "." + username + " (" + clientAddress + ") " + new Date(startDate);
		}
	}
}
