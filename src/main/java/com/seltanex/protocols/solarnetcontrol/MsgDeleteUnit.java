package com.seltanex.protocols.solarnetcontrol;

/**
 * Request to delete a unit. The server refuses it (units are marked deleted instead), so the
 * message carries nothing.
 */
public class MsgDeleteUnit extends SolarNetControlMessage {

	public final static int ID = 10;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.deleteUnit(this);
	}
}
