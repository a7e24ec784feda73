package com.seltanex.protocols.solarnetcontrol;

/**
 * Toggles the connectionless protocol of unit unitID on network networkID: set up when it is off,
 * torn down when it is on.
 */
public class MsgConnectionlessProtocol extends SolarNetControlMessage {

	public final static int ID = 35;

	public String unitID;
	public String networkID;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.connectionlessProtocol(this);
	}
}
