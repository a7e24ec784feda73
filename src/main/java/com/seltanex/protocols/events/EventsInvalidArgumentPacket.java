/*
 * Reports that an argument given for a source was rejected, carrying the source ID, the argument
 * and a reason. There is no version 0 form: writePacket throws IllegalArgumentException for
 * version 0. Otherwise it writes the type byte and then the three strings in the order the stream
 * constructor reads them. runHandler passes the packet to invalidArgumentPacket.
 */
package com.seltanex.protocols.events;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class EventsInvalidArgumentPacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x13;

    private String sourceID;
    private String argument;
    private String reason;


    public EventsInvalidArgumentPacket(String sourceID, String argument, String reason)
    {
        this.argument = argument;
        this.sourceID = sourceID;
        this.reason = reason;
    }

    /**
     * Takes no version and reads the layout used for versions after 0. The type byte is not read
     * here.
     */
    public EventsInvalidArgumentPacket(DataInput in) throws IOException
    {
        sourceID = in.readUTF();
        argument = in.readUTF();
        if(argument == null) argument = "";
        reason = in.readUTF();
    }

    /**
     * Uses empty strings rather than null, so write and equals work before any setter is called.
     */
    public EventsInvalidArgumentPacket()
    {
        sourceID = "";
        argument = "";
        reason = "";
    }

    public void setSourceID(String id)
    {
        sourceID = id;
    }

    public void setArgument(String arg)
    {
        argument = arg;
    }

    public void setReason(String r)
    {
        reason = r;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public String getArgument()
    {
        return argument;
    }

    public String getReason()
    {
        return reason;
    }

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID, argument, reason);
    }

    public static void writePacket(DataOutput out, int version, String sourceID, String argument, String reason) throws IOException
    {
        switch(version)
        {
            case 0:
                throw new IllegalArgumentException("Subscription Success Packet is not available in version 1 of the source protocol.");
            default:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                out.writeUTF(argument);
                out.writeUTF(reason);
        }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.invalidArgumentPacket(this);
    }

    public int compareTo(EventsPacket other)
    {
        return toString().compareTo(other.toString());
    }

    /**
     * Compares all three fields with String.equals, so each must be non-null on this packet.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventsInvalidArgumentPacket)) return false;
        EventsInvalidArgumentPacket o = (EventsInvalidArgumentPacket)obj;
        return (this.argument.equals(o.argument)
                && this.reason.equals(o.reason)
                && this.sourceID.equals(o.sourceID));
    }

    public String toString()
    {
        return "{sourceID, argument, reason: "+sourceID+", "+argument+", "+reason+"}";
    }
}
