package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks for the user accounts; the answer is a ControlUserListPacket. No body.
 */
public class ControlListUserPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x05;



	public ControlListUserPacket()
	{
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlListUserPacket(DataInput in) throws IOException
	{
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.listUserPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version);
	}


	public static void writePacket(DataOutputStream out, int version) throws IOException
	{
		out.writeByte(PACKET_ID);
	}
}

