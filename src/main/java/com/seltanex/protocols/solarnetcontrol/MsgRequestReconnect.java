package com.seltanex.protocols.solarnetcontrol;

/**
 * Asks the server to reconnect the current unit at once.
 */
public class MsgRequestReconnect extends SolarNetControlMessage {

	public final static int ID = 23;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.reconnect(this);
	}
}
