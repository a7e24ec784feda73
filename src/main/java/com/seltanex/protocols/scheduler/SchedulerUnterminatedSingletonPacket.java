/*
 * Reads and writes the wire form of a one-off schedule: a start time as a long, then one embedded
 * packet whose schedule, or sequence title, becomes the body of a SingletonSchedule. The reading
 * constructor begins after this packet's type byte, which writePacket writes ahead of the start
 * time. Writing an existing packet goes through the held schedule's own write method instead.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerUnterminatedSingletonPacket extends SchedulerPacket
{
    public final static int PACKET_TYPE=1;
    private Schedule schedule;
    
    public SchedulerUnterminatedSingletonPacket(DataInput in) throws IOException
    {        
        long startDate = in.readLong();
        // Only embedded types 2, 3, 4, 8 and 10 are accepted; 0, 1 and every other value reach the
        // default and throw, so a singleton cannot directly hold another singleton.
        int packetType = in.readUnsignedByte();
        
        switch(packetType){
            case  2:{
                this.schedule=
                        new SingletonSchedule(1,
                                startDate,
                                new SchedulerRecurrentPacket(in).getSchedule()
                        );
                break;
            }
            // Type 10 is read by the day-based recurrent packet, a type the event packet does not
            // accept.
            case 10:{
                this.schedule=
                        new SingletonSchedule(1,
                                startDate,
                                new SchedulerDayBasedRecurrentPacket(in).getSchedule()
                        );
                break;
            }
            case  8:{
                this.schedule=
                        new SingletonSchedule(1,
                                startDate,
                                new SchedulerSequencePacket(in).getSequenceTitle()
                        );
                break;
            }
            case  3:{
                this.schedule=
                        new SingletonSchedule(1,
                                startDate,
                                new SchedulerTerminatedEventPacket(in).getSchedule()
                        );
                break;
            }
            case  SchedulerUnterminatedEventPacket.PACKET_TYPE:{
                this.schedule=
                        new SingletonSchedule(1,
                                startDate,
                                new SchedulerUnterminatedEventPacket(in).getSchedule()
                        );
                break;
            }
            default:
                throw new IOException("Illegally embeded schedule packet (packet type "+packetType+")");
        }
    }
    
    public SchedulerUnterminatedSingletonPacket(Schedule schedule)
    {
        this.schedule=schedule;
    }
    
    @Override
    public Schedule getSchedule()
    {
        return this.schedule;
    }
    
    
    /**
     * Delegates the whole encoding to the held schedule, with no header of its own written here;
     * writePacket is the static way to emit just the header.
     */
    public void write(DataOutput out, int version) throws IOException
    {
        this.schedule.write(out, version);
    }
    
    /**
     * Writes the type byte 1 followed by the start time; every version value takes the default
     * branch.
     */
    public static void writePacket(DataOutput out, int version,long startDate) throws IOException
    {
        switch(version){            
            default:
            {
                out.writeByte(PACKET_TYPE);
                out.writeLong(startDate);

                break;
            }
        }
    }

    @Override
    public void runHandler(SchedulerPacketHandler packetHandler)
    {
        packetHandler.unterminatedSingletonPacket(this);        
    }
    
    @Override
    public String toString()
    {
        return "{SchedulerUnterminatedSingletonPacket: Schedule"+this.schedule.toString()+"}";
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Equality depends only on the held schedules, so two packets read from different bytes
        // are equal when their schedules are.
        if (!(obj instanceof SchedulerUnterminatedSingletonPacket)) return false;
        SchedulerUnterminatedSingletonPacket o=(SchedulerUnterminatedSingletonPacket)obj;
        return o.schedule.equals(this.schedule);
    }
}
