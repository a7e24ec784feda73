package com.seltanex.protocols.info;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Base class of the info protocol packets. Each packet writes itself (type byte first) and
 * calls the handler method for its own type.
 */
public abstract class InfoPacket
{
	/**
	 * Writes the whole packet, type byte included, in the layout of the given protocol version.
	 */
	public abstract void write(DataOutput out, int protocolVersion) throws IOException;

	/**
	 * Calls the method of the handler that matches this packet's type.
	 */
	public abstract void runHandler(InfoPacketHandler h);
}
