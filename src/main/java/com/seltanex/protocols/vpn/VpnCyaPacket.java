package com.seltanex.protocols.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The piercer says goodbye before it drops the link; it is only the id byte.
 */
public final class VpnCyaPacket extends VpnPacket {

	public static final int ID = 4;

	public VpnCyaPacket() {
	}

	/**
	 * Nothing follows the id byte.
	 */
	public VpnCyaPacket(InputStream in) throws IOException {
	}

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.cya(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
	}

	@Override
	public String toString() {
		return "{cya}";
	}
}
