package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Asks for the daily battery voltage records from startDate on; the reply is an InfoHistoricalBatteryVoltagePacket.
 */
public class InfoHistoricalBatteryVoltageRequestPacket extends InfoPacket
{
	public static final int PACKET_TYPE = 42;

	public final long startDate;

	public InfoHistoricalBatteryVoltageRequestPacket(long startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * Reads the body; the type byte has already been read by the protocol.
	 */
	public InfoHistoricalBatteryVoltageRequestPacket(DataInput in) throws IOException
	{
		startDate = in.readLong();
	}

	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out, version, startDate);
	}

	public static void writePacket(DataOutput out, int version, long startDate) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeLong(startDate);
	}

	@Override
	public void runHandler(InfoPacketHandler h)
	{
		h.historicalBatteryVoltageRequestPacket(this);
	}

	@Override
	public String toString()
	{
		return "{InfoHistoricalBatteryVoltageRequestPacket" + ": " + startDate + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof InfoHistoricalBatteryVoltageRequestPacket)) return false;
		InfoHistoricalBatteryVoltageRequestPacket other = (InfoHistoricalBatteryVoltageRequestPacket) o;
		return startDate == other.startDate;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(java.util.Objects.hashCode(startDate));
	}
}
