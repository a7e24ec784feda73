package com.seltanex.protocols.carrier;

/**
 * Tells a peer that the sender holds the connection to unitID since timestamp.
 */
public class MsgConnectedToUnit extends CarrierControlPacket {
	public static final int ID = 12;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.connectedToUnit(this); }

	public String unitID;
	public long timestamp;
}
