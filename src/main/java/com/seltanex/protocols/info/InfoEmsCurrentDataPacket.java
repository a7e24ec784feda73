/*
 * Reports current EMS readings as packet type 0x25: battery volts, load amps, solar volts and
 * solar amps, plus charging amps and two flags from protocol version 17 on. Each reading travels
 * as a signed 16-bit count of thousandths, so the stream constructor divides by 1000 and
 * writePacket multiplies by 1000 and truncates. Both sides take the protocol version and include
 * the version-17 fields only when it is 17 or more, so reader and writer must agree on the
 * version. runHandler passes the packet to the handler's EMS current data callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InfoEmsCurrentDataPacket extends InfoPacket {
	public  static final int PACKET_TYPE = 0x25;

	public double batteryVolts;
	public double loadAmps;
	public double solarVolts;
	public double solarAmps;
	public double chargingAmps;
	boolean vbatteryProblemDetected;
	boolean overheatingDetected;


	/**
	 * Charging amps and both flags keep their defaults of 0 and false, and write sends them that
	 * way for version 17 or later.
	 */
	public InfoEmsCurrentDataPacket(double batteryVolts, double loadAmps, double solarVolts, double solarAmps) {
		this.batteryVolts = batteryVolts;
		this.loadAmps = loadAmps;
		this.solarVolts = solarVolts;
		this.solarAmps = solarAmps;
	}

	public InfoEmsCurrentDataPacket(DataInput in, int protocolVersion) throws IOException {
		// A signed short limits each reading to -32.768 through 32.767; a raw 12345 becomes
		// 12.345.
		batteryVolts  = (double)in.readShort() / 1000.0;
		loadAmps = (double)in.readShort() / 1000.0;
		solarVolts = (double)in.readShort() / 1000.0;
		solarAmps = (double)in.readShort() / 1000.0;
		if(protocolVersion >= 17) {
			chargingAmps = (double)in.readShort() / 1000.0;
			// Bit 0x01 sets vbatteryProblemDetected and bit 0x02 sets overheatingDetected; other
			// bits are ignored.
			int flags = in.readUnsignedByte();
			vbatteryProblemDetected = ((flags & 0x01) == 0x01);
			overheatingDetected = ((flags & 0x02) == 0x02);
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, batteryVolts, loadAmps, solarVolts, solarAmps, chargingAmps, vbatteryProblemDetected, overheatingDetected);
	}

	public static void writePacket(DataOutput out, int version,
			double batteryVolts,
			double loadAmps,
			double solarVolts,
			double solarAmps,
			double chargingAmps, 
			boolean vbatteryProblemDetected,
			boolean overheatingDetected
			) throws IOException {

		// Version 0 is refused before any byte is written.
		if(version < 1) {
			throw new IllegalArgumentException("EMS Current Data  Packets may not be issued when connected via Info Protocol version 1.");
		}

		out.writeByte(PACKET_TYPE);
		// The int cast truncates toward zero, so 12.3456 is sent as 12345 and reads back as
		// 12.345; writeShort keeps only the low 16 bits, so 40.0 becomes 40000 and reads back as
		// -25.536.
		out.writeShort((int)(batteryVolts * 1000.0));
		out.writeShort((int)(loadAmps * 1000.0));
		out.writeShort((int)(solarVolts * 1000.0));
		out.writeShort((int)(solarAmps * 1000.0));
		if(version >= 17) {
			out.writeShort((int)(chargingAmps * 1000.0));
			// With both flags true the byte is 0x03; with neither it is 0.
			int flags = (vbatteryProblemDetected ? 0x01 : 0) | (overheatingDetected ? 0x02 : 0);
			out.writeByte(flags);
		}
	}

	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.emsCurrentDataPacket(this);
	}

	@Override
	public String toString() {
		return "batteryVolts:" + batteryVolts + ", batteryAmps:" + loadAmps + ", solarVolts:" + solarVolts + ", solarAmps:" +solarAmps;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoEmsCurrentDataPacket)) {
			return false;
		}
		InfoEmsCurrentDataPacket o = (InfoEmsCurrentDataPacket)obj;
		// Only the four base readings are compared, so charging amps and the flags do not affect
		// equality.
		return batteryVolts == o.batteryVolts &&
				loadAmps == o.loadAmps &&
				solarVolts == o.solarVolts &&
				solarAmps == o.solarAmps;
	}

}
