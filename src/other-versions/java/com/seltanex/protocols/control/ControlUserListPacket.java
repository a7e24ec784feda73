/*
 * Transfers a list of accounts with their roles and annotations but without passwords. The layout
 * is id byte 6, then an annotation-name count byte and the names taken from the first account,
 * then an unsigned-short account count. Each account follows with its name, a role count byte, the
 * roles and one annotation value per header name. The reader rebuilds each Pass with an empty
 * password and a permission level derived from its roles.
 */
package com.seltanex.protocols.control;

import com.seltanex.security.AuthCredential;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserListPacket extends ControlPacket
{
	public static final int PACKET_ID = 6;
	
	public final AuthCredential.Pass[] accounts;
	
	public ControlUserListPacket(AuthCredential.Pass[] accounts)
	{
		this.accounts = accounts;
	}
	
	public ControlUserListPacket(DataInput in) throws IOException
	{
		int ac = in.readUnsignedByte();
		String[] annotationNames = new String[ac];
		for(int i = 0; i < ac; i++) annotationNames[i] = in.readUTF();
		
		int count   = in.readUnsignedShort();
		this.accounts = new AuthCredential.Pass[count];
		for(int i = 0; i < count; i++)
		{
			String name        = in.readUTF();

			int rc             = in.readUnsignedByte();
			String[] roles     = new String[rc];
			for(int j = 0; j < rc; j++) roles[j] = in.readUTF();
			
			// Example: with header names {"email"}, each account gets a one-element array that
			// lines up with annotationNames by index.
			String[] annotations = new String[ac];
			for(int j = 0; j < ac; j++) annotations[j] = in.readUTF();
			
			accounts[i] = new AuthCredential.Pass(name,"",AuthCredential.translateRoleToPermissionLevel(roles),roles,annotationNames,annotations);
		}
	}
	
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.userListPacket(this);
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out,version,accounts);
	}

	public static void writePacket( DataOutputStream out, int version, AuthCredential.Pass[] accounts ) throws IOException
	{
		out.writeByte(PACKET_ID);
		
		// With no accounts, a zero name count is still written, so the reader finds an empty
		// header and then an account count of 0.
		if(accounts.length > 0)
		{
			out.writeByte(accounts[0].annotations.length);
			for(String name:accounts[0].annotationNames) out.writeUTF(name);
		}
		else
		{
			out.writeByte(0);
		}
		out.writeShort(accounts.length);
		for(AuthCredential.Pass account:accounts)
		{
			out.writeUTF(account.username);
			
			out.writeByte(account.roles.length);
			for(String role:account.roles) out.writeUTF(role);
			// No count comes before the annotations, because the reader takes exactly the header
			// count for each account. So every account must have that many values, in the header's
			// name order.
			for(String annotation:account.annotations) out.writeUTF(annotation);
		}
	}

}
