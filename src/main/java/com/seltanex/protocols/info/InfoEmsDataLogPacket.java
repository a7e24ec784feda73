/*
 * Carries logged EMS series (battery volts, battery watts, solar volts, solar watts) as packet
 * type 0x23. An indicator byte says which series are present, then come a coalesce count byte, an
 * unsigned 16-bit sample count, and each present series in turn as that many signed shorts, with
 * volts in thousandths and watts in hundredths. The series live in data at indexes 0 to 3 in that
 * order, with null for an absent series. The constructors fill it, the getters expose it,
 * writePacket emits a window of it chosen by offset and limit, and runHandler passes the packet to
 * the handler's EMS data log callback.
 */
package com.seltanex.protocols.info;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class InfoEmsDataLogPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x23;
	
	public boolean haveBatteryVolts;
	public boolean haveBatteryWatts;
	public boolean haveSolarVolts;
	public boolean haveSolarWatts;
	
	public int     coalesceCount;
	/**
	 * Slots stay null for series the indicator leaves out, and writePacket treats null as absent,
	 * so the indicator survives a write and read.
	 */
	double[][]    data = new double[4][];
	
	// Fills each selected series with count copies of the given raw value.
	public InfoEmsDataLogPacket(int indicator, int coalesceCount, int count,
			int batteryVolts, int batteryWatts,
			int solarVolts, int solarWatts
			) {
		
		// The indicator bits are 0x01 battery volts, 0x02 battery watts, 0x04 solar volts and 0x08
		// solar watts; for example, 0x05 selects the two volts series, and higher bits are
		// ignored.
		haveBatteryVolts = (indicator & 0x01) == 0x01;
		haveBatteryWatts = (indicator & 0x02) == 0x02;
		haveSolarVolts   = (indicator & 0x04) == 0x04;
		haveSolarWatts   = (indicator & 0x08) == 0x08;
		this.coalesceCount = coalesceCount;
		
		if(haveBatteryVolts) {
			double[] tmp = data[0] = new double[count];
			for(int i = 0; i < count; ++i) {
				// Raw values use the wire scale, so a batteryVolts of 12500 fills the series with
				// 12.5, while watts use hundredths, so 2500 gives 25.0.
				tmp[i] = (double)batteryVolts / 1000.0;
			}
		}
		if(haveBatteryWatts) {
			double[] tmp = data[1] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)batteryWatts / 100.0;
			}
		}
		if(haveSolarVolts) {
			double[] tmp = data[2] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)solarVolts / 1000.0;
			}
		}
		if(haveSolarWatts) {
			double[] tmp = data[3] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)solarWatts / 100.0;
			}
		}
	}
	
	public InfoEmsDataLogPacket(DataInput in) throws IOException {
		int indicator = in.readUnsignedByte();
		haveBatteryVolts = (indicator & 0x01) == 0x01;
		haveBatteryWatts = (indicator & 0x02) == 0x02;
		haveSolarVolts   = (indicator & 0x04) == 0x04;
		haveSolarWatts   = (indicator & 0x08) == 0x08;
		// The fields are read in the fixed order writePacket writes them: indicator, coalesce
		// count, sample count, then the series in index order.
		coalesceCount = in.readUnsignedByte();
		// One count applies to every present series, so each one holds exactly count samples.
		int count = in.readUnsignedShort();
		
		if(haveBatteryVolts) {
			double[] tmp = data[0] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)in.readShort() / 1000.0;
			}
		}
		if(haveBatteryWatts) {
			double[] tmp = data[1] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)in.readShort() / 100.0;
			}
		}
		if(haveSolarVolts) {
			double[] tmp = data[2] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)in.readShort() / 1000.0;
			}
		}
		if(haveSolarWatts) {
			double[] tmp = data[3] = new double[count];
			for(int i = 0; i < count; ++i) {
				tmp[i] = (double)in.readShort() / 100.0;
			}
		}
	}
	
	/**
	 * Returns the internal array, or null when the series is absent.
	 */
	public double[] getBatteryVolts() {
		return data[0];
	}
	
	public double[] getBatteryWatts() {
		return data[1];
	}
	
	public double[] getSolarVolts() {
		return data[2];
	}
	
	public double[] getSolarWatts() {
		return data[3];
	}
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		// An offset of 0 starts at the first sample, and a limit of 0x10000 is larger than any
		// count the 16-bit field can carry, so whole series are sent.
		writePacket(out, protocolVersion,
				data[0],
				data[1],
				data[2],
				data[3],
				0x10000,
				0,
				coalesceCount);
	}
	
	public static void writePacket(DataOutput out, int version,
			double[] batteryVolts,
			double[] batteryWatts,
			double[] solarVolts,
			double[] solarWatts,
			int limit, int offset, // used to limit amount of data to send.
			int     coalesceCount
			)
				      throws IOException {
		// Versions 0 through 7 are refused before any byte is written; versions 8 and later share
		// one layout.
		switch(version) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			throw new IllegalArgumentException("EMS Data Log Request Packets may not be issued when connected via Info Protocol version 1.");
		default:
			out.writeByte(PACKET_TYPE);
			int indicator = 0;
			
			if(batteryVolts != null) indicator |= 0x01;
			if(batteryWatts != null) indicator |= 0x02;
			if(solarVolts != null)   indicator |= 0x04;
			if(solarWatts != null)   indicator |= 0x08;
			out.writeByte(indicator);
			
			out.writeByte(coalesceCount);
			
			// The count comes from the last non-null series in index order; if battery volts has
			// 10 samples and solar watts has 8, the count is 8 and the loops below send 8 of each.
			// With no series present, the count is 0.
			int count = batteryVolts != null ? batteryVolts.length : 0;
			if(batteryWatts != null) count = batteryWatts.length;
			if(solarVolts != null)   count = solarVolts.length;
			if(solarWatts != null)   count = solarWatts.length;
			// For example, with 100 samples, an offset of 30 and a limit of 50, the count is
			// min(70, 50) = 50, covering indexes 30 to 79. An offset past the end gives 0, and a
			// limit of 0 or less means no cap.
			count = Math.max(0, count - offset);
			if(limit > 0) count = Math.min(count, limit);
			out.writeShort(count);
			
			if(batteryVolts != null) {
				for(int i = offset; i < (offset + count); ++i) {
					// Zero, negative and NaN values are all sent as 0, since only values above
					// zero pass; positive volts are scaled by 1000 and truncated.
					if(batteryVolts[i] > 0) {
						out.writeShort((int)(batteryVolts[i] * 1000.0));
					}
					else {
						out.writeShort(0);
					}
				}
			}
			if(batteryWatts != null) {
				for(int i = offset; i < (offset + count); ++i) {
					if(batteryWatts[i] > 0) {
					// Watts are scaled by 100, so 25.37 is sent as 2537.
					out.writeShort((int)(batteryWatts[i] * 100.0));
					}
					else {
						out.writeShort(0);
					}
				}
			}
			if(solarVolts != null) {
				for(int i = offset; i < (offset + count); ++i) {
					if(solarVolts[i] > 0) {
						out.writeShort((int)(solarVolts[i] * 1000.0));
					}
					else {
						out.writeShort(0);
					}
				}
			}
			if(solarWatts != null) {
				for(int i = offset; i < (offset + count); ++i) {
					if(solarWatts[i] > 0) {
						out.writeShort((int)(solarWatts[i] * 100.0));
					}
					else {
						out.writeShort(0);
					}
				}
			}
		}
	}
	
	@Override
	public void runHandler(InfoPacketHandler handler) {
		handler.emsDataLogPacket(this);
	}
	
	@Override
	public String toString() {
		// Series print in index order, with "null" for absent ones.
		String header = "haveBatteryVolts: "+haveBatteryVolts+", haveBatteryWatts: "+haveBatteryWatts+", haveSolarVolts: "+haveSolarVolts+", haveSolarWatts: "+haveSolarWatts+", coalesceCount: "+coalesceCount;
		String dataText = "";
		for(int i = 0; i < data.length; i++){
			dataText += Arrays.toString(data[i]);
			
		}
		
		
		return header + " " + dataText;
				
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof InfoEmsDataLogPacket)) return false;
		InfoEmsDataLogPacket o = (InfoEmsDataLogPacket)obj;
		boolean equalData = true;
		// Arrays.equals treats two null slots as equal, so matching absent series do not break
		// equality; the loop stops at the first mismatch.
		for(int i = 0; i < data.length; i++){
			if (!Arrays.equals(data[i],o.data[i] )) {
				equalData = false;
				break;
			}
		}
	
		return (
				haveBatteryVolts == o.haveBatteryVolts &&
				haveBatteryWatts == o.haveBatteryWatts &&
				haveSolarVolts == o.haveSolarVolts &&
				haveSolarWatts == o.haveSolarWatts &&
				coalesceCount == o.coalesceCount &&
				equalData
				);
	}
}
