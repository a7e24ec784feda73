/*
 * Carries a log of energy-management readings as a deflate-compressed block of 16-bit values
 * scaled by 1000. The readings are four series of equal length: battery volts, battery watts,
 * solar volts and solar watts. `writePacket` builds the wire form: packet type byte, a zero
 * subtype byte, the request date, the compressed length and the compressed bytes. The constructor
 * reads the same layout starting after the packet type byte, capping both the compressed and the
 * inflated size. `runHandler` hands the result to the info handler.
 */
package com.seltanex.protocols.info;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public final class InfoNewEmsDataLogPacket extends InfoPacket {

	public static final int PACKET_TYPE = 40;

	private static final String LOG_ID = "NEW_EMS_PACKET";

	/** Largest possible payload: a two-byte count followed by four sets of at most 0xFFFF two-byte values. */
	private static final int MAX_DATA_SIZE = 2 + 4 * 2 * 0xFFFF;

	public long requestDate;

	public double[] batteryVolts;
	public double[] batteryWatts;
	public double[] solarVolts;
	public double[] solarWatts;
	
	public InfoNewEmsDataLogPacket(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		if (type != 0) {
			throw new IOException("Only type 0 is supported");
		}
		this.requestDate = in.readLong();
		int size = in.readInt();
		// Rejects compressed blocks over 10 MiB before allocating a buffer for them.
		if (size > (10 * 1024 * 1024)) {
			throw new IOException( "Corrupt data! A compressed size of " + size + " is not reasonable.");
		}
		byte[] payload = new byte[size];
		in.readFully(payload);
		
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(payload);
			ByteArrayOutputStream tmp = new ByteArrayOutputStream(Math.min(2 * size, MAX_DATA_SIZE));
			byte[] buf = new byte[65536];
			// Inflates the whole input in 64 KiB chunks, failing as soon as the output would pass
			// `MAX_DATA_SIZE`.
			while (!inflater.needsInput() && !inflater.finished() && !inflater.needsDictionary()) {
				int count = inflater.inflate(buf);
				if (count > 0) {
					if (tmp.size() + count > MAX_DATA_SIZE) {
						throw new IOException("Corrupt data! The uncompressed data exceeds " + MAX_DATA_SIZE + " bytes.");
					}
					tmp.write(buf, 0, count);
				}
			}
			byte[] data = tmp.toByteArray();
			int count = Utilities.parseShort(data, 0, true);
			// Each of the four series needs count two-byte values after the count itself, and
			// series i begins at byte 2 + 2*i*count. For example, count 3 needs at least 2 + 24 =
			// 26 bytes, and the second series starts at byte 8.
			if (count < 0 || data.length < 2 + 4 * 2 * count) {
				throw new IOException("Corrupt data! A count of " + count + " does not match " + data.length + " bytes of data.");
			}
			
			double[][] values = new double[4][];
		    for (int i = 0; i < values.length; ++i) {
		        // the values follow the two-byte count
		        int offset = 2 + 2 * i * count;
		        double[] set = new double[count];
		        for (int j = 0; j < count; ++j) {
		            // Undoes the writer's scaling, so a stored 12345 becomes 12.345.
		            set[j] = Utilities.parseShort(data, offset + 2 * j, true) / 1000.0;
		        }
		        values[i] = set;
		    }
		    this.batteryVolts = values[0];
		    this.batteryWatts = values[1];
		    this.solarVolts = values[2];
		    this.solarWatts = values[3];
		} catch (Exception | Error ex ) {
			Log.warn(LOG_ID, ex);
		} finally {
			// Frees the inflater's native memory whether decoding succeeded or not.
			inflater.end();
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		// Sends every reading, using the battery-volts length as the count.
		writePacket(out, protocolVersion, requestDate, this.batteryVolts, this.batteryWatts, this.solarVolts, this.solarWatts, this.batteryVolts.length, 0);
	}
	
	/**
	 * Writes the values from offset up to offset + limit, clipped to the battery-volts length, for
	 * each of the four series in turn. The count written in the header is limit itself.
	 */
	public static void writePacket(DataOutput out, int version, long requestDate, double[] batteryVolts, double[] batteryWatts, double[] solarVolts, double[] solarWatts, int limit, int offset) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1 * 1024);
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		BufferedOutputStream bos = new BufferedOutputStream(dos);
		DataOutputStream tmp =  new DataOutputStream(bos);
		tmp.writeShort(limit);
		int stop = Math.min(limit + offset, batteryVolts.length);
		for (double[] data : new double[][] {batteryVolts, batteryWatts, solarVolts, solarWatts}) {
			for (int i=offset; i<stop; ++i) {
				// Each value is multiplied by 1000 and truncated to an int before being written as
				// 16 bits, so 12.3456 goes out as 12345.
				tmp.writeShort((int)(data[i] * 1000));
			}
		}
		tmp.flush();
		// Closing finishes the deflate stream, so `baos` holds the complete compressed block
		// before its size is written.
		tmp.close();
		out.writeByte(PACKET_TYPE);
		out.writeByte(0);
		out.writeLong(requestDate);
		out.writeInt(baos.size());
		out.write(baos.toByteArray());
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.emsDataLockpacket(this);
	}
}
