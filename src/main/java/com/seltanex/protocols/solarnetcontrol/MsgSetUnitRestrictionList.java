package com.seltanex.protocols.solarnetcontrol;

/**
 * Restricts the account accountID to the units in list (an empty list lifts the restriction).
 * organization names another organization (sysadmins only).
 */
public class MsgSetUnitRestrictionList extends SolarNetControlMessage {

	public final static int ID = 21;

	public String organization;
	public String accountID;
	public String[] list;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.setUnitRestrictionList(this);
	}
}
