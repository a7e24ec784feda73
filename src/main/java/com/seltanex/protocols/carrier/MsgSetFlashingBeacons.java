package com.seltanex.protocols.carrier;

/**
 * Portal request to turn the flashing beacons of unitID "on" or "off"; status is "success" or
 * an error.
 */
public class MsgSetFlashingBeacons extends CarrierControlPacket {
	public static final int ID = 45;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.setFlashingBeacons(this); }

	public String unitID;
	public String state;
	public String status;
}
