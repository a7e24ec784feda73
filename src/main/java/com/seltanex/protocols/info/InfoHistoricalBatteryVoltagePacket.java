/*
 * Carries a series of daily average battery voltages: writePacket sends type byte 0x2B, a one-byte
 * record count and, per record, a 4-byte seconds offset from DATE_OFFSET and a 2-byte millivolt
 * value. The DataInput constructor reverses this after the caller has taken the type byte, turning
 * each offset back into milliseconds.
 */
package com.seltanex.protocols.info;

import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.Utilities;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class InfoHistoricalBatteryVoltagePacket extends InfoPacket {

	public static final int ID = 0x2B;
	
	public final AverageDailyVoltageRecord[] records;
	
		/**
		 * This is in seconds, not milliseconds: it is added to each stored offset before the sum
		 * is scaled by 1000.
		 */
		static final private long DATE_OFFSET = 1400000000L;
	//=============================================================================================
	// CONSTRUCTORS
	//=============================================================================================
	
	public InfoHistoricalBatteryVoltagePacket(DataInput in) throws IOException {
		final int count = in.readUnsignedByte();
		
		records= new AverageDailyVoltageRecord[count];
		
		// The mask reads the int as unsigned, so offsets up to 4294967295 seconds come back
		// positive; a stored 86400 becomes (86400 + 1400000000) * 1000 = 1400086400000 ms.
		for(int i = 0; i < count; i++)
			records[i] = new AverageDailyVoltageRecord(
					((  in.readInt()      // because java doesn't have unsigned ints, we have to use longs.
					 & 0xFFFFFFFFL) 
					  
					  // because we don't have 16 bytes of space to spare, we'll treat the date as an 
					  // offset in seconds from an arbitrary fixed date (and we use Java milliseconds)
					+ DATE_OFFSET)   
						* 1000,      
					in.readUnsignedShort());
	}
	
	//=============================================================================================
	// PACKET WRITER
	//=============================================================================================
	
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, records);
	}

	public static void writePacket(DataOutput out, int protocolVersion, AverageDailyVoltageRecord[] records2) throws IOException {
		out.writeByte(ID);

		// The count is a single byte, so the reader gets it back as 0–255.
		out.writeByte(records2.length);

		
		for(int i = 0; i < records2.length; i++) {
			// Integer division drops sub-second parts: 1400086400123 ms gives 1400086400 s, which
			// is stored as 86400.
			out.writeInt((int) (records2[i].date/1000 - DATE_OFFSET));
			out.writeShort(records2[i].millivolts);
		}
	}

	
	//=============================================================================================
	// PACKET HANDLER CALLBACK
	//=============================================================================================
	
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.historicalBatteryVoltagesPacket(this);
	}
	
	//=============================================================================================
	// MISC.
	//=============================================================================================
	
	
	@Override
	public String toString() { return "HistoricalBatteryVoltagePacket["+Utilities.join(", ", (Object[]) records )+"]"; }
	
}
