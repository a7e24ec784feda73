/*
 * Carries one username and its roles: writePacket writes id byte 9, the name, a role count byte
 * and the roles, and the DataInput constructor reads them back starting after the id.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserRolePacket extends ControlPacket
{
	public static final int PACKET_ID = 9;
	
	public String username;
	public String[] roles;
	
	public ControlUserRolePacket(String username, String[] roles)
	{
		this.username = username;
		this.roles    = roles;
	}
	
	public ControlUserRolePacket(DataInput in) throws IOException
	{
		username = in.readUTF();
		// The count is read unsigned (0–255), matching the single byte writePacket writes.
		int count = in.readUnsignedByte();
		roles = new String[count];
		for(int i = 0; i < count; i++) roles[i] = in.readUTF();
	}
	
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.userRolePacket( this );
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out,version,username,roles);
	}

	public static void writePacket( DataOutputStream out, int version, String username, String[] roles ) throws IOException
	{
		out.writeByte(PACKET_ID);
		out.writeUTF(username);
		out.writeByte(roles.length);
		for(String role:roles) out.writeUTF(role);
	}
}
