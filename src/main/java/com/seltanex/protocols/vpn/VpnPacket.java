package com.seltanex.protocols.vpn;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the packets on the encrypted link to a VPN piercer. Each packet writes its own id byte
 * followed by its fields; VpnPiercerProtocol.readPacket reads the id and hands the stream to the
 * matching packet's stream constructor.
 */
public abstract class VpnPacket {

	public abstract int getID();

	/**
	 * Double dispatch: calls the handler method for this packet type.
	 */
	public abstract void invoke(VpnPacketHandler handler);

	/**
	 * Writes the id byte and the fields; the caller flushes.
	 */
	public abstract void write(OutputStream out) throws IOException;
}
