package com.seltanex.protocols.events;

import com.seltanex.events.DataSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** This represents source information packet in the Events data source protocol.
 */
public class EventsTextSourceInformationPacket implements EventsPacket, Comparable<EventsPacket> {
	/**
	 * Type 0x00, shared by both protocol versions; only version 1 and up add the supportsArguments
	 * byte.
	 */
	public static final int PACKET_TYPE = 0x00;
	 
	 private final String sourceID; // The data source's sourceID.
	 private final String description; // Brief description of the data source.
	 private final int minTextLength; // Minimum length of the text data source in characters.
	 private final int maxTextLength; // Maximum length of the text data source in characters.
	 private boolean supportsArguments;
	 
	 /**
	  * Set only by the local constructor; the stream constructor always leaves it null, so it
	  * never crosses the wire.
	  */
	 public DataSource provider; // This is a reference to the source in the server's memory.
	 
	 public EventsTextSourceInformationPacket(DataInput in, int protocolVersion) throws IOException
	 {
		 sourceID = in.readUTF();
		 description = in.readUTF();
		 // Lengths travel as one unsigned byte each, so only 0 to 255 survive a round trip;
		 // writeByte keeps only the low 8 bits.
		 minTextLength = in.readUnsignedByte();
		 maxTextLength = in.readUnsignedByte();
		 if (protocolVersion > 0) {
			 // Any byte other than 1 reads as false.
			 supportsArguments = (in.readUnsignedByte() == 1);
		 } else {
			 // Version 0 has no flag byte, so arguments are taken as supported.
			 supportsArguments = true;
		 }
		 provider = null;
     }
	 
	 /**
	 * Useful to have a source information packet already written
	 * before shipping it off to the client.
	 * 
	 * @param sourceID the ID of this source
	 * @param description the source's descriptions
	 * @param minTextLength the minimum length that this text source
	 * 							is permitted to return
	 * @param maxTextLength the maximum length that this text source
	 * 							is permitted to return
	 */
	 public EventsTextSourceInformationPacket(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments)
	 {
		 this.sourceID = sourceID;
		 this.description = description;
		 this.minTextLength = minTextLength;
		 this.maxTextLength = maxTextLength;
		 this.supportsArguments = supportsArguments;
		 
		 this.provider = null;
	 }
	 
	 /**
	 * Useful to have a source information packet already written
	 * before shipping it off to the client.
	 * 
	 * @param sourceID the ID of this source
	 * @param description the source's descriptions
	 * @param minTextLength the minimum length that this text source
	 * 							is permitted to return
	 * @param maxTextLength the maximum length that this text source
	 * 							is permitted to return
	 */
	 public EventsTextSourceInformationPacket(String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments, DataSource provider)
	 {
		 this.sourceID = sourceID;
		 this.description = description;
		 this.minTextLength = minTextLength;
		 this.maxTextLength = maxTextLength;
		 this.supportsArguments = supportsArguments;
		 
		 this.provider = provider;
	 }
	 
	 public String getSourceID()
	 {
		 return sourceID;
	 }
	 
	 public String getDescription()
	 {
		 return description;
	 }
	 
	 public int getMinTextLength()
	 {
		 return minTextLength;
	 }
	 
	 public int getMaxTextLength()
	 {
		 return maxTextLength;
	 }
	 
	 public boolean supportsArguments()
	 {
		 return supportsArguments;
	 }
	 
	 @Override
	 public void write(DataOutput out, int version) throws IOException
	 {
		 writePacket(out, version, sourceID, description, minTextLength, maxTextLength, supportsArguments);
	 }
	  
	 public static void writePacket(DataOutput out, int version, String sourceID, String description, int minTextLength, int maxTextLength, boolean supportsArguments) throws IOException
	 {
		 if (version == 0) {
			 System.out.println("What the hell? Version 1?!?!?");
		 }
		 
		 switch (version) {
		 	case 0:
			 out.writeByte (PACKET_TYPE);
			 out.writeUTF(sourceID);
			 out.writeUTF(description);
			 out.writeByte(minTextLength);
			 out.writeByte(maxTextLength);
			 break;
		 	default:
		 	 out.writeByte(PACKET_TYPE);
			 out.writeUTF(sourceID);
			 out.writeUTF(description);
			 out.writeByte(minTextLength);
			 out.writeByte(maxTextLength);
			 out.writeByte(supportsArguments ? 1 : 0);
			 break;
		 }
	 }
	 
	@Override
	public void runHandler(EventsPacketHandler h)  {
				h.textSourceInformationPacket(this);
			}
			
	@Override
	public boolean equals(Object o)
	{
		// Identity is the source ID alone, and a text source can equal a graphics source or a bare
		// String with the same ID; String.equals does not return the favour, so equality is not
		// symmetric.
		if (o instanceof EventsTextSourceInformationPacket) { 
			return sourceID.equals(((EventsTextSourceInformationPacket)o).getSourceID());
		}
		
		if (o instanceof EventsGraphicsSourceInformationPacket) {
			return sourceID.equals(((EventsGraphicsSourceInformationPacket)o).getSourceID());
		}
		
		if (o instanceof String) {
			return sourceID.equals(o);
		}
		
		return false;
	}
	
	@Override
	public int compareTo(EventsPacket o)
	{
		if (o instanceof EventsTextSourceInformationPacket) { 
			// Ordering ignores case while equals does not, so IDs differing only in case sort
			// together yet are unequal.
			return sourceID.compareToIgnoreCase(((EventsTextSourceInformationPacket)o).getSourceID());
		}
		if (o instanceof EventsGraphicsSourceInformationPacket) {
			return sourceID.compareToIgnoreCase(((EventsGraphicsSourceInformationPacket)o).getSourceID());
		}
		// For other packets this compares against toString(), which for most packet types is a
		// field dump rather than an ID.
		return sourceID.compareToIgnoreCase(o.toString());
	}
	
	@Override
	public int hashCode()
	{
		// Hashes by source ID only, consistent with equals for packets; a String key hashes the
		// same value.
		return sourceID.hashCode();
	}
	
	@Override
	public String toString()
	{
		// Returns the bare ID, which compareTo relies on when sorting; use toStringComplete for
		// every field.
		return sourceID;
	}
	
	public String toStringComplete()
	{
		return new StringBuilder().append("{sourceID, description, minTextLength, maxTextLength, supportsArguments, provider: ").append(sourceID).append(", ").append(description).append(", ").append(minTextLength).append(", ").append(maxTextLength).append(", ").append(supportsArguments).append(", ").append(provider).append("}").toString();
	}
}
