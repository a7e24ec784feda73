/*
 * Sends one status message to the handler's statusMessage; the no-argument constructor leaves the
 * message null.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.solarnet.SolarNetStatusMessageCenter;

public class MsgSetStatusMessage extends CarrierControlPacket {
	public static final int ID = 36;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.statusMessage(this); }

	public SolarNetStatusMessageCenter.StatusMessage message;
	
	public MsgSetStatusMessage() {
		message = null;
	}
	
	public MsgSetStatusMessage(SolarNetStatusMessageCenter.StatusMessage message) {
		this.message = message;
	}
}
