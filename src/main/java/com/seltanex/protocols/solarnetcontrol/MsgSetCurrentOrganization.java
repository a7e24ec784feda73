package com.seltanex.protocols.solarnetcontrol;

/**
 * Switches the connection to the organization keyed by organization (sysadmins only).
 */
public class MsgSetCurrentOrganization extends SolarNetControlMessage {

	public final static int ID = 12;

	public String organization;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.setCurrentOrganization(this);
	}
}
