package com.seltanex.protocols.carrier;

/**
 * Asks the leader to rebalance the organizations over the servers; missingAssignments says some
 * organizations have no server.
 */
public class MsgRequestRebalancing extends CarrierControlPacket {
	public static final int ID = 22;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.rebalanceRequested(this); }

	public boolean missingAssignments;
}
