package com.seltanex.protocols.carrier;

/**
 * The server hostname asks to leave the server pool.
 */
public class MsgImLeavingTheServerPool extends CarrierControlPacket {
	public static final int ID = 10;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.leaving(this); }

	public String hostname;
}
