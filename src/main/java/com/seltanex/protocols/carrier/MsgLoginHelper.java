package com.seltanex.protocols.carrier;

/**
 * Portal help for logging in: forgotten user name, forgotten password (sends a reset link) and
 * password reset by token.
 */
public class MsgLoginHelper extends CarrierControlPacket {
	public static final int ID = 48;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.loginHelper(this); }

	public boolean forgotUsername;
	public boolean forgotPassword;
	public boolean resetPassword;
	public String currentEmail;
	public String currentUsername;
	public String org;
	public String token;
	public String newPassword;
	public boolean emailSent;
}
