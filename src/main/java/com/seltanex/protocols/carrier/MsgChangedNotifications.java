package com.seltanex.protocols.carrier;

/**
 * The notification settings of these units changed.
 */
public class MsgChangedNotifications extends CarrierControlPacket {
	public static final int ID = 19;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.notificationsChanged(this); }

	public String[] unitIDs;
}
