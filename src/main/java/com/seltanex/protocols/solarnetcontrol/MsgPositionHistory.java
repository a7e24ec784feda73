package com.seltanex.protocols.solarnetcontrol;

/**
 * With query set, asks for the position history of unitID; the reply has query cleared and the
 * positions in info-variable format, newest first.
 */
public class MsgPositionHistory extends SolarNetControlMessage {

	public final static int ID = 29;

	public boolean query;
	public String unitID;
	public String[] positions;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.positionHistory(this);
	}
}
