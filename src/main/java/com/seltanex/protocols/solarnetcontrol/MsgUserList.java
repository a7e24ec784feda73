package com.seltanex.protocols.solarnetcontrol;

/**
 * The user accounts of one organization.
 */
public class MsgUserList extends SolarNetControlMessage {

	public final static int ID = 8;

	public String organization;
	public MsgUserAccount[] users;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.userList(this);
	}
}
