/*
 * Carries a list of user accounts with their roles and annotation values on the control protocol.
 * The reading constructor begins after the packet id. It reads one table of annotation names that
 * every account shares, then an account count, then for each account its name, its roles and one
 * value per annotation name. writePacket writes the same layout after the id byte and takes the
 * annotation header from the first account.
 */
package com.seltanex.protocols.control;

import com.seltanex.security.AuthCredential;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlUserListPacket extends ControlPacket
{

	public static final int PACKET_ID = 0x06;

	public final AuthCredential.Pass[] accounts;



	public ControlUserListPacket(AuthCredential.Pass[] accounts)
	{
		this.accounts = accounts;
	}

	public ControlUserListPacket(DataInput in) throws IOException
	{
		// The annotation names are read once, so each account must carry exactly annotationCount
		// values, in the order of these names.
		int annotationCount = in.readUnsignedByte();
		
		String annotationNames[] = new String[annotationCount];
		for(int i = 0; i < annotationCount; i++)
		{
			annotationNames[i] = in.readUTF();
		}

		int count = in.readUnsignedShort();

		accounts = new AuthCredential.Pass[count];

		for(int i = 0; i < count; i++)
		{
			String name = in.readUTF();
			int roleCount = in.readUnsignedByte();
			
			String[] roles = new String[roleCount];
			for(int j = 0; j < roleCount; j++)
				roles[j] = in.readUTF();
			
			String[] annotations = new String[annotationCount];
			for(int j = 0; j < annotationCount; j++)
				annotations[j] = in.readUTF();
			
			// The password is set to the empty string because the layout carries none, and the
			// permission level is derived from the roles read here.
			accounts[i] = new AuthCredential.Pass(name, "", AuthCredential.translateRoleToPermissionLevel(roles), roles, annotationNames, annotations);
		}
	}


	@Override
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.userListPacket(this);
	}


	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out, version, accounts);
	}

	
	public static void writePacket(DataOutputStream out, int version, AuthCredential.Pass[] accounts) throws IOException
	{
		out.writeByte(PACKET_ID);

		// The header comes only from accounts[0]. An empty list writes a count of 0 and no names,
		// so a reader builds accounts with no annotations.
		if(accounts.length > 0)
		{
			out.writeByte(accounts[0].annotations.length);
			
			for(String name: accounts[0].annotationNames)
				out.writeUTF(name);
		}
		else
			out.writeByte(0);
		
		// The count is read back as an unsigned short, so 0 to 65535 accounts round-trip.
		out.writeShort(accounts.length);

		for(AuthCredential.Pass account: accounts)
		{
			out.writeUTF(account.username);
			// The role count is one byte, read back as unsigned, so 0 to 255 roles round-trip.
			out.writeByte(account.roles.length);
			
			for(String role: account.roles)
				out.writeUTF(role);
			
			for(String annotation: account.annotations)
				out.writeUTF(annotation);
		}

	}
}
