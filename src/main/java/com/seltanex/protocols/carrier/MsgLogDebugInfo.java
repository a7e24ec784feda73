package com.seltanex.protocols.carrier;

/**
 * A client sends a piece of its debug log to the server.
 */
public class MsgLogDebugInfo extends CarrierControlPacket {
	public static final int ID = 24;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.logDebugInfo(this); }

	public String logMessage;

	@Override public String toString() { return "{" + (logMessage == null ? 0 : logMessage.length()) + " chars}"; }
}
