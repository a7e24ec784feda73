/*
 * Sends a list of sensor log data points as a type-0x28 packet. After the type byte come an
 * encoding byte that must be 0, a four-byte compressed length, and a zlib stream. Decompressed,
 * that stream is an unsigned short count followed by each point's own serialized form. writePacket
 * stacks a DataOutputStream over a buffer over a deflater writing to memory, and the reading
 * constructor undoes these steps after the caller has consumed the type byte. Once the payload
 * bytes are read, any decoding failure leaves an empty array instead of propagating.
 */
package com.seltanex.protocols.info;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/*****************************************************************************
 * A packet containing sensor log data points.  Basically a zlib compressed
 * list of sensor log data points.
 *****************************************************************************/
public final class InfoSensorLogPacket extends InfoPacket {
	public static final int PACKET_TYPE = 0x28;
	
	private static final String LOG_ID = "NEW_EMS_PACKET";
	
	/**
	 * The reading constructor always leaves this non-null, either fully decoded or empty.
	 */
	public SensorLogDataPoint[] data;

	/*********************************************************************
	 * Read in a sensor log packet from the input stream.
	 *********************************************************************/
	public InfoSensorLogPacket(DataInputStream in) throws IOException {
		// This is the encoding byte, not the packet type, which the caller has already consumed.
		int type = in.readUnsignedByte();
		if (type != 0x00) {
			throw new IOException("Only type 0 is supported");
		}
		int size = in.readInt();
		// Caps the declared compressed size at 10485760 bytes before allocating the payload
		// buffer.
		if (size > 10*1024*1024) { // 10 Megs
			throw new IOException("Corrupt data! A compressed size of " + size + " is not reasonable.");
		}
		byte[] payload = new byte[size];
		in.readFully(payload);
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(payload);
			ByteArrayOutputStream tmp = new ByteArrayOutputStream(2 * size);
			byte[] buf = new byte[0x10000]; // 64K buffer
			// A truncated or dictionary-requiring stream leaves partial output, which usually
			// makes the point parsing below fail.
			while (!inflater.finished() && !inflater.needsInput() && !inflater.needsDictionary()) {
				int count = inflater.inflate(buf);
				if (count > 0) {
					tmp.write(buf, 0, count);
				}
			}
			byte[] byte_array = tmp.toByteArray();
			if (debugPacketReading) {
				System.out.println("Raw Payload[" + byte_array.length + "]: " + Utilities.arrayToString(byte_array));
			}
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byte_array));
			// Read as an unsigned short, so a packet holds between 0 and 65535 points.
			int count = dis.readUnsignedShort();
			data = new SensorLogDataPoint[count];
			for (int i = 0; i < count; i++) {
				data[i] = new SensorLogDataPoint(dis);
			}
		} catch (Exception | Error ex) {
			Log.warn(LOG_ID, ex);
			data = new SensorLogDataPoint[0];
		}
	}

	/*********************************************************************
	 * Write out a sensor log packet.  Basically a zlib compressed list of
	 * sensor log data points.
	 *********************************************************************/
	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out, protocolVersion, data);
	}

	public static void writePacket(DataOutput out, int version, SensorLogDataPoint[] data) throws IOException {
		Log.info(LOG_ID, "InfoSensorLogPacket.writePacket(out, %d, [%d]", version, data.length);
		// The capacities of 12 and 24 bytes per point are only initial sizes; both streams grow if
		// needed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 12);
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);
		BufferedOutputStream bos = new BufferedOutputStream(dos, 2 + data.length*24);
		DataOutputStream tmp = new DataOutputStream(bos);
		tmp.writeShort(data.length);
		for (SensorLogDataPoint d : data) {
			d.write(tmp);
		}
		tmp.flush();
		// Closing propagates down to the deflater, which finishes the zlib stream; only then does
		// baos.size() give the full compressed length.
		tmp.close();
		Log.info(LOG_ID, "    compressed size is %d bytes.", baos.size());
		out.writeByte(PACKET_TYPE);
		// Zero is the only encoding the reading constructor accepts.
		out.writeByte(0x00); // Encoding type 0
		out.writeInt(baos.size());
		out.write(baos.toByteArray());
	}

	/*********************************************************************
	 * Notify a listener that we received a sensor log response packet.
	 *********************************************************************/
	@Override
	public void runHandler(InfoPacketHandler h) {
		h.sensorLogPacket(this);
	}

	/*********************************************************************
	 * Return a string with some information about this packet.
	 *********************************************************************/
	@Override
	public String toString() {
		return "{InfoSensorLogPacket: " + data.length + " entries}";
	}

	/**
	 * Set only by main; it makes the reader print the decompressed payload before parsing.
	 */
	private static boolean debugPacketReading = false;
	
	/*********************************************************************
	 * Read in some packet data and print out the decoded data.
	 *********************************************************************/
	public static void main(String[] args) {
		try {
			debugPacketReading = true;
			// The constructor is given these bytes directly, so the line must start at the
			// encoding byte, not the packet-type byte.
			String input = new BufferedReader(new InputStreamReader(System.in)).readLine();
			byte[] data = Utilities.stringToArray(input);
			InfoSensorLogPacket p = new InfoSensorLogPacket(new DataInputStream(new ByteArrayInputStream(data)));
			System.out.println("Packet:\n" + p);
			for (SensorLogDataPoint d : p.data) {
				System.out.println(d);
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}
}
