package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks to act as another user (only root may); the body is the user name. The answer is a ControlResultPacket.
 */
public class ControlSwitchUserPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x00;

	public String user;


	public ControlSwitchUserPacket(String user)
	{
		this.user = user;
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlSwitchUserPacket(DataInput in) throws IOException
	{
		user = in.readUTF();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.switchUserPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, user);
	}


	public static void writePacket(DataOutputStream out, int version, String user) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(user);
	}
}

