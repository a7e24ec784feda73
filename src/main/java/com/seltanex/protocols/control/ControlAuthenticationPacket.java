package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Logs in as a user; the body is the user name and the password. The answer is a ControlResultPacket.
 */
public class ControlAuthenticationPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x01;

	public String username;
	public String password;


	public ControlAuthenticationPacket(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	/**
	 * Reads only the body; the PACKET_ID byte is consumed before this constructor runs.
	 */
	public ControlAuthenticationPacket(DataInput in) throws IOException
	{
		username = in.readUTF();
		password = in.readUTF();
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.authenticationPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, username, password);
	}


	public static void writePacket(DataOutputStream out, int version, String username, String password) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(username);
		out.writeUTF(password);
	}
}

