package com.seltanex.protocols.carrier;

/**
 * A user account of an organization was created (update false) or changed (update true).
 */
public class MsgUserAccountChanged extends CarrierControlPacket {
	public static final int ID = 17;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.userAccountChanged(this); }

	public String orgID;
	public String accountID;
	public boolean update;
}
