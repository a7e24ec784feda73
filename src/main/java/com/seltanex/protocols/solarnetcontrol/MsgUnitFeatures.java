package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks which features the current unit has; the reply fills hasDopplerRadar.
 */
public class MsgUnitFeatures extends SolarNetControlMessage {

	public final static int ID = 48;

	public boolean hasDopplerRadar;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.unitFeatures(this);
	}
}
