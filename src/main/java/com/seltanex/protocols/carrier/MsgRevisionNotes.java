/*
 * Passes revision-note queries, acknowledgements and updates for a version to the handler's
 * revisionNotes; the three flags say which, and lastSeenDate starts at -1.
 */
package com.seltanex.protocols.carrier;

public class MsgRevisionNotes extends CarrierControlPacket {
	public static final int ID = 40;
	
	@Override
	public int getID() { return ID; }
	
	@Override
	public void invoke(CarrierControlPacketHandler h) { 
		h.revisionNotes(this); 
	}

	
	public long lastSeenDate = -1;

	public boolean query = false;
	public boolean acknowledgeNotes = false;
	public boolean setNotes = false;
	
	public String version;
	public String notes;
	
	@Override
	public String toString() {
		return "{" + query + ", " + acknowledgeNotes + ", " + setNotes + ", " + version + ":\n" + notes + "}";
	}
}
