package com.seltanex.protocols.carrier;

/**
 * Ends the unit query queryID.
 */
public class MsgCancelUnitQuery extends CarrierControlPacket {
	public static final int ID = 46;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.cancelUnitQuery(this); }

	public String queryID;
}
