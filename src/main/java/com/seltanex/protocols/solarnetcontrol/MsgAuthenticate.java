package com.seltanex.protocols.solarnetcontrol;

/**
 * Logs the connection in again as another user of an organization; answered with a
 * MsgResponse that carries the account on success.
 */
public class MsgAuthenticate extends SolarNetControlMessage {

	public final static int ID = 22;

	public String organization;
	public String username;
	public String password;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.authenticate(this);
	}

	@Override
	public String toString() {
		// The password is masked, keeping its length.
		return organization + "." + username + ": " + (password == null ? "null" : password.replaceAll(".", "*"));
	}
}
