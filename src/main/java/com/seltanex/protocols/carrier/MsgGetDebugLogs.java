package com.seltanex.protocols.carrier;

/**
 * Asks for the list of client debug logs of the last window milliseconds, or, with logID set,
 * for one log.
 */
public class MsgGetDebugLogs extends CarrierControlPacket {
	public static final int ID = 25;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.getDebugLogs(this); }

	public String logID;
	public long window;
}
