package com.seltanex.protocols.carrier;

/**
 * An organization was created (update false) or changed (update true).
 */
public class MsgNewOrganization extends CarrierControlPacket {
	public static final int ID = 16;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.newOrganization(this); }

	public String orgID;
	public boolean update;
}
