package com.seltanex.protocols.displaydriver;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for all Display Driver Packet objects.
 *
 * Provides methods that allow each packet, given an appropriate PacketHandler, to
 * run the handler methods for itself.
 *
 */
public abstract class DisplayDriverPacket
{

	/**
	 * Return the packet type.
	 *
	 * @return the packet type identifier
	 */
	public abstract int packetType();

	/**
	 * Given a handler for this packet type: a PacketHandler object that
	 * override most, if not all, of the packet handler methods, call the
	 * appropriate one for the type of packet this object represents.
	 *
	 * @param packetHandler
	 */
	public abstract void runHandler(PacketHandler packetHandler);

	/**
	 * Write a packet out to the given DataOutputStream.
	 *
	 * @param out The stream to write out this packet.
	 * @param version The protocol version to use when writing.
	 * @throws IOException
	 */
	public abstract void write(DataOutputStream out, int version) throws IOException;

}
