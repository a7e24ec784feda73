package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the item names of the active library; the reply is a LibrarianItemListPacket. No body.
 */
public final class LibrarianItemListRequestPacket extends LibrarianPacket
{
	public static int PACKET_TYPE = 0x04;

	public LibrarianItemListRequestPacket()
	{
	}

	/**
	 * Nothing follows the type byte, so nothing is read.
	 */
	public LibrarianItemListRequestPacket(DataInputStream in) throws IOException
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
		h.itemListRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{LibrarianItemListRequestPacket}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LibrarianItemListRequestPacket)) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return PACKET_TYPE;
	}
}
