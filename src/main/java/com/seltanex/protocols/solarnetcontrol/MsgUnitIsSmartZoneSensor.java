package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks whether the current unit is a SmartZone sensor; the reply fills isSmartZoneSensor.
 */
public class MsgUnitIsSmartZoneSensor extends SolarNetControlMessage {

	public final static int ID = 57;

	public boolean isSmartZoneSensor;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.unitIsSmartZoneSensor(this);
	}
}
