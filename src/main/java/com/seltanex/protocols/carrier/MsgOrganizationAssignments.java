package com.seltanex.protocols.carrier;

import java.util.List;

/**
 * Host and the organization list it is assigned or informed of.
 */
public class MsgOrganizationAssignments extends CarrierControlPacket {
	public static final int ID = 8;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { 
		h.organizationAssignments(this); 
	}

	public String host;
	public List<String> assignments;
	public boolean assignment; // if this is an assignment, each assignee will be in the server list in the packet
						//   this info is also broadcast to all nodes allowing them to store the list of assignments
									
	@Override public String toString() {
		// Throws if assignments is null.
		return "{Organization Assignments (" + (assignment ? "assignment" : "info") + ": " + assignments.size() + " orgs}";
	}
}
