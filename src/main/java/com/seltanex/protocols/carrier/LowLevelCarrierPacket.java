/*
 * Frames a channel number and up to 65535 data bytes on a byte stream. On the wire a packet is a
 * 0x7F start byte, then four channel bytes and two length bytes (both big-endian), then the data.
 * Any 0x7F or 0x7E after the start byte is sent as 0x7E followed by its low nibble, so a bare 0x7F
 * only ever begins a packet. The stream constructor resynchronises on that byte. merge grows the
 * payload up to the cap and shares the object's lock with write.
 */
package com.seltanex.protocols.carrier;

import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LowLevelCarrierPacket {
	public static final int PACKET_START = 0x7F;
	public static final int PACKET_ESCAPE = 0x7E;
	public static final int MAX_PACKET_LENGTH = 0xFFFF;

	private static final String LOG_ID = "CARRIER_PACKET";
	
	int channel; // 4 bytes
	public byte[] data;

	public LowLevelCarrierPacket(int channel, byte[] data) {
		this.channel = channel;
		this.data = data;
	}

	public LowLevelCarrierPacket(int channel, byte[] src, int offset, int length) {
		this.channel = channel;
		// Longer input is cut, not rejected: a length of 70000 copies only the first 65535 bytes.
		length = Math.min(length, MAX_PACKET_LENGTH);
		data = new byte[length];
		System.arraycopy(src, offset, data, 0, length);
	}

	public LowLevelCarrierPacket(InputStream src) throws IOException {
		boolean got_start_of_packet = false;
		reading:
		for(;;) {
			try {
				// Every byte before the first start byte is skipped, so a reader that joins
				// mid-stream drops the partial packet.
				while (!got_start_of_packet) {
					int b = src.read();
					if (b == -1) throw new EOFException("EOF reached while reading low level carrier packet.");
					if (b == PACKET_START) got_start_of_packet = true;
				}
			
				channel = (readByte(src) << /* bits */24) | 
					      (readByte(src) << /* bits */16) |
					      (readByte(src) << /* bits */ 8) |
					      (readByte(src) << /* bits */ 0);
				// Two bytes give a value from 0 to 65535, so the array never exceeds
				// MAX_PACKET_LENGTH; bytes 01 02 give 258.
				int length = (readByte(src) << /* bits */ 8) |
							 (readByte(src) << /* bits */ 0);

				data = new byte[length];

				for(int i = 0; i < length; ++i) {
					data[i] = (byte)readByte(src);
				}
				break reading;
			} catch (NewPacketException ex) {
				// got_start_of_packet should still be true here, so we can just loop around
				Log.error(LOG_ID, "Hit a start-of-packet while reading an existing packet");
			}
		}
	}

	public boolean isFull() {
		return data.length == MAX_PACKET_LENGTH;
	}

	public synchronized int merge(byte[] toMerge, int offset, int length) {
		// Only the room left under the cap is copied, and the returned count tells the caller how
		// much of toMerge remains: 65530 held bytes plus 10 offered copies 5 and returns 5.
		int bytes_to_merge = Math.min(MAX_PACKET_LENGTH - data.length, length);

		if (bytes_to_merge == 0) return 0;

		int data_offset = data.length;
		byte[] new_buffer = new byte[data_offset + bytes_to_merge];
		System.arraycopy(data, 0, new_buffer, 0, data_offset);
		System.arraycopy(toMerge, offset, new_buffer, data_offset, bytes_to_merge);
		data = new_buffer;
		return bytes_to_merge;
	}
	
	public synchronized void write(OutputStream dest) throws IOException {
		dest.write(PACKET_START);
		
		writeByte(dest, (channel >> /* bits */ 24) & 0xFF);
		writeByte(dest, (channel >> /* bits */ 16) & 0xFF);
		writeByte(dest, (channel >> /* bits */ 8) & 0xFF);
		writeByte(dest, (channel >> /* bits */ 0) & 0xFF);

		int length = data.length;
		writeByte(dest, (length >> /* bits */ 8) & 0xFF);
		writeByte(dest, (length >> /* bits */ 0) & 0xFF);

		// See if there is any data that needs escaping.
		int escape_count = 0;
		for(int i = 0; i < data.length; ++i) {
			if (data[i] == (byte)PACKET_START || data[i] == (byte)PACKET_ESCAPE) escape_count++;
		}
		
		if (escape_count == 0) {
			dest.write(data);
		} else {
			for (int i = 0; i < length; ++i) {
				writeByte(dest, data[i]);
			}
		}
	}

	private static void writeByte(OutputStream dest, int b) throws IOException {
		// Escaping keeps the low nibble, so 0x7F goes out as 7E 0F and 0x7E as 7E 0E; readByte
		// rebuilds them as 0x70 | nibble.
		if (b == PACKET_START || b == PACKET_ESCAPE) {
			dest.write(PACKET_ESCAPE);
			dest.write(b & 0x0F);
		} else {
			dest.write(b);
		}		
	}
		
	private static final int readByte(InputStream src) throws IOException, NewPacketException {
		int b = src.read();
		if (b == -1) throw new EOFException("End of File reached while reading a carrier packet.");
		if (b == PACKET_ESCAPE) {
			b = src.read();
			if (b == -1) throw new EOFException();
			// An escape followed by a start byte means the sender began a new packet, so the
			// half-read one is abandoned.
			if (b == PACKET_START) throw new NewPacketException();
			b = 0x70 | (b & 0x0F);
		} else if (b == PACKET_START) {  
			throw new NewPacketException();
		}
		return b & 0xFF; // inconvenience because java doesn't support unsigned bytes
	}

	private final static class NewPacketException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	@Override
	public String toString() {
		return "<" + channel + "> {" + data.length + "} " + Utilities.arrayToString(data);
	}
}
