package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Carries the 16-byte MD5 digest of the installed fonts.
 */
public class InfoFontsDigestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 21;

	private final byte[] digest;

	public InfoFontsDigestPacket(byte[] digest)
	{
		this.digest = digest;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoFontsDigestPacket(DataInput in) throws IOException
	{
		digest = new byte[16];
		in.readFully(digest);
	}

	public byte[] getMD5()
	{
		return digest;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, digest);
	}

	public static void writePacket(DataOutput out, int version, byte[] digest) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		if(digest.length != 16) throw new IllegalArgumentException("A digest is 16 bytes, not " + digest.length);
		out.write(digest);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.fontsDigestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoFontsDigestPacket" + ": " + java.util.Arrays.toString(digest) + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoFontsDigestPacket)) return false;
		InfoFontsDigestPacket other = (InfoFontsDigestPacket) o;
		return java.util.Arrays.equals(digest, other.digest);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Arrays.hashCode(digest));
	}
}
