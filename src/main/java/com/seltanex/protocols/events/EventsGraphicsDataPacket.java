/*
 * Carries an Image produced by a source and reads or writes it on a data stream. Version 0 tags
 * the image with the source ID; later versions tag it with the subscription ID instead. Reading a
 * later-version stream fills subscriptionID and the image and leaves sourceID null. The argument
 * field exists only in memory: no read or write path touches it, but copy, equals and toString
 * include it. runHandler passes the packet to graphicsDataPacket.
 */
package com.seltanex.protocols.events;

import com.seltanex.formats.Image;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class EventsGraphicsDataPacket implements EventsPacket
{
    public static final int PACKET_TYPE = 0x0B;

    private String sourceID;
    private String argument;
    private Image image;

    //This is the subscription id of the subscription that used the data requested.
    private int subscriptionID = 0;


    public EventsGraphicsDataPacket(String sourceID)
    {
        this.sourceID = sourceID;
        image = null;
    }

    public EventsGraphicsDataPacket(String sourceID, Image image)
    {
        this.sourceID = sourceID;
        this.image = image;
    }

    /**
     * readData treats every version below 1 as the version 0 layout, while writePacket matches
     * only exactly 0.
     */
    public EventsGraphicsDataPacket(DataInput in, int version) throws IOException
    {
        readData(in, version);
    }

    public EventsGraphicsDataPacket(EventsGraphicsDataPacket p)
    {
        copy(p);
    }

    /**
     * Copies references, so the Image object is shared with p, not duplicated.
     */
    public void copy(EventsGraphicsDataPacket p)
    {
        sourceID = p.sourceID;
        argument = p.argument;
        image = p.image;
        subscriptionID = p.subscriptionID;
    }

    public void readData(DataInput in, int version) throws IOException
    {
        if(version < 1)
        {
            sourceID = in.readUTF();
            // This byte is the image's type tag, which Image.write puts before the header.
            in.readByte();
            image = new Image(in);
        }
        else
        {
            // readShort is signed, so a subscription ID written as 40000 reads back as -25536.
            subscriptionID = in.readShort();
            // Skips the same tag byte as the version 0 branch before Image reads the rest.
            in.readByte();
            image = new Image(in);
        }
    }

    public void setSubscriptionID(int id)
    {
        this.subscriptionID = id;
    }

    public int getSubscriptionID()
    {
        return subscriptionID;
    }

    public void setSourceID(String sourceID)
    {
        this.sourceID = sourceID;
    }

    public void setArgument(String argument)
    {
        this.argument = argument;
    }

    public String getSourceID()
    {
        return sourceID;
    }

    public String getArgument()
    {
        return argument;
    }


    public Image getData()
    {
        return image;
    }

    public void setData(Image image)
    {
        this.image = image;
    }

    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out, version, sourceID, subscriptionID, image);
    }

    /**
     * image must be non-null; its write output carries the tag byte that readData skips.
     */
    public static void writePacket(DataOutput out, int version, String sourceID, int subscriptionID, Image image) throws IOException
    {
        switch(version)
        {
            case 0:
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                image.write(out);
                break;
            default:
                out.writeByte(PACKET_TYPE);
                out.writeShort(subscriptionID);
                image.write(out);
        }
    }

    public void runHandler(EventsPacketHandler h)
    {
        h.graphicsDataPacket(this);
    }

    /**
     * Compares the toString text of both packets.
     */
    public int compareTo(EventsPacket other)
    {
        return toString().compareTo(other.toString());
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof EventsGraphicsDataPacket)) return false;
        EventsGraphicsDataPacket o = (EventsGraphicsDataPacket)obj;
        // argument is null after readData or the two-argument constructors, so fields are
        // compared null-safely.
        return (Objects.equals(this.argument, o.argument)
                && Objects.equals(this.image, o.image)
                && Objects.equals(this.sourceID, o.sourceID)
                && this.subscriptionID == o.subscriptionID);
    }

    public String toString()
    {
        return "{sourceID, argument, image, subscriptionID: "+sourceID+", "+argument+", "+image+", "+subscriptionID+"}";
    }
}
