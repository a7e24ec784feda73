package com.seltanex.protocols.carrier;

/**
 * A server accepts the nomination of host as leader.
 */
public class MsgAcceptNomination extends CarrierControlPacket {
	public static final int ID = 5;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.acceptNomination(this); }

	public String host;
}
