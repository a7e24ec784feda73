package com.seltanex.protocols.librarian;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the client the librarian revision number, so it knows when its cached items are stale.
 * Sent only to peers of protocol version 0x0b or higher.
 */
public final class LibrarianRevisionNumberPacket extends LibrarianPacket
{
	public static int PACKET_TYPE = 0x21;

	private final int revisionID;

	public LibrarianRevisionNumberPacket(int revisionID)
	{
		this.revisionID = revisionID;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public LibrarianRevisionNumberPacket(DataInputStream in) throws IOException
	{
		revisionID = in.readInt();
	}

	public int getRevisionID()
	{
		return revisionID;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, revisionID);
	}

	public static void writePacket(DataOutputStream out, int version, int revisionID) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeInt(revisionID);
	}


	public int packetType()
	{
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(LibrarianPacketHandler h)
	{
		h.revisionNumberPacket(this);
	}

	@Override
	public String toString()
	{
		return "{LibrarianRevisionNumberPacket" + ": " + revisionID + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LibrarianRevisionNumberPacket)) return false;
		LibrarianRevisionNumberPacket other = (LibrarianRevisionNumberPacket) o;
		return revisionID == other.revisionID;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(revisionID));
	}
}
