/*
 * Carries one address announcing a new connection; write sends type byte 1 then the address, and
 * invoke hands the packet to the handler's newConnection.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnConnectionInitiationPacket extends VpnPacket {
	public String address;

	public VpnConnectionInitiationPacket(String address) {
		this.address = address;
	}

	/**
	 * Reads only the address, so the caller must already have consumed the type byte that write
	 * puts first.
	 */
	public VpnConnectionInitiationPacket(InputStream in) throws IOException {
		address = FileUtils.readUTF(in);
	}

	public static final int ID = 1;

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.newConnection(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
		FileUtils.writeUTF(out, address);
	}
	
	@Override
	public String toString() {
		return "{init: " + address + "}";
	}
}
