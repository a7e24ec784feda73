package com.seltanex.protocols.solarnetcontrol;

/**
 * Status text and colour code for one unit; query set asks for it instead.
 */
public class MsgUnitStatus extends SolarNetControlMessage {
	public static final int ID = 32;

	public String unitID;
	public String status;
	public int colorCode;
	/** RGB hex of the highlight the client draws behind the unit, or null for none. */
	public String highlightColor;

	public boolean query = false;

	@Override
	public void invoke(SolarNetControlPacketHandler handler) {
		handler.unitStatus(this);
	}
}
