package com.seltanex.protocols.carrier;

/**
 * Tells the pool that the server hostname is down.
 */
public class MsgServerIsDown extends CarrierControlPacket {
	public static final int ID = 9;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.serverDown(this); }

	public String hostname;
}
