package com.seltanex.protocols.carrier;

/**
 * The font fontID (identifier) changed in the font archive.
 */
public class MsgFontChanged extends CarrierControlPacket {
	public static final int ID = 23;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.fontChanged(this); }

	/** The font's identifier in the font archive (its digest). */
	public byte[] identifier;
	public String fontID;
}
