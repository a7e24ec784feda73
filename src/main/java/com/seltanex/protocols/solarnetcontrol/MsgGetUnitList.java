package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the unit list of the current organization, or of the organization keyed by
 * organization (honoured only for accounts that may create organizations). Answered with MsgUnitList.
 */
public class MsgGetUnitList extends SolarNetControlMessage {

	public final static int ID = 5;

	public String organization;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.getUnitList(this);
	}
}
