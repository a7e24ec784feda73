package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the components registered under one category; the reply is an InfoComponentListPacket.
 */
public class InfoComponentListRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 3;

	private final String category;

	public InfoComponentListRequestPacket(String category)
	{
		this.category = category;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoComponentListRequestPacket(DataInput in) throws IOException
	{
		category = in.readUTF();
	}

	public String getCategory()
	{
		return category;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, category);
	}

	public static void writePacket(DataOutput out, int version, String category) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeUTF(category);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.componentListRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoComponentListRequestPacket" + ": " + category + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoComponentListRequestPacket)) return false;
		InfoComponentListRequestPacket other = (InfoComponentListRequestPacket) o;
		return java.util.Objects.equals(category, other.category);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(category));
	}
}
