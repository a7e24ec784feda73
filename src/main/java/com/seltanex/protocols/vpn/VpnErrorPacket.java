/*
 * Carries an error code, address and description; write sends type byte 5, the code byte, then
 * both strings, which the stream constructor reads back in that order after the type byte.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.util.FileUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnErrorPacket extends VpnPacket {
	public int code;
	public String address, description;

	public VpnErrorPacket() {}
	
	public VpnErrorPacket(InputStream in) throws IOException {
		code = in.read();
		// At end of stream read returns -1 instead of a code byte.
		if (code == -1) throw new EOFException();
		address = FileUtils.readUTF(in);
		description = FileUtils.readUTF(in);
	}

	public static final int ID = 5;

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.error(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
		// Only the low eight bits are written, so codes survive a round trip only in 0..255.
		out.write(code);
		FileUtils.writeUTF(out, address);
		FileUtils.writeUTF(out, description);
	}
	
	@Override
	public String toString() {
		return "{" + address + ", \"" + description + "\"}";
	}
}
