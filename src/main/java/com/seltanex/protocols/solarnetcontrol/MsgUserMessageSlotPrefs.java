package com.seltanex.protocols.solarnetcontrol;

/**
 * Message slot preferences of an NTCIP sign. With query set the server answers with the stored
 * slots; otherwise it stores the given slots and echoes them.
 */
public class MsgUserMessageSlotPrefs extends SolarNetControlMessage {

	public final static int ID = 34;

	public boolean query;
	private int[] slots;

	public MsgUserMessageSlotPrefs() {
	}

	public MsgUserMessageSlotPrefs(boolean query) {
		this.query = query;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.userMsgSlotPrefs(this);
	}

	public int[] getSlots() {
		return slots;
	}

	public void setSlots(int[] slots) {
		this.slots = slots;
	}
}
