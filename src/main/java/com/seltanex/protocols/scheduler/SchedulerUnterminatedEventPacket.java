/*
 * Reads and writes the wire form of a schedule that wraps another schedule in an event window: a
 * source id, a minimum and a maximum, followed by one embedded packet. The reading constructor
 * starts after this packet's own type byte, which writePacket puts first, so whoever reads that
 * byte picks this class and then hands over the stream. The embedded type byte then picks which
 * packet class reads the rest. Its schedule becomes the inner part of the EventSchedule held here,
 * and runHandler passes the packet on to a handler.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerUnterminatedEventPacket extends SchedulerPacket
{
    private Schedule schedule;
    
    public final static int PACKET_TYPE=4;
    
    String sourceID;
    int minimum;
    int maximum;
 
    public SchedulerUnterminatedEventPacket(DataInput in) throws IOException
    {
        sourceID=in.readUTF();
        minimum=in.readInt();
        maximum=in.readInt();
        
        // Read unsigned, so the value is 0 to 255; any value outside the six cases below throws an
        // IOException and no schedule is built.
        int packetType = in.readUnsignedByte();
        
        // The embedded packet type selects how the wrapped schedule is read
        switch(packetType) {
            case 0:
            {
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerTerminatedSingletonPacket(in).getSchedule());
                break;
            }
            case SchedulerUnterminatedSingletonPacket.PACKET_TYPE:
            {                
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerUnterminatedSingletonPacket(in).getSchedule());
                break;
            }
            case 2:
            {
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerRecurrentPacket(in).getSchedule());
                break;
            }
            case 3:
            {
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerTerminatedEventPacket(in).getSchedule());
                break;
            }    
            // Type 4 nests another packet of this same class, which reads its own header and
            // embedded type in turn, so the recursion goes on until a different type or an error
            // is reached.
            case SchedulerUnterminatedEventPacket.PACKET_TYPE:
            {
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerUnterminatedEventPacket(in).getSchedule());
                break;
            }
            case 8:
            {
                // Type 8 wraps the sequence's title in place of a schedule.
                this.schedule = new EventSchedule(1,sourceID,minimum,maximum,-1,new SchedulerSequencePacket(in).getSequenceTitle());
                break;
            }
            default:
                throw new IOException("Illegally embeded scheduler packet (packet type "+packetType+")");
        }
    }

           
    public SchedulerUnterminatedEventPacket(Schedule schedule)
    {
        this.schedule=schedule;
    }
    
    @Override
    public Schedule getSchedule()
    {
        return this.schedule;
    }
        
    /**
     * Emits only this packet's header, from the fields the reading constructor filled; the
     * embedded packet is not written here.
     */
    public void write(DataOutput out, int version) throws IOException
    {
        writePacket(out,version, this.sourceID, this.minimum, this.maximum);
    }

    public static void writePacket(DataOutput out, int version, String sourceID, int minimum, int maximum) throws IOException
    {
        switch(version){            
            default:
            {
                out.writeByte(PACKET_TYPE);
                out.writeUTF(sourceID);
                out.writeInt(minimum);
                out.writeInt(maximum);
                
                break;
            }
        }
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler)
    {
        packetHandler.unterminatedEventPacket(this);        
    }
    
    @Override
    public String toString()
    {
        return "{SchedulerUnterminatedEventPacket: Schedule"+this.schedule.toString()+"}";
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SchedulerUnterminatedEventPacket)) return false;
        SchedulerUnterminatedEventPacket o=(SchedulerUnterminatedEventPacket)obj;
        return o.schedule.equals(this.schedule);
    }
}
