package com.seltanex.protocols.carrier;

import java.util.ArrayList;

/**
 * Portal query for the units of a user (userID) or for one unit (unitID). A query with no batch
 * registers requestID and gets the unit count back; batches from batchStart to batchEnd return the
 * units.
 */
public class MsgUnitQuery extends CarrierControlPacket {
	public static final int ID = 31;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.unitQuery(this, requestID, batchStart, batchEnd); }

	public String userID;
	public String unitID;
	public String requestID;
	public int batchStart;
	public int batchEnd;
	public int numUnits;
	public ArrayList<UnitInfo> units;
}
