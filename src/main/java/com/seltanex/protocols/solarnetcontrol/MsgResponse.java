package com.seltanex.protocols.solarnetcontrol;

/**
 * Answer to a request. Answers carry no request id: the receiver pairs them with its waiting
 * handlers in the order the requests were sent. account is set only by replies that hand back a
 * user account (an authentication).
 */
public class MsgResponse extends SolarNetControlMessage {

	public final static int ID = 1;

	public boolean success;
	public String reason;
	public MsgUserAccount account;

	public MsgResponse() {
	}

	/**
	 * For replies to a given request; answers are paired with requests by order, so the request
	 * itself is not kept.
	 */
	public MsgResponse(SolarNetControlMessage request) {
	}

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.handlePacket(this);
	}

	@Override
	public String toString() {
		return "{" + (success ? "success" : "failure") + (reason == null ? "" : ": " + reason) + "}";
	}
}
