package com.seltanex.protocols.carrier;

/**
 * A message of a library changed; a message that no longer exists was deleted.
 */
public class MsgMessageChanged extends CarrierControlPacket {
	public static final int ID = 20;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.messageChanged(this); }

	public String orgID;
	public String libraryID;
	public String messageID;
	public String messageName;
}
