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

/** This class represents a text data packet in the Events data source protocol.
 */
public class EventsTextDataPacket implements EventsPacket {
	public static final int PACKET_TYPE = 0x0A;
	 
	 private String sourceID;
	 private String argument;
	 private String data;
	 int subscriptionID = 0;
	 
	 /**
	  * Holds the text as one code point per int; at most one of data and altData is set by the
	  * setters, while rawData can sit beside either.
	  */
	 int[] altData;
	 byte[] rawData;
	 IntArrayCache altDataCache;
	 
	 int uid=0;
	 
	 ByteArrayCache writeArrayCache;
	 
	 public EventsTextDataPacket(DataInput in, int version) throws IOException
	 {
		 readData(in, version);
     }
	 
	 public EventsTextDataPacket(String sourceID, int subscriptionID, String data)
	 {
		 this.sourceID = sourceID;
		 this.subscriptionID = subscriptionID;
		 this.data = data;
		 this.altData = null;
	 }
	 
	 public EventsTextDataPacket(EventsTextDataPacket p)
	 {
		 copy(p);
	 }
	 
	 public void copy(EventsTextDataPacket p)
	 {
		 sourceID = p.sourceID;
		 argument = p.argument;
		 subscriptionID = p.subscriptionID;
		 data = p.data;
		 uid = p.uid;
		 // rawData is shared with the source packet, not copied, so changes to one buffer show
		 // through both.
		 rawData = p.rawData;
		 
		 if (p.altData != null) {
			 int len = p.altData.length;
			 if (altDataCache == null) altDataCache = new IntArrayCache(4);
			 // If we can reuse our altData buffer, do so.
			 if (altData != null && altData.length == len) {
				 for (int i = 0; i < len; i++) {
					 altData[i] = p.altData[i];
				 }
			 }
			 else {
				 altData = altDataCache.get(len);
				 for (int i = 0; i < len; i++) {
					 altData[i] = p.altData[i];
				 }
			 }
		 } else {
			 altData = null;
		 }
	 }
	 
	 public void readData(DataInput in, int version) throws IOException 
	 {
		 String i;
		 int s;
		 String d;
		 
		 // Version 0 carries the source ID as a string and has no subscription ID, so -1 stands
		 // in; later versions carry only a 16-bit ID.
		 if (version < 1) {
			 i = in.readUTF();
			 s = -1;
			 d = in.readUTF();
		 } else {
			 i = null;
			 s = in.readShort();
			 d = in.readUTF();
		 }
		 
		 // Fields are swapped under the lock so getData and getAltData never see a mix of old and
		 // new values.
		 synchronized (this) {
			 sourceID = i;
			 subscriptionID = s;
			 data = d;
			 altData = null;
			 rawData = null;
		 }
	 }
	 
	 public void readData(DataInput in, int version, Map<Integer, ByteArrayCache> caches) throws IOException 
	 {
		 if (version < 1) {
			 throw new IllegalArgumentException("This function cannot be used with protocol version < 1.");
		 } else {
			 // Signed high byte: 0x80 0x00 gives -32768, matching readShort.
			 int sid = (in.readByte() << 8) | (in.readByte() & 255);
			 // One buffer cache per subscription ID, created on first use.
			 ByteArrayCache cache = caches.get(IntegerCache.get(sid));
			 if (cache == null) {
				 cache = new ByteArrayCache(32, true);
				 caches.put(IntegerCache.get(sid), cache);
			 }
			 // A length prefix of 0x8000 or more is negative here.
			 int count = (in.readByte() << 8) | (in.readByte() & 255);
			 // The array from the cache must be exactly count long, since readFully fills its
			 // whole length.
			 byte[] buffer = cache.get(count);
			 in.readFully(buffer);
			 
			 synchronized(this) {
				sourceID = null;
				subscriptionID = sid;
				data = null;
				altData = null;
				rawData = buffer;
			 }
		 }
	 }
	 
	 public void setSourceID(String sourceID)
	 {
		 this.sourceID = sourceID;
	 }
	 
	 public void setArgument(String argument)
	 {
		 this.argument = argument;
	 }
	 
	 public void setSubscriptionID(int id)
	 {
		 this.subscriptionID = id;
	 }
	 
	 public int getSubscriptionID()
	 {
		 return this.subscriptionID;
	 }
	 
	 public void setUID(int uid)
	 {
		 this.uid = uid;
	 }
	 
	 public synchronized void setData(String data)
	 {
		 this.data = data;
		 this.altData = null;
		 this.rawData = null;
	 }
	 
	 public synchronized void setData(int[] data)
	 {
		 this.data = null;
		 this.altData = data;
	 }
	 
	 public String getSourceID()
	 {
		 return sourceID;
	 }
	 
	 public String getArgument()
	 {
		 return argument;
	 }
	 
	 /**
	 * This will return the text data in string format, and convert 
	 * it from a different format if necessary.
	 * @return the text data in string format
	 */
	public synchronized String getData()
	 {
		 // Converts lazily and keeps the result; rawData is decoded with EncodeUTF.
		 if (data == null) {
			 if (rawData == null) {
				 char[] d = new char[altData.length];
				 for (int i = 0; i < altData.length; i++) d[i] = (char)altData[i];
			 	 data = new String(d);
			 } else {
				 int charCount = EncodeUTF.characterCount(rawData);
				 if (charCount < 0) return "";
				 int[] a = new int[charCount];
				 EncodeUTF.decode(a, rawData);
				 char[] d = new char[charCount];
				 for (int i = 0; i < charCount; i++) d[i] = (char)a[i];
				 data = new String(d);
			 }
		 }
		 return data;
	 }
	 
	 /** Returns the same data as getData(), but in an array of int (each entry contains a character).
	  * 
	  * @param cache				cache to use for the integer array, if a conversion needs to be performed
	  * @return 				contains the data
	  */
	 public synchronized int[] getAltData(IntArrayCache cache)
	 {
		 if (altData == null) {
			 if (rawData == null) {
				 altData = new int[data.length()];
				 for (int i = 0; i < data.length(); i++) {
					 altData[i] = data.charAt(i);
				 }
			 }
			 else {
				 int charCount = EncodeUTF.characterCount(rawData);
				 if (charCount < 0) {
					 // A negative count marks rawData that could not be decoded; an empty array is
					 // returned and nothing is cached.
					 return new int[0];
				 }
				 // The result may come from the caller's cache and is kept as this packet's
				 // altData.
				 altData = cache.get(charCount);
				 EncodeUTF.decode(altData,rawData);
			 }
		 }
		 return altData;
	 }
	 
	 @Override
	 public void write(DataOutput out, int version) throws IOException
	 {
		 // Three paths: no rawData writes the string form; altData beside rawData is re-encoded
		 // with EncodeUTF; otherwise rawData goes out unchanged.
		 if (rawData == null) writePacket(out, version, sourceID, subscriptionID, getData());
		 else if (altData != null) {
			 if (writeArrayCache == null) writeArrayCache = new ByteArrayCache(64);
			 int count = EncodeUTF.byteCount(altData);
			 byte[] d = writeArrayCache.get(count);
			 EncodeUTF.encodeUTF(altData, d);
			 writePacket(out, version, sourceID, subscriptionID, d);
		 }
		 else {
			 writePacket(out, version, sourceID, subscriptionID, rawData);
		 }
	 }
	 
	 public static void writePacket(DataOutput out, int version, String sourceID, int subscriptionID, String data) throws IOException
	 {
		 switch (version) {
			 case 0:
		 		out.writeByte(PACKET_TYPE);
		 		out.writeUTF(sourceID);
		 		out.writeUTF(data);
		 		break;
			 default:
				 out.writeByte(PACKET_TYPE);
				 // Version 1 and up send the subscription ID instead of the source ID.
				 out.writeShort(subscriptionID);
				 out.writeUTF(data);
				 break;
		 }
	 }
	 
	 public static void writePacket(DataOutput out, int version, String sourceID, int subscriptionID, byte[] data) throws IOException
	 {
		 switch (version) {
			 case 0:
		 		throw new IllegalArgumentException("writePacket with a data argument is not valid for");
			 default:
				 out.writeByte(PACKET_TYPE);
				 out.writeShort(subscriptionID);
				 // Length is written as a 16-bit short, so the byte form matches what readData
				 // with caches reads back.
				 out.writeShort(data.length);
				 out.write(data,0,data.length);
				 break;
		 }
	 }

	@Override
	public void runHandler(EventsPacketHandler h)  {
		 h.textDataPacket(this);
	}
	 
	
	
	 /**
	 * This will consider a TextDataPacket equal to another one if it 
	 * is of type TextDataPacket and has the same source ID, argument,
	 * subscription ID, UID field and data.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof EventsTextDataPacket == false) return false;
		
		 EventsTextDataPacket p = (EventsTextDataPacket)o;
		 
		 // Source IDs are compared by content.
		 if ((sourceID != p.sourceID && (sourceID == null || !sourceID.equals(p.sourceID))) || uid != p.uid || 
			 (argument != p.argument && (argument == null || !argument.equals(p.argument))) || 
			 subscriptionID != p.subscriptionID) 
			 return false;
		 
		 // If both data fields are the same, or if the conversion of either is the same.
		 if (data != p.data && (data == null || !data.equals(p.data)) || !Arrays.equals(altData, p.altData)) {
			 // Falls back to comparing text against the int-per-character form when only one side
			 // has been converted.
			 if (data != null && p.data == null && p.altData != null) {
				 int len = data.length();
				 if (len != p.altData.length) return false;
				 for (int i = 0; i < len; i++) {
					 if (data.charAt(i) != p.altData[i]) return false;
				 }
			 } else if (data == null && altData != null && p.data != null) {
				 int len = altData.length;
				 if (len != p.data.length()) return false;
				 for (int i = 0; i < len; i++) {
					 if (altData[i] != p.data.charAt(i)) return false;
				 }
			 } else {
				 // otherwise the data is different
				 return false;
			 }
		 }
		 
		 // Packets from the cached reader hold their text only as raw bytes.
		 return data != null || altData != null || Arrays.equals(rawData, p.rawData);
	}
	
	@Override
	public synchronized String toString()
	{
		return new StringBuilder().append("{sourceID, argument, data, subscriptionID, altData, rawData, altDataCache, uid: ").append(sourceID).append(", ").append(argument).append(", ").append(data).append(", ").append(subscriptionID).append(", ").append(Arrays.toString(altData)).append(", ").append(Arrays.toString(rawData)).append(altDataCache).append(", ").append(uid).append("}").toString();
	}
	@Override
	public int compareTo(EventsPacket o) {
		return this.toString().compareTo(o.toString());
	}
}
