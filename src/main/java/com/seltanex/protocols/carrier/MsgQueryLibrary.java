package com.seltanex.protocols.carrier;

import java.util.ArrayList;

/**
 * Asks for the message names of a unit library, or of the library of user userID.
 */
public class MsgQueryLibrary extends CarrierControlPacket {
	public static final int ID = 32;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.queryLibrary(this); }

	public boolean query;
	public String unitID;
	public String userID;
	public ArrayList<String> list;
}
