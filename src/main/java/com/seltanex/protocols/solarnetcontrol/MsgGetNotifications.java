package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the notification settings of the logged-in account; answered with
 * MsgSetNotifications.
 */
public class MsgGetNotifications extends SolarNetControlMessage {

	public final static int ID = 18;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.getNotifications(this);
	}
}
