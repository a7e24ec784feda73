/*
 * Holds a single sequence title, which is either read from a stream or given directly, and is
 * written back out through SchedulerSequencePacket.writePacket. Deploying it sets the scheduler's
 * default sequence to that title. Its timing answers never change: it is active and completed at
 * every time, has zero duration, is not data driven and embeds no other schedule.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerSequencePacket;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SequenceSchedule extends Schedule
{
    String sequenceTitle;

    public SequenceSchedule( DataInput in ) throws IOException {
        super(1);
        // Reads exactly one UTF string, so the stream must already be positioned at the title.
        sequenceTitle = in.readUTF();
    }
    
    public SequenceSchedule(String sequenceTitle)
    {
        super(1);
        this.sequenceTitle = sequenceTitle;
    }
    
    public String getSequence()
    {
        return sequenceTitle;
    }

    public String getScheduleType()
    {
        return "Sequence";
    }

    public void write( DataOutput out, int version ) throws IOException {
        SchedulerSequencePacket.writePacket( out, version, sequenceTitle );
    }

    public int getDuration()
    {
        return 0;
    }

    @Override
    public boolean isDataDriven() {
        return false;
    }

    @Override
    public boolean isDataInRange(int datum) {
        return false;
    }

    @Override
    public boolean isActive(long time)
    {
        return true;
    }

    public boolean myConflicts( Schedule schedule )
    {
        // Returns true whatever schedule is passed, so any check through this method treats the
        // pair as conflicting.
        return true;
    }

    public boolean conflictsNoPriority( Schedule schedule )
    {
        return true;
    }

    public boolean completed( long time )
    {
        return true;
    }

    public String getScheduledSequence()
    {
        return sequenceTitle;
    }

    @Override
    public void deployPayload(Scheduler scheduler)
    {
        scheduler.setDefaultSequence( sequenceTitle );
    }

	@Override
	public boolean embedsSchedule() {
		return false;
	}

	@Override
	public Schedule getEmbededSchedule() {
		return null;
	}
}
