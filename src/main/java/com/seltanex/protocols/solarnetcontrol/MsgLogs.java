package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.LogEntry;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Answer to MsgGetLogs: the log entries, and the user names of the accounts they mention, keyed
 * by account id.
 */
public class MsgLogs extends SolarNetControlMessage {

	public final static int ID = 20;

	public ArrayList<LogEntry> log;
	public HashMap<String, String> accounts;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.logs(this);
	}
}
