package com.seltanex.protocols.carrier;

/**
 * Keep-alive between pool servers; carries nothing.
 */
public class MsgPing extends CarrierControlPacket {
	public static final int ID = 4;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.ping(this); }
}
