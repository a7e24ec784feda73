package com.seltanex.protocols.carrier;

/**
 * The library libraryID of organization orgID changed.
 */
public class MsgLibraryChanged extends CarrierControlPacket {
	public static final int ID = 27;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.libraryChanged(this); }

	public String orgID;
	public String libraryID;
}
