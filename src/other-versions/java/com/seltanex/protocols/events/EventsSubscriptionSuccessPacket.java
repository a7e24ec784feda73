/*
 * Confirms that a subscription to a source with a given argument succeeded, and reports the
 * subscription ID assigned to it. For every version except 0, the stream layout is the type byte,
 * the source ID, the argument and a 16-bit subscription ID. Version 0 throws
 * IllegalArgumentException. The no-argument constructor leaves null strings and an ID of -1 that
 * setValues can fill in. Until then, equals and write fail on the null strings. runHandler passes
 * the packet to subscriptionSuccessPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsSubscriptionSuccessPacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x12;

    private String sourceID;
    private String argument;
    private int subscriptionID;


    /**
     * The type byte is not read here. The ID reads back unsigned, 0 to 65535.
     */
    public EventsSubscriptionSuccessPacket(DataInput in) throws IOException
    {
       sourceID = in.readUTF();
       argument = in.readUTF();
       if(argument == null) argument = "";
       subscriptionID = in.readUnsignedShort();
    }

    public EventsSubscriptionSuccessPacket()
    {
        argument = null;
        sourceID = null;
        // Written by writeShort, -1 becomes 0xFFFF and reads back as 65535.
        subscriptionID = -1;
    }

    public EventsSubscriptionSuccessPacket(String sourceID, String argument, int subscriptionID)
    {
        this.sourceID = sourceID;
        this.argument = argument;
        this.subscriptionID = subscriptionID;
    }

    /**
     * Replaces all three fields at once, so a reused instance does not mix old and new values.
     */
    public void setValues(String sourceID, String argument, int subscriptionID)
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

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID, argument, subscriptionID);
    }

    public static void writePacket(DataOutput out, int version, String sourceID, String argument, int subscriptionID) throws IOException
    {
       switch(version)
       {
          case 0:
          throw new IllegalArgumentException("Subscription Success Packet is not available in version 1 of the source protocol.");
          default:
          out.writeByte(PACKET_TYPE);
          out.writeUTF(sourceID);
          out.writeUTF(argument);
              out.writeShort(subscriptionID);
       }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.subscriptionSuccessPacket(this);
    }

    /**
     * Compares all three fields; sourceID and argument must be non-null on this packet.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventsSubscriptionSuccessPacket)) return false;
        EventsSubscriptionSuccessPacket o = (EventsSubscriptionSuccessPacket)obj;
        return (this.sourceID.equals(o.sourceID)
                && this.argument.equals(o.argument)
                && this.subscriptionID == o.subscriptionID
            );
    }

    public String toString()
    {
        return "{sourceID, argument, subscriptionID: "+sourceID+", "+argument+", "+subscriptionID+"}";
    }

    /**
     * Compares the toString text of both packets.
     */
    public int compareTo(com.seltanex.protocols.events.EventsPacket other)
    {
        return this.toString().compareTo(other.toString());
    }
}
