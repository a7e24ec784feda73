package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sets the tag the other side puts in front of its log lines for this connection.
 */
public class ControlLoggingTagPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x07;

	public String tag;


	public ControlLoggingTagPacket(String tag)
	{
		this.tag = tag;
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlLoggingTagPacket(DataInput in) throws IOException
	{
		tag = in.readUTF();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.loggingTagPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, tag);
	}


	public static void writePacket(DataOutputStream out, int version, String tag) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(tag);
	}
}

