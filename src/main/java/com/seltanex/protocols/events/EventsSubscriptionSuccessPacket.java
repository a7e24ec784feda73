/*
 * Carries a subscription success reply made of a source ID, an argument string and a subscription
 * ID. A packet is built from a DataInput stream or from values, and write hands off to the static
 * writePacket so a caller can send the same bytes without an instance. runHandler passes the
 * packet to the handler's subscriptionSuccessPacket callback.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsSubscriptionSuccessPacket implements EventsPacket {
	public static final int PACKET_TYPE = 0x12;
	 
	 private String sourceID;
	 private String argument;
	 private int subscriptionID;
	 
	 public EventsSubscriptionSuccessPacket(DataInput in) throws IOException
	 {
		 sourceID = in.readUTF();
		 argument = in.readUTF();
		 if (argument == null) argument = "";
		 
		 // Read as unsigned, so the result is 0..65535, while writePacket sends only the low 16
		 // bits: -1 goes out as 0xFFFF and comes back as 65535.
		 subscriptionID = in.readUnsignedShort();
     }
	 
	 public EventsSubscriptionSuccessPacket() {
		 argument = null;
		 sourceID = null;
		 // -1 lies outside the 0..65535 range that the reading constructor can produce.
		 subscriptionID = -1;
	 }
	 
	 public EventsSubscriptionSuccessPacket(String sourceID, String argument, int subscriptionID)
	 {
		 this.sourceID = sourceID;
		 this.argument = argument;
		 this.subscriptionID = subscriptionID;
	 }
	 
	 public void setValues (String sourceID, String argument, int subscriptionID)
	 {
		 this.sourceID = sourceID;
		 this.argument = argument;
		 this.subscriptionID = subscriptionID;
	 }
	 
	 public String getSourceID()
	 {
		 return sourceID;
	 }
	 
	 public String getArgument()
	 {
		 return argument;
	 }
	 
	 public int getSubscriptionID()
	 {
		 return subscriptionID;
	 }
	 
	 @Override
	 public void write(DataOutput out, int version) throws IOException
	 {
		 writePacket (out, version, sourceID, argument, subscriptionID);
	 }

	 public static void writePacket (DataOutput out,  int version, String sourceID, String argument, int subscriptionID) throws IOException
	 {
		 switch (version) {
		 	case 0:
				// Version 0 has no encoding for this packet, so the write is refused before any
				// byte is sent.
				throw new IllegalArgumentException("Subscription Success Packet is not available in version 1 of the source protocol.");
			default:
		 		// The type byte comes first, and the DataInput constructor starts at the source
		 		// ID, so the caller must read the type byte before calling it.
		 		out.writeByte (PACKET_TYPE);
			 	out.writeUTF(sourceID);
			 	out.writeUTF(argument);
			 	out.writeShort(subscriptionID);
				break;
		 }
	 }

	@Override
	public void runHandler(EventsPacketHandler h)  {
		h.subscriptionSuccessPacket(this);
	}
	 
	@Override
	public boolean equals(Object obj)
	{
		 if (obj instanceof EventsSubscriptionSuccessPacket == false) return false;
		 EventsSubscriptionSuccessPacket o = (EventsSubscriptionSuccessPacket)obj;
		 if (this.sourceID.equals(o.sourceID) && this.argument.equals(o.argument) && this.subscriptionID == o.subscriptionID) return true;
		 return false;
	}
	
	@Override 
	public String toString()
	{
		return new StringBuilder().append("{sourceID, argument, subscriptionID: ").append(sourceID).append(", ").append(argument).append(", ").append(subscriptionID).append("}").toString();
	}
	@Override
	public int compareTo(EventsPacket o) {
		// Orders packets by their toString text, so against another packet type the result depends
		// on that type's toString.
		return this.toString().compareTo(o.toString());
	}
	
}
