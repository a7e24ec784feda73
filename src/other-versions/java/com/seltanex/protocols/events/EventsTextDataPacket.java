/*
 * Holds one text event for a subscription and moves it to and from a binary stream. The text can
 * live in three forms: a String, an int array of char values, or undecoded bytes taken straight
 * from the stream. getData and getAltData build a missing form on demand and keep it, while
 * setData(String) drops the other forms. Protocol version 0 carries a source ID string and later
 * versions a 16-bit subscription ID. The readers, setData and the lazy getters lock on the
 * instance.
 */
package com.seltanex.protocols.events;

import com.seltanex.util.ByteArrayCache;
import com.seltanex.util.EncodeUTF;
import com.seltanex.util.IntArrayCache;
import com.seltanex.util.IntegerCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class EventsTextDataPacket implements EventsPacket {
	public static final int PACKET_TYPE = 0xa;
	
	private String sourceID;
	private String argument;
	private String data;
	int subscriptionID = 0;
	/**
	 * altData holds one char value per int; rawData holds the still-encoded payload read by the
	 * cache-based readData.
	 */
	int[]    altData;
	byte[] rawData;
	IntArrayCache altDataCache;
	
	int uid = 0;
	ByteArrayCache writeArrayCache;
	
	
	public EventsTextDataPacket(DataInput in, int version) throws IOException {
		readData(in, version);
	}
	
	public EventsTextDataPacket(String sourceID, int subscriptionID, String data) {
		this.sourceID = sourceID;
		this.subscriptionID = subscriptionID;
		this.data = data;
		this.altData = null;
	}
	
	public EventsTextDataPacket(EventsTextDataPacket p) {
		copy(p);
	}
	
	/**
	 * rawData is shared by reference. altData is copied element by element into this packet's own
	 * array, which is reused when the length matches, so repeated copies of same-length text need
	 * no new array.
	 */
	public void copy(EventsTextDataPacket p) {
		sourceID = p.sourceID;
		argument = p.argument;
		subscriptionID = p.subscriptionID;
		data = p.data;
		uid = p.uid;
		rawData = p.rawData;
		if(p.altData != null) {
			int len = p.altData.length;
			if(altDataCache == null) { 
				altDataCache = new IntArrayCache(4);
			}
			if(altData != null && altData.length == len) {
				for(int i = 0; i < len; i++) {
					altData[i] = p.altData[i];
				}
			} else {
				altData = altDataCache.get(len);
				for(int i = 0; i < len; i++) {
					altData[i] = p.altData[i];
				}
			}
		} else {
			altData = null;
		}
	}
	
	public void readData(DataInput in, int version) throws IOException {
		String i, d;
		// -1 marks that the version 0 layout has no subscription ID.
		int s = -1;
		if(version < 1) {
			i = in.readUTF();  // Read the source ID
			d = in.readUTF();  // Read the data.
		} else {
			i = null;
			s = in.readShort(); //read the source's subscription ID.
			d = in.readUTF();  // Read the data.
		}
		
		synchronized (this) {
			sourceID = i;
			subscriptionID = s;
			data = d;
			altData = null;						
			rawData = null;
		}
	}
	
	/**
	 * Reads a version 1+ body without decoding the text. The two length bytes and payload that
	 * writeUTF produces are kept as raw bytes in a buffer from a per-subscription cache, which is
	 * created with capacity 32 the first time an ID appears. The packet type byte must already
	 * have been consumed from the stream.
	 */
	public void readData(DataInput in, int version, Map<Integer, ByteArrayCache> caches) throws IOException {
		if(version < 1) {
			throw new IllegalArgumentException("This function cannot be used with protocol version < 1.");
		}
		// The high byte keeps its sign, as readShort does: bytes 0xFF 0xFE give -2.
		int sid = (in.readByte() << 8) | (in.readByte() & 0xFF);
		ByteArrayCache cache = caches.get(IntegerCache.get(sid));
		if(cache == null) {
			cache = new ByteArrayCache(32, true);
			caches.put(IntegerCache.get(sid), cache);
		}
		// The length is unsigned: bytes 0x01 0x00 give 256.
		int count = ((in.readByte() & 0xFF) << 8) | (in.readByte() & 0xFF);
		byte[] buffer = cache.get(count);
		in.readFully(buffer);
		synchronized (this) {
			sourceID = null;
			subscriptionID = sid;
			data = null;
			altData = null;
			rawData = buffer;
		}
	}
	
	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}
	
	public void setArgument(String argument) {
		this.argument = argument;
	}
	
	public void setSubscriptionID(int id) {
		subscriptionID = id;
	}
	
	public int getSubscriptionID() {
		return subscriptionID;
	}
	
	public void setUID(int uid) {
		this.uid = uid;
	}
	
	public synchronized void setData(String data) {
		this.data = data;
		this.altData = null;
		this.rawData = null;
	}
	
	/**
	 * Keeps the caller's array itself and leaves rawData in place.
	 */
	public synchronized void setData(int[] data) {
		this.data = null;
		altData = data;
	}
	
	public String getSourceID() {
		return sourceID;
	}
	
	public String getArgument() {
		return argument;
	}
	
	/**
	 * Builds the String once and stores it in data. Each value is narrowed to a char, so anything
	 * above 0xFFFF keeps only its low 16 bits. A negative count from characterCount gives an empty
	 * string that is not stored.
	 */
	public synchronized String getData() {
		if(data == null) {
			if(rawData != null) {
				int charCount = EncodeUTF.characterCount(rawData);
				if(charCount < 0) return "";
				int[] a = new int[charCount];
				EncodeUTF.decode(a, rawData);
				char[] d = new char[charCount];
				for(int i = 0; i < charCount; i++) d[i] = (char)a[i];
				data = new String(d);
			} else {
				char[] d = new char[altData.length];
				for(int i = 0; i < altData.length; i++) {
					d[i] = (char)altData[i];
				}
				data = new String(d);
			}
		}
		return data;
	}
	
	/**
	 * Stores the result in altData, so later calls and write see it. Arrays decoded from rawData
	 * come from the caller's cache, while arrays built from data are newly allocated.
	 */
	public synchronized int[] getAltData(IntArrayCache cache) {
		if(altData == null) {
			if(rawData != null) {
				int charCount = EncodeUTF.characterCount(rawData);
				if(charCount < 0) return new int[0];
				altData = cache.get(charCount);
				EncodeUTF.decode(altData, rawData);
			} else {
				altData = new int[data.length()];
				for(int i = 0; i < data.length(); i++) {
					altData[i] = data.charAt(i);
				}
			}
		}
		return altData;
	}
	
	/**
	 * Without rawData the text goes out through its String form. With rawData, a derived altData
	 * is re-encoded into a buffer from writeArrayCache (capacity 64, created on first use) and
	 * sent instead of the raw bytes.
	 */
	public void write(DataOutput out, int version) throws IOException {
		if(rawData == null) {
			writePacket(out, version, sourceID, subscriptionID, getData());
		} else {
			if(altData != null) { //XXX: The cached altData may be out of sync with data. This just assumes that can't happen.
				if(writeArrayCache == null) {
					writeArrayCache = new ByteArrayCache(64);
				}
				int count  = EncodeUTF.byteCount(altData);
				byte[] d   = writeArrayCache.get(count);
				EncodeUTF.encodeUTF(altData, d);
				writePacket(out, version, sourceID, subscriptionID, d);
			} else {
				writePacket(out, version, sourceID, subscriptionID, rawData);
			}
		}
	}
	
	public static void writePacket(
		DataOutput out, 
		int version, 
		String sourceID, 
		int subscriptionID, 
		String data) throws IOException 
	{
		switch(version) {
			case 0:
				out.writeByte(EventsTextDataPacket.PACKET_TYPE);
				out.writeUTF(sourceID);
				out.writeUTF(data);
				break;
			default:
				// Version 1+ layout: type byte, 16-bit subscription ID, then the text as writeUTF
				// encodes it.
				out.writeByte(EventsTextDataPacket.PACKET_TYPE);
				out.writeShort(subscriptionID);
				out.writeUTF(data);
				break;
		}
	}
	
	public static void writePacket(
			DataOutput out, 
			int version, 
			String sourceID, 
			int subscriptionID, 
			byte[] data) throws IOException 
		{
			// Writes the same layout that writeUTF would give: type, subscription ID, 16-bit
			// length, then the bytes. Version 0 is rejected because its layout starts with a
			// source ID string.
			switch(version) {
				case 0:
					throw new IllegalArgumentException("writePacket with a data argument is not valid for");
				default:
					out.writeByte(EventsTextDataPacket.PACKET_TYPE);
					out.writeShort(subscriptionID);
					out.writeShort(data.length);
					out.write(data, 0, data.length);
					break;
			}
		}
	
	public void runHandler(EventsPacketHandler h) {
		h.textDataPacket(this);
	}

	/**
	 * Packets match when source ID, uid, argument and subscription ID all match and the text
	 * matches in whichever form each side holds it.
	 */
	public boolean equals(Object o) {
		if(o instanceof EventsTextDataPacket) {
			EventsTextDataPacket p = (EventsTextDataPacket)o;
			// Source IDs are compared by content.
			if( (sourceID != p.sourceID && (sourceID == null || !sourceID.equals(p.sourceID))) ||
				uid != p.uid ||
				(argument != p.argument && (argument == null || !argument.equals(p.argument))) ||
				subscriptionID != p.subscriptionID
				) {
				return false;
			} else if((data != p.data && (data == null || !data.equals(p.data))) || !Arrays.equals(altData, p.altData)) {
				// The text may be held as a String on one side and as code points on the other.
				if(data != null && p.data == null && p.altData != null) {
					// For example, data "AB" matches p.altData {65, 66}.
					int len = data.length();
					if(len != p.altData.length) return false;
					for(int i = 0; i < len; i++) {
						if(data.charAt(i) != p.altData[i]) return false;
					}
					return true;
				} else if(data == null && altData != null && p.data != null) {
					int len = altData.length;
					if(len != p.data.length()) return false;
					for(int i = 0; i < len; i++) {
						if(altData[i] != p.data.charAt(i)) return false;
					}
					return true;
				} else {
					return false;
				}
			} else {
				// Reached when data and altData agree; if both are null, only the raw bytes
				// decide.
				return data != null || altData != null || Arrays.equals(rawData, p.rawData);
			}
		} else {
			return false;
		}
	}

	public synchronized String toString() {
		return("{sourceID, argument, data, subscriptionID, altData, rawData, altDataCache, uid: " + sourceID + ", " + argument + ", " + data + ", " + subscriptionID + ", " + Arrays.toString(altData) + ", " + Arrays.toString(rawData)+  altDataCache + ", " + uid + "}");
	}

	@Override
	public int compareTo(EventsPacket arg0) {
		// Orders packets by their toString text, which begins with the source ID.
		return toString().compareTo(arg0.toString());
	}
}
