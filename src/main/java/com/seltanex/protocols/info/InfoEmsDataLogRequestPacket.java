/*
 * Asks for EMS log data as packet type 0x22: which of four series to return, a limit and a
 * coalesce count. The four booleans map to indicator bits 0x01 battery volts, 0x02 battery watts,
 * 0x04 solar volts and 0x08 solar watts, both in the int constructor and in writePacket. The body
 * is that indicator byte, an unsigned 16-bit limit and a coalesce byte. The stream constructor
 * reads the same three fields in that order, and runHandler dispatches to the handler's EMS data
 * log request callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoEmsDataLogRequestPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0X22;
	
	public boolean batteryVolts;
	public boolean batteryWatts;
	public boolean solarVolts;
	public boolean solarWatts;
	
	public int     limit;
	public int     coalesceCount;
	
	/**
	 * For example, indicator 0x0A selects battery watts and solar watts; bits above 0x08 are
	 * dropped.
	 */
	public InfoEmsDataLogRequestPacket(int indicator, int limit, int coalesceCount) {
		batteryVolts = (indicator & 0x01) == 0x01;
		batteryWatts = (indicator & 0x02) == 0x02;
		solarVolts   = (indicator & 0x04) == 0x04;
		solarWatts   = (indicator & 0x08) == 0x08;
		this.limit = limit;
		this.coalesceCount = coalesceCount;
	}
	
	public InfoEmsDataLogRequestPacket(DataInput in) throws IOException {
		int indicator = in.readUnsignedByte();
		batteryVolts = (indicator & 0x01) == 0x01;
		batteryWatts = (indicator & 0x02) == 0x02;
		solarVolts   = (indicator & 0x04) == 0x04;
		solarWatts   = (indicator & 0x08) == 0x08;
		// The limit is read unsigned, from 0 to 65535, and coalesceCount from 0 to 255.
		limit = in.readUnsignedShort();
		coalesceCount = in.readUnsignedByte();
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion,
				batteryVolts,
				batteryWatts,
				solarVolts,
				solarWatts,
				limit,
				coalesceCount);
	}
	
	public static void writePacket(DataOutput out, int version,
			boolean batteryVolts,
			boolean batteryWatts,
			boolean solarVolts,
			boolean solarWatts,
			int     limit,
			int     coalesceCount) throws IOException {
		// Only version 0 is refused, and that happens before anything is written.
		switch(version) {
		case 0:
			throw new IllegalArgumentException("EMS Data Log Request Packets may not be issued when connected via Info Protocol version 1.");
		default:
			out.writeByte(PACKET_TYPE);
			int indicator = 0;
			if(batteryVolts) indicator |= 0x01;
			if(batteryWatts) indicator |= 0x02;
			if(solarVolts)   indicator |= 0x04;
			if(solarWatts)   indicator |= 0x08;
			out.writeByte(indicator);
			// writeShort and writeByte keep only the low 16 and 8 bits, so a limit of 70000
			// arrives as 4464 and a coalesceCount of 300 as 44.
			out.writeShort(limit);
			out.writeByte(coalesceCount);
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.emsDataLogRequestPacket(this);
	}
	
	@Override
	public String toString() {
		return "BatteryVolts: " + batteryVolts + ", BatteryWatts: " + batteryWatts + ", SolarVolts: " + solarVolts + ", SolarWatts: " + solarWatts+", coalesceCount: "+coalesceCount+", limit: "+limit;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoEmsDataLogRequestPacket)) return false;
		InfoEmsDataLogRequestPacket o = (InfoEmsDataLogRequestPacket)obj;
		// All six fields take part, so two requests are equal only when they ask for the same
		// series, limit and coalesce count.
		return batteryVolts == o.batteryVolts &&
				batteryWatts == o.batteryWatts &&
				solarVolts == o.solarVolts &&
				solarWatts == o.solarWatts &&
				coalesceCount == o.coalesceCount &&
				limit == o.limit;
	}
}
