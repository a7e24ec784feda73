/*
 * Carries a request to create a user with a password, roles and named annotations over the control
 * protocol. writePacket writes the id byte, the username and the password, then a role count byte
 * and the roles, then a pair count byte and the name/value pairs. The DataInput constructor reads
 * the same layout but starts after the id, which ControlProtocol.readPacket has already consumed
 * before choosing this class. Both write and ControlProtocol.updateUser go through writePacket, so
 * the two sending paths produce one layout.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlCreateUserPacket extends ControlPacket
{
	public static final int PACKET_ID = 3;
	
	public String   username;
	public String   password;
	public String[] roles;
	public String[] annotations;
	public String[] annotationNames;
	
	public ControlCreateUserPacket(String username, String password, String[] roles, String[] annotationNames, String[] annotations)
	{
		this.username        = username;
		this.password        = password;
		this.roles           = roles;
		this.annotationNames = annotationNames;
		this.annotations     = annotations;
	}
	
	/**
	 * Expects the stream positioned just past the id byte; if the stream ends early, the DataInput
	 * reads throw EOFException.
	 */
	public ControlCreateUserPacket(DataInput in) throws IOException
	{
		username    = in.readUTF();
		password    = in.readUTF();
		int count   = in.readByte();
		String[] roles = new String[count];
		for(int i = 0; i < count; i++) roles[i] = in.readUTF();
		this.roles = roles;
		
		count       = in.readByte();
		annotationNames = new String[count];
		annotations = new String[count];
		// Names and values arrive interleaved, so annotationNames[i] is paired with
		// annotations[i].
		for(int i = 0; i < count; i++)
		{
			annotationNames[i] = in.readUTF();
			annotations[i]     = in.readUTF();
		}
	}
	
	public void runHandler(ControlPacketHandler packetHandler)
	{
		packetHandler.createUserPacket(this);
	}
	
	@Override
	public void write(DataOutputStream out, int version) throws IOException
	{
		writePacket(out,version,username,password,roles,annotationNames,annotations);
	}

	public static void writePacket( DataOutputStream out, int protocolVersion, String username, String password, String[] roles, String[] annotationNames, String[] annotations ) throws IOException
	{
		out.writeByte(PACKET_ID);

		out.writeUTF(username);
		out.writeUTF(password);

		out.writeByte(roles.length);
		
		for(String role:roles) out.writeUTF(role);

		// The count comes from annotationNames, so annotations needs at least as many entries;
		// each name is written right before its value.
		out.writeByte(annotationNames.length);
		for(int i = 0; i < annotationNames.length; i++)
		{
			out.writeUTF(annotationNames[i]);
			out.writeUTF(annotations[i]);
		}
	}
}
