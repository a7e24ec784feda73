package com.seltanex.protocols.carrier;

/**
 * Portal request to reconnect unit unitID at once; status tells the outcome.
 */
public class MsgReconnectRequested extends CarrierControlPacket {
	public static final int ID = 44;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.reconnectRequested(this); }

	public String unitID;
	public String status;
}
