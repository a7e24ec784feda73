/*
 * Tells the handler's unitChanged that a unit was created or updated; when update is false,
 * toString prints, for example, {create => U1 in O1(3)}.
 */
package com.seltanex.protocols.carrier;

public class MsgUnitChanged extends CarrierControlPacket {
	public static final int ID = 18;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { 
		h.unitChanged(this); 
	}

	public String unitID;
	public boolean update;
	public String orgID;
	public int assetType;
	
	@Override public String toString() {
		return "{" + (update ? "update" : "create") + " => " + unitID + " in " + orgID + "(" + assetType + ")}";
	}
}
