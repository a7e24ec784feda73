package com.seltanex.protocols.solarnetcontrol;

/**
 * Sensor debugging of the current unit. queryDigiModem asks for the Digi modem debug text, which
 * comes back in result.
 */
public class MsgUnitSensorDebug extends SolarNetControlMessage {

	public final static int ID = 47;

	public boolean queryDigiModem;
	public String result;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.unitSensorDebug(this);
	}
}
