package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks the server to turn on debugging of the unit unitID.
 */
public class MsgDebugUnit extends SolarNetControlMessage {

	public final static int ID = 28;

	public String unitID;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.debugUnit(this);
	}
}
