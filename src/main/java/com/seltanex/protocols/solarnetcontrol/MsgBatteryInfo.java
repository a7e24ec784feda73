package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks for the battery state of the current unit; the reply carries the present voltage and the
 * lowest and highest readings of the last 24 hours.
 */
public class MsgBatteryInfo extends SolarNetControlMessage {

	public final static int ID = 33;

	public String unitID;
	public double currentVoltage;
	public double minVoltage;
	public double maxVoltage;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.batteryInfo(this);
	}
}
