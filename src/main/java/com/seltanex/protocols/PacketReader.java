/*
 * Declares one operation that reads a packet and reports read failures as IOException.
 */
package com.seltanex.protocols;

import java.io.IOException;

public interface PacketReader
{
	public abstract void readPacket() throws IOException;
}
