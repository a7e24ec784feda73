/*
 * Carries a username with its role names on the control protocol. The layout is the id byte, the
 * UTF username, a one-byte role count and then each role as UTF. The reading constructor starts
 * after the id byte and reads the rest in that order.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserRolePacket extends ControlPacket
{

	public static final int PACKET_ID = 0x09;

	public String username;
	public String[] roles;



	public ControlUserRolePacket(String username, String[] roles)
	{
		this.username = username;
		this.roles = roles;
	}

	public ControlUserRolePacket(DataInput in) throws IOException
	{
		username = in.readUTF();
		int count = in.readUnsignedByte();

		roles = new String[count];

		for(int i = 0; i < count; i++)
		{
			roles[i] = in.readUTF();
		}
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.userRolePacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, username, roles);
	}

	
	public static void writePacket(DataOutputStream out, int version, String username, String[] roles) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(username);

		// Only the low 8 bits of the length are written. For example, 256 roles would write a
		// count of 0.
		out.writeByte(roles.length);

		for(String role: roles)
			out.writeUTF(role);
	}
}
