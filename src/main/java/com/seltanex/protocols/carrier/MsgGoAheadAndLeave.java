package com.seltanex.protocols.carrier;

/**
 * The leader lets the server hostname leave the pool.
 */
public class MsgGoAheadAndLeave extends CarrierControlPacket {
	public static final int ID = 11;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.goAheadAndLeave(this); }

	public String hostname;
}
