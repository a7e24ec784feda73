/*
 * Carries a subscription request for one source ID, with a skip count and a subscription ID, and
 * reads or writes it on a data stream for a given protocol version. Version 0 carries only the
 * source ID. Every other version adds an unsigned byte for the skip count and then an unsigned
 * short for the subscription ID, so the reader and the writer must use the same version.
 * runHandler passes the packet to the handler's subscriptionPacket overload for this type.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsFilterPacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x02;

    private String sourceID;
    private int skipCount = 0;
    private int subscriptionID = 0;
    /**
     * Set only by the three-argument constructor; it is null for every other constructor,
     * including packets read from a stream.
     */
    public final EventsPacketHandler localClient;

    public EventsFilterPacket(String id)
    {
        sourceID = id;
        localClient = null;
    }

    public EventsFilterPacket(String id, int skip)
    {
        sourceID = id;
        skipCount = skip;
        localClient = null;
    }

    public EventsFilterPacket(String id, int skip, EventsPacketHandler client)
    {
        sourceID = id;
        skipCount = skip;
        localClient = client;
    }

    /**
     * Reads no type byte, although writePacket writes one, so the caller must already have
     * consumed it. For version 0, skipCount and subscriptionID keep their defaults of 0.
     */
    public EventsFilterPacket(DataInput in, int version) throws IOException
    {
        localClient = null;
        switch(version)
        {
            case 0:
                sourceID = in.readUTF();
                break;
            default:
                sourceID = in.readUTF();
                skipCount = in.readUnsignedByte();
                subscriptionID = in.readUnsignedShort();
        }
    }

    public void setSourceID(String id)
    {
        sourceID = id;
    }

    public void setSubscriptionID(int id)
    {
        subscriptionID = id;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public int getSkipCount()
    {
        return skipCount;
    }

    public int getSubscriptionID()
    {
        return subscriptionID;
    }

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID, subscriptionID, skipCount);
    }

    public static void writePacket(DataOutput out, int version, String sourceID, int subscriptionID, int skipCount) throws IOException
    {
        switch(version)
        {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                break;
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                // writeByte keeps only the low 8 bits, so a skip count of 300 goes out as 44 and
                // reads back as 44.
                out.writeByte(skipCount);
                out.writeShort(subscriptionID);
        }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.subscriptionPacket(this);
    }

    /**
     * Compares the toString text, so packets of different classes are ordered by their label
     * strings.
     */
    public int compareTo(EventsPacket other)
    {
        return toString().compareTo(other.toString());
    }

    public boolean equals(Object obj)
    {
        // sourceID is dereferenced, so it must be non-null on this packet.
        if (!(obj instanceof EventsFilterPacket)) return false;
        EventsFilterPacket o = (EventsFilterPacket)obj;
        return (this.skipCount == o.skipCount
               && this.sourceID.equals(o.sourceID)
               && this.subscriptionID == o.subscriptionID);
    }

    public String toString()
    {
        return "{sourceID, skipCount, subscriptionID: "+sourceID+", "+skipCount+", "+subscriptionID+" }";
    }
}
