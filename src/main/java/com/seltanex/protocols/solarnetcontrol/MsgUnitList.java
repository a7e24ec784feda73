package com.seltanex.protocols.solarnetcontrol;

/**
 * The units of one organization, each described as a MsgCreateUnit.
 */
public class MsgUnitList extends SolarNetControlMessage {

	public final static int ID = 6;

	public String organization;
	public MsgCreateUnit[] units;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.unitList(this);
	}
}
