/*
 * Cancels a subscription identified by its numeric ID. Only that ID travels on the stream, as 16
 * bits after the type byte, and there is no version 0 form. sourceID and argument exist only in
 * memory and are set through setters; toString shows them, but equals compares only
 * subscriptionID. runHandler passes the packet to the subscriptionCancellationPacket overload for
 * this type.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsSubscriptionCancellationPacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x11;

    private String sourceID;
    private String argument;
    private int subscriptionID;
    /**
     * Set only by the two-argument constructor; it is null for packets built from an ID alone or
     * read from a stream.
     */
    public final EventsPacketHandler localClient;

    public EventsSubscriptionCancellationPacket(int id)
    {
        localClient = null;
        subscriptionID = id;
    }

    public EventsSubscriptionCancellationPacket(EventsPacketHandler client, int id)
    {
        localClient = client;
        subscriptionID = id;
    }
    public EventsSubscriptionCancellationPacket(DataInput in) throws IOException
    {
        // The type byte is not read here. The ID reads back unsigned, 0 to 65535, and writeShort
        // keeps only its low 16 bits, so 65536 would come back as 0.
        subscriptionID = in.readUnsignedShort();
        localClient = null;
    }

    public int getSubscriptionID()
    {
        return subscriptionID;
    }

    public void setSubscriptionID(int id)
    {
        subscriptionID = id;
    }

    public void write(DataOutput out, int version) throws IOException
    {
       writePacket(out, version, subscriptionID);
    }

    /**
     * Version 0 throws IllegalArgumentException; any other version writes the type byte and then
     * the ID.
     */
    public static void writePacket(DataOutput out, int version, int subscriptionID) throws IOException
    {
       switch(version)
       {
          case 0:
          throw new IllegalArgumentException("Subscription Success Packet is not available in version 1 of the source protocol.");
          default:
          out.writeByte(PACKET_TYPE);
          out.writeShort(subscriptionID);
       }
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public String getArgument()
    {
        return argument;
    }

    public void setSourceID(String id)
    {
        sourceID = id;
    }

    public void setArgument(String arg)
    {
        argument = arg;
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.subscriptionCancellationPacket(this);
    }

    public int compareTo(EventsPacket other)
    {
      return toString().compareTo(other.toString());
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventsSubscriptionCancellationPacket)) return false;
        EventsSubscriptionCancellationPacket o = (EventsSubscriptionCancellationPacket)obj;
        return (
            this.subscriptionID == o.subscriptionID
            );
    }

    public String toString()
    {
        return "{sourceID, argument, subscriptionID: "+sourceID+", "+argument+", "+subscriptionID+"}";
    }
}
