package com.seltanex.protocols.librarian;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class of the librarian protocol packets. Each packet writes itself (type byte first) and
 * calls the handler method for its own type.
 */
public abstract class LibrarianPacket
{
	/**
	 * Writes the whole packet, type byte included, in the layout of the given protocol version.
	 */
	public abstract void write(DataOutputStream out, int version) throws IOException;

	/**
	 * Calls the method of the handler that matches this packet's type.
	 */
	public abstract void runHandler(LibrarianPacketHandler packetHandler);
}
