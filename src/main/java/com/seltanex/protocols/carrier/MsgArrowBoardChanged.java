package com.seltanex.protocols.carrier;

/**
 * The arrow board id changed.
 */
public class MsgArrowBoardChanged extends CarrierControlPacket {
	public static final int ID = 28;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.arrowboardChanged(this); }

	public String id;
}
