package com.seltanex.protocols.carrier;

/**
 * Terms of service (SmartZone ones when smartzone is set). A query asks for them and whether
 * the user agreed; terms set replaces them; agree records the user's agreement.
 */
public class MsgSetTermsAndConditions extends CarrierControlPacket {
	public static final int ID = 39;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.termsAndConditions(this); }

	public boolean query;
	public boolean smartzone;
	public String terms;
	public boolean agree;
	public boolean agreed;
	public long termsPublicationDate;
}
