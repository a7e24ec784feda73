package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Sets the communications secret; the body is the secret bytes with an int length in front.
 */
public class InfoSetSecretPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 18;

	private final byte[] secret;

	public InfoSetSecretPacket(byte[] secret)
	{
		this.secret = secret;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoSetSecretPacket(DataInput in) throws IOException
	{
		int length = in.readInt();
		if(length < 0) throw new IOException("Invalid data length: " + length);
		secret = new byte[length];
		in.readFully(secret);
	}

	public byte[] getSecret()
	{
		return secret;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, secret);
	}

	public static void writePacket(DataOutput out, int version, byte[] secret) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeInt(secret.length);
		out.write(secret);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.setSecretPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoSetSecretPacket" + ": " + java.util.Arrays.toString(secret) + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoSetSecretPacket)) return false;
		InfoSetSecretPacket other = (InfoSetSecretPacket) o;
		return java.util.Arrays.equals(secret, other.secret);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Arrays.hashCode(secret));
	}
}
