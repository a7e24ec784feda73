package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks which library is active; the reply is a LibrarianActiveLibraryPacket. No body.
 */
public final class LibrarianActiveLibraryQueryPacket extends LibrarianPacket
{
	public static int PACKET_TYPE = 0x0c;

	public LibrarianActiveLibraryQueryPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public LibrarianActiveLibraryQueryPacket(DataInputStream in) throws IOException
	{
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version);
	}

	public static void writePacket(DataOutputStream out, int version) throws IOException
	{
		out.writeByte(PACKET_TYPE);
	}


	public int packetType()
	{
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(LibrarianPacketHandler h)
	{
		h.activeLibraryQueryPacket(this);
	}

	@Override
	public String toString()
	{
		return "{LibrarianActiveLibraryQueryPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LibrarianActiveLibraryQueryPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
