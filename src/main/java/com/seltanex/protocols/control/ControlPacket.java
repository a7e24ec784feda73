package com.seltanex.protocols.control;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class of the control protocol packets (channel 0 of a SecureProtocol). Each packet
 * writes itself (type byte first) and calls the handler method for its own type.
 */
public abstract class ControlPacket
{
	/**
	 * Writes the whole packet, type byte included, in the layout of the given protocol version.
	 */
	public abstract void write(DataOutputStream out, int version) throws IOException;

	/**
	 * Calls the method of the handler that matches this packet's type.
	 */
	public abstract void runHandler(ControlPacketHandler packetHandler);
}
