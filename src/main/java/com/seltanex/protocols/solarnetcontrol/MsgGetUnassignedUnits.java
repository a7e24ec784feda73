package com.seltanex.protocols.solarnetcontrol;

/**
 * Query (query set) for the units that belong to no organization; the reply is the same message
 * with query cleared and assets filled.
 */
public class MsgGetUnassignedUnits extends SolarNetControlMessage {

	public final static int ID = 26;

	public boolean query = true;
	public Info[] assets;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.unassignedUnits(this);
	}

	/**
	 * One unassigned unit: its id and asset type.
	 */
	public static class Info {
		public String serial;
		public int assetType;
	}
}
