package com.seltanex.protocols.carrier;

/**
 * Looks up a string by key (0: the organization name of the unit whose SolarComm id is
 * queryValue).
 */
public class MsgGetString extends CarrierControlPacket {
	public static final int ID = 47;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.getString(this); }

	public int key;
	public String queryValue;
	public String responseValue;
}
