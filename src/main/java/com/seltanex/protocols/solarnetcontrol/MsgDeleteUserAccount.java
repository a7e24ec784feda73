package com.seltanex.protocols.solarnetcontrol;

/**
 * Request to delete a user account. The server keeps accounts and marks them deleted
 * instead, so the message carries nothing.
 */
public class MsgDeleteUserAccount extends SolarNetControlMessage {

	public final static int ID = 9;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.deleteUser(this);
	}
}
