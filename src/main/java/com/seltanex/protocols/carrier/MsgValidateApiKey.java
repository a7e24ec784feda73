package com.seltanex.protocols.carrier;

/**
 * Checks an organization API key; the reply names the organization and its API user.
 */
public class MsgValidateApiKey extends CarrierControlPacket {
	public static final int ID = 43;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.validateKey(this); }

	public String key;
	public boolean validKey;
	public String orgName;
	public String userId;
}
