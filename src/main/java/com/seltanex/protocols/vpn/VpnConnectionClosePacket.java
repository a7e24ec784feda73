package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes the tunnelled connection to address, in either direction.
 */
public final class VpnConnectionClosePacket extends VpnPacket {
	public String address;

	public VpnConnectionClosePacket(String address) {
		this.address = address;
	}

	public VpnConnectionClosePacket(InputStream in) throws IOException {
		address = FileUtils.readUTF(in);
	}

	public static final int ID = 2;

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.connectionClosed(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
		FileUtils.writeUTF(out, address);
	}

	@Override
	public String toString() {
		return "{close: " + address + "}";
	}
}
