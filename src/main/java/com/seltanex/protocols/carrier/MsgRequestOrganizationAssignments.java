package com.seltanex.protocols.carrier;

/**
 * Asks the leader for the current organization to server assignments.
 */
public class MsgRequestOrganizationAssignments extends CarrierControlPacket {
	public static final int ID = 7;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.requestOrganizationAssignments(this); }
}
