package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tells the unit the correct time to set its clock to.
 */
public class InfoTimeAdjustmentPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 41;

	public final long correctTime;

	public InfoTimeAdjustmentPacket(long correctTime)
	{
		this.correctTime = correctTime;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoTimeAdjustmentPacket(DataInput in) throws IOException
	{
		correctTime = in.readLong();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, correctTime);
	}

	public static void writePacket(DataOutput out, int version, long correctTime) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeLong(correctTime);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.adjustTime(this);
	}

	@Override
	public String toString()
	{
		return "{InfoTimeAdjustmentPacket" + ": " + correctTime + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoTimeAdjustmentPacket)) return false;
		InfoTimeAdjustmentPacket other = (InfoTimeAdjustmentPacket) o;
		return correctTime == other.correctTime;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(correctTime));
	}
}
