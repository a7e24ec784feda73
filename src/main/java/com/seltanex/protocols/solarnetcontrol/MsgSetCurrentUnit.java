package com.seltanex.protocols.solarnetcontrol;

/**
 * Selects the unit that the channels of this connection talk to. passthrough is false for the
 * clients in this tree.
 */
public class MsgSetCurrentUnit extends SolarNetControlMessage {

	public final static int ID = 11;

	public String unitID;
	public boolean passthrough;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.setCurrentUnit(this);
	}
}
