/*
 * Carries a login (organisation name, user name and password) to the handler's authenticate
 * method; success is false in the request and true in the reply.
 */
package com.seltanex.protocols.carrier;

public class MsgAuthenticate extends CarrierControlPacket {
	public static final int ID = 30;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { 
		h.authenticate(this); 
	}

	public boolean success; // false is request, true is response
	public String orgName;
	public String username;
	public String password;
	public String reason;
	public String userID;

	@Override public int hashCode() { return orgName.hashCode() + username.hashCode() + password.hashCode(); }
	@Override public boolean equals(Object o) {
		if (o instanceof MsgAuthenticate) {
			return orgName.equals(((MsgAuthenticate)o).orgName) && 
				   username.equals(((MsgAuthenticate)o).username) &&
				   password.equals(((MsgAuthenticate)o).password);
		} else return false;
	}
	@Override public String toString() {
		// Each character of the password becomes '*', so "abc" prints as "***".
		return orgName + "." + username + ": " + password.replaceAll(".", "*");
	}
}
