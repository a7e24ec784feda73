package com.seltanex.protocols.carrier;

/**
 * Asks for the mobile notification types of user userID on device clientMobileID.
 */
public class MsgGetMobileNotifications extends CarrierControlPacket {
	public static final int ID = 41;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.getNotifications(this); }

	public String userID;
	public String clientMobileID;
	public String notifications;
}
