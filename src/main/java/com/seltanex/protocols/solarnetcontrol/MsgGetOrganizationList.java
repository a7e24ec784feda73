package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the organization list (sysadmins only); answered with MsgOrganizationList and a
 * MsgResponse.
 */
public class MsgGetOrganizationList extends SolarNetControlMessage {

	public final static int ID = 15;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.getOrganizationList(this);
	}
}
