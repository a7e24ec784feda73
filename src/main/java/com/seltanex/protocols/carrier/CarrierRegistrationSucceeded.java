package com.seltanex.protocols.carrier;

/**
 * Reply to CarrierConnectToUnit: the channel is open to the unit. protocolVersion is the
 * SecureProtocol version the far end speaks on it.
 */
public class CarrierRegistrationSucceeded extends CarrierControlPacket {
	public static final int ID = 15;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.registrationSucceeded(this); }

	public String unitID;
	public int channelID;
	public int protocolVersion;

	public CarrierRegistrationSucceeded() {
	}

	/**
	 * Echoes the unit and channel of the request so the waiting registration can be matched.
	 */
	public CarrierRegistrationSucceeded(CarrierConnectToUnit msg) {
		unitID = msg.unitID;
		channelID = msg.channelID;
	}

	@Override public String toString() {
		return "{" + channelID + " => " + unitID + " v" + protocolVersion + "}";
	}
}
