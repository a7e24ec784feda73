package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the names of all libraries; the reply is a LibrarianLibraryListPacket. No body.
 */
public final class LibrarianLibraryListRequestPacket extends LibrarianPacket
{
	public static int PACKET_TYPE = 0x1e;

	public LibrarianLibraryListRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public LibrarianLibraryListRequestPacket(DataInputStream in) throws IOException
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
		h.libraryListRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{LibrarianLibraryListRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LibrarianLibraryListRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
