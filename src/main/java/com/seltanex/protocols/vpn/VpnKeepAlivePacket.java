package com.seltanex.protocols.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sent now and then so the piercer link does not look idle; it is only the id byte.
 */
public final class VpnKeepAlivePacket extends VpnPacket {

	public static final int ID = 0;

	public VpnKeepAlivePacket() {
	}

	/**
	 * Nothing follows the id byte.
	 */
	public VpnKeepAlivePacket(InputStream in) throws IOException {
	}

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.keepAlive(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
	}

	@Override
	public String toString() {
		return "{keep-alive}";
	}
}
