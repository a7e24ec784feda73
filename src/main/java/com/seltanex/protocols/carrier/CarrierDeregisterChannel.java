package com.seltanex.protocols.carrier;

/**
 * Tells the far end that a channel has been closed, so it drops it too.
 */
public class CarrierDeregisterChannel extends CarrierControlPacket {
	public static final int ID = 37;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.deregisterChannel(this); }

	public int channelID;

	@Override public String toString() { return "{close " + channelID + "}"; }
}
