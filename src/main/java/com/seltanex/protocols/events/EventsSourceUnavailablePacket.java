/*
 * Tells the peer that the source with the given ID is not available; that ID is the packet's only
 * content. writePacket emits the type byte and the ID as a UTF string, and the stream constructor
 * reads back just the string. runHandler passes the packet to sourceUnavailablePacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsSourceUnavailablePacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x0C;

    private String sourceID;


    public EventsSourceUnavailablePacket(DataInput in) throws IOException
    {
        sourceID = in.readUTF();
    }

    public EventsSourceUnavailablePacket(String sourceID)
    {
        this.sourceID = sourceID;
    }

    public void setSourceID(String id)
    {
        sourceID = id;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID);
    }

    /**
     * Only version 0 matches; for any other version the switch writes no bytes.
     */
    public static void writePacket(DataOutput out, int version, String sourceID) throws IOException
    {
        switch(version)
        {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
        }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.sourceUnavailablePacket(this);
    }

    public int compareTo(EventsPacket other)
    {
        return toString().compareTo(other.toString());
    }

    /**
     * Compares only sourceID, which must be non-null on this packet.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventsSourceUnavailablePacket)) return false;
        EventsSourceUnavailablePacket o = (EventsSourceUnavailablePacket)obj;
        return (this.sourceID.equals(o.sourceID));
    }

    public String toString()
    {
        return "{sourceID: "+sourceID+"}";
    }
}
