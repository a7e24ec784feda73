package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Carries debug log data; the body is the log bytes with an int length in front.
 */
public class InfoDebugLogPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 33;

	private final byte[] log;

	public InfoDebugLogPacket(byte[] log)
	{
		this.log = log;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoDebugLogPacket(DataInput in) throws IOException
	{
		int length = in.readInt();
		if(length < 0) throw new IOException("Invalid data length: " + length);
		log = new byte[length];
		in.readFully(log);
	}

	public byte[] getLog()
	{
		return log;
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, log);
	}

	public static void writePacket(DataOutput out, int version, byte[] log) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeInt(log.length);
		out.write(log);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.debugLogPacket(this);
	}

	/**
	 * Writes the log bytes to the given file, replacing what it held.
	 */
	public void writeLog(File f) throws IOException
	{
		try(FileOutputStream fos = new FileOutputStream(f))
		{
			fos.write(log);
		}
	}

	@Override
	public String toString()
	{
		return "{InfoDebugLogPacket" + ": " + java.util.Arrays.toString(log) + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoDebugLogPacket)) return false;
		InfoDebugLogPacket other = (InfoDebugLogPacket) o;
		return java.util.Arrays.equals(log, other.log);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Arrays.hashCode(log));
	}
}
