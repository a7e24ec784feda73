package com.seltanex.protocols.solarnetcontrol;

/**
 * Tells the client that unit unitId lost (lostPower) or regained power at time, with the
 * battery voltage then.
 */
public class MsgLostPower extends SolarNetControlMessage {

	public final static int ID = 60;

	public String unitId;
	public long time;
	public double voltage;
	public boolean lostPower;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.lostPower(this);
	}
}
