package com.seltanex.protocols.carrier;

/**
 * Adds and removes mobile notification types ("::" separated) for user userID on device
 * clientMobileID.
 */
public class MsgSetMobileNotifications extends CarrierControlPacket {
	public static final int ID = 42;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.setNotifications(this); }

	public String userID;
	public String clientMobileID;
	public String addNotifications = "";
	public String delNotifications = "";
	public String result;
}
