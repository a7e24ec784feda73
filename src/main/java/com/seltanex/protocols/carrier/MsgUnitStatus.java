package com.seltanex.protocols.carrier;

/**
 * Connection state of a unit between pool servers. A query asks whether the peer is connected to
 * unitID; canDisconnect tells it that it may let the unit go.
 */
public class MsgUnitStatus extends CarrierControlPacket {
	public static final int ID = 21;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.unitStatus(this); }

	public String unitID;
	public boolean query;
	public boolean connected;
	public boolean canDisconnect;

	@Override public String toString() { return "{" + unitID + (query ? " query" : "") + (connected ? " connected" : "") + (canDisconnect ? " canDisconnect" : "") + "}"; }
}
