/*
 * Carries the username whose roles are being asked for on the control protocol. It is written as
 * the id byte and then the username as UTF, and the reading constructor reads only the username.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserRoleQueryPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x08;

	public String username;



	public ControlUserRoleQueryPacket(String user)
	{
		username = user;
	}

	public ControlUserRoleQueryPacket(DataInput in) throws IOException
	{
		username = in.readUTF();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.userRoleQueryPacket(this);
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
