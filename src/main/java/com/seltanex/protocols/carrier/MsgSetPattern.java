package com.seltanex.protocols.carrier;

/**
 * Portal request to query or set the pattern of an arrow board; result is "success" or an error.
 */
public class MsgSetPattern extends CarrierControlPacket {
	public static final int ID = 35;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.setPattern(this); }

	public boolean query;
	public String unitID;
	public String userID;
	public int pattern;
	public String result;
}
