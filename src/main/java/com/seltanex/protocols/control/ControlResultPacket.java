package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The result of a control request: ControlProtocol.SUCCESS, FAILURE or ERROR, in one byte.
 */
public class ControlResultPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x02;

	public int result;


	public ControlResultPacket(int result)
	{
		this.result = result;
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlResultPacket(DataInput in) throws IOException
	{
		result = in.readUnsignedByte();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.resultPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, result);
	}


	public static void writePacket(DataOutputStream out, int version, int result) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeByte(result);
	}
}

