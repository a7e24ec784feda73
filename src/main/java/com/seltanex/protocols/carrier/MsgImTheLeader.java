package com.seltanex.protocols.carrier;

/**
 * The sender announces that it is the leader of the server pool.
 */
public class MsgImTheLeader extends CarrierControlPacket {
	public static final int ID = 6;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.imTheLeader(this); }
}
