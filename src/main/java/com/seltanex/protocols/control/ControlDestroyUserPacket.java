package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Deletes a user account; the body is the user name. The answer is a ControlResultPacket.
 */
public class ControlDestroyUserPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x04;

	public String username;


	public ControlDestroyUserPacket(String username)
	{
		this.username = username;
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlDestroyUserPacket(DataInput in) throws IOException
	{
		username = in.readUTF();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.destroyUserPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, username);
	}


	public static void writePacket(DataOutputStream out, int version, String username) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(username);
	}
}

