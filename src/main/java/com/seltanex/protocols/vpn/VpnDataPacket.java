/*
 * Carries an address and a byte payload; write sends type byte 3, the address, the payload length
 * as an int, then the payload, and the stream constructor reads those fields back in the same
 * order after the type byte has been consumed.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class VpnDataPacket extends VpnPacket {
	private static final String LOG_ID = "VpnDataPacket";
	public String address;
	public byte[] data;

	public VpnDataPacket(String address, byte[] data) {
		this.address = address;
		this.data = data;
	}

	public VpnDataPacket(InputStream in) throws IOException {
		address = FileUtils.readUTF(in);

		int length = FileUtils.readInt(in);
			
		// Lengths over 100 MiB (104857600 bytes) abort the read, while lengths over 1 MiB are only
		// logged, so a 2000000-byte payload is still read.
		if ( length > 100 * 1024 * 1024 ) {
			Log.error(LOG_ID, "Got a data packet with length %s, which must be an error. Aborting read.", length);
			throw new IOException("Giant data packet (" + length + " bytes)");
		}
		else if ( length > 1024 * 1024 ) {
			Log.error(LOG_ID, "Got a data packet with length %s, which is suspiciously long.", length);
		}
		
		data = new byte[length];
		// Blocks until the whole payload has been read.
		FileUtils.readFully(in, data);
	}

	public static final int ID = 3;

	@Override
	public int getID() {
		return ID;
	}

	@Override
	public void invoke(VpnPacketHandler handler) {
		handler.data(this);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(ID);
		FileUtils.writeUTF(out, address);		
		FileUtils.writeInt(out, data.length);
		out.write(data);
	}
	
	@Override
	public String toString() {
		return "{" + address + " => [" + data.length + "] bytes}";
	}
}
