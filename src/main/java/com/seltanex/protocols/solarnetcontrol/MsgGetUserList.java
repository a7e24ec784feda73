package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the user accounts of the current organization, or of the organization named by
 * organization. Answered with MsgUserList and then a MsgResponse.
 */
public class MsgGetUserList extends SolarNetControlMessage {

	public final static int ID = 7;

	public String organization;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.getUserList(this);
	}
}
