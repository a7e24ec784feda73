/*
 * Describes a graphics source: its ID, a description, and the minimum and maximum width and height
 * it can produce. It also holds an optional DataSource provider that is never serialized. Identity
 * is the source ID alone: equals, hashCode and toString all use only sourceID. The stream layout
 * is the same for every version: the ID, the description, then four 16-bit sizes. runHandler
 * passes the packet to graphicsSourceInformationPacket.
 */
package com.seltanex.protocols.events;

import com.seltanex.events.DataSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsGraphicsSourceInformationPacket implements EventsPacket, Comparable<EventsPacket>
{
    public static final int PACKET_TYPE = 0x01;

    private final String sourceID;
    private final String description;
    private final int minWidth;
    private final int minHeight;
    private final int maxWidth;
    private final int maxHeight;

    /**
     * Public and mutable. The stream constructor and the six-argument constructor leave it null.
     */
    public DataSource provider;


    public EventsGraphicsSourceInformationPacket(String sourceID, String description, int minWidth, int minHeight, int maxWidth, int maxHeight)
    {
       this.sourceID = sourceID;
       this.description = description;
       this.minWidth = minWidth;
       this.minHeight = minHeight;
       this.maxWidth = maxWidth;
       this.maxHeight = maxHeight;
       this.provider = null;
    }

    public EventsGraphicsSourceInformationPacket(String sourceID, String description, int minWidth, int minHeight, int maxWidth, int maxHeight, DataSource provider)
    {
       this.sourceID = sourceID;
       this.description = description;
       this.minWidth = minWidth;
       this.minHeight = minHeight;
       this.maxWidth = maxWidth;
       this.maxHeight = maxHeight;
       this.provider = provider;
    }

    /**
     * Takes no version because writePacket uses one layout for all versions. It reads no type
     * byte, so the caller must already have consumed it.
     */
    public EventsGraphicsSourceInformationPacket(DataInput in) throws IOException
    {
       sourceID = in.readUTF();
       description = in.readUTF();
       // Sizes come back unsigned, 0 to 65535; writeShort keeps only the low 16 bits, so a width
       // of 70000 would read back as 4464.
       minWidth = in.readUnsignedShort();
       minHeight = in.readUnsignedShort();
       maxWidth = in.readUnsignedShort();
       maxHeight = in.readUnsignedShort();
       provider = null;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public String getDescription()
    {
        return description;
    }

    public int getMinWidth()
    {
        return minWidth;
    }

    public int getMinHeight()
    {
        return minHeight;
    }

    public int getMaxWidth()
    {
        return maxWidth;
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID, description, minWidth, minHeight, maxWidth, maxHeight);
    }

    public static void writePacket(DataOutput out, int version, String sourceID, String description, int minWidth, int minHeight, int maxWidth, int maxHeight) throws IOException
    {
        switch(version)
        {
            case 0:
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                out.writeUTF(description);
                out.writeShort(minWidth);
                out.writeShort(minHeight);
                out.writeShort(maxWidth);
                out.writeShort(maxHeight);
        }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.graphicsSourceInformationPacket(this);
    }

    /**
     * Ignores the description, the sizes and the provider, which keeps equals consistent with
     * hashCode. A text source-information packet or a plain String matches when its ID or text
     * equals sourceID.
     */
    public boolean equals(Object o)
    {
        if(o instanceof EventsGraphicsSourceInformationPacket)
        {
            return sourceID.equals( ((EventsGraphicsSourceInformationPacket)o).getSourceID() );
        }
        else if(o instanceof EventsTextSourceInformationPacket)
        {
            return sourceID.equals( ((EventsTextSourceInformationPacket)o).getSourceID() );
        }
        else if(o instanceof String)
        {
            return sourceID.equals( o );
        }
        return false;
    }

    /**
     * Orders by ID, ignoring case. Any packet other than a text source-information packet is
     * compared through its toString, which for this class is the ID itself.
     */
    public int compareTo(EventsPacket o)
    {
        if(o instanceof EventsTextSourceInformationPacket)
        {
            return sourceID.compareToIgnoreCase(((EventsTextSourceInformationPacket)o).getSourceID());
        }
        else if(o instanceof EventsTextSourceInformationPacket)
        {
            return sourceID.compareToIgnoreCase(((EventsGraphicsSourceInformationPacket)o).getSourceID());
        }
        else
        {
            return sourceID.compareToIgnoreCase(o.toString());
        }
    }

    public int hashCode()
    {
        return sourceID.hashCode();
    }

    public String toString()
    {
        return sourceID;
    }

    /**
     * Dumps every field for logging, since toString returns only the ID.
     */
    public String toStringComplete()
    {
        return "{sourceID, description, minWidth, minHeight, maxWidth, maxHeight, provider: "
            +sourceID+", "+description+", "+minWidth+", "+minHeight+", "+maxWidth+", "+maxHeight+", "+provider+"}";
    }
}
