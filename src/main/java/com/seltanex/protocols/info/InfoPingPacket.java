package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A ping (query true) or its answer (query false). InfoProtocol answers a query itself.
 */
public class InfoPingPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 38;

	public final boolean query;

	public InfoPingPacket(boolean query)
	{
		this.query = query;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoPingPacket(DataInput in) throws IOException
	{
		query = in.readBoolean();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, query);
	}

	public static void writePacket(DataOutput out, int version, boolean query) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeBoolean(query);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.ping(this);
	}

	@Override
	public String toString()
	{
		return "{InfoPingPacket" + ": " + query + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoPingPacket)) return false;
		InfoPingPacket other = (InfoPingPacket) o;
		return query == other.query;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(query));
	}
}
