package com.seltanex.info;

import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;

import java.io.IOException;

public abstract class UnitDatum implements Comparable<UnitDatum>
{
	/**
	 * Range [0,127] should be considered for data that is sent periodically.
	 * Range [128,255] should be used only for data that is sent on change.
	 */
	public final int ID_BATTERY_VOLTAGE = 0;
	public final int ID_RAW_PHOTOCELL = 1;
	public final int ID_CURRENT_RUNTIME = 2;
	public final int ID_LIFETIME_RUNTIME = 3;
	public final int ID_PROJECTED_RUNTIME = 4;
	public final int ID_TEMPERATURE = 5;

	public final int ID_NTCIP_INTERFACE_CONTROL = 9;
	public final int ID_NTCIP_INTERFACE_STATUS = 10;

	public final int ID_LOCATION = 14;
	public final int ID_COMPASS = 15;
	public final int ID_POWER_SAVING_MODE = 16;
	public final int ID_ADAPTIVE_BLANKING_LEVEL = 17;
	public final int ID_PHOTOCELL_LIMITS = 18;
	public final int ID_FLASHING_BEACONS = 19;

	public final int ID_POWER_SOURCE = 20;	
	
	public final int ID_DISPLAYING_MESSAGE = 128;
	public final int ID_VLED_ERROR = 129;

	
	/**
	 * The time at which the data awaiting sending was created
	 */
	public long creationTime = System.nanoTime();
	/**
	 * The base time used to determine this datum's deadline.  If this is ever replaced
	 * by a newer update of the same data type, you should use the value copied from that older
	 * datum. If no data ever replaces this one, then this base time and creationTime
	 * will be the same. 
	 */
	public long sendingDeadlineBaseTime = creationTime;
	
	/**
	 * The time (System.nanoTime) at which the data awaiting sending should be sent.
	 */
	public long sendingDeadline;

	/**
	 * The scheduler treats data with equal dateTypeID values as the same type when checking for
	 * replacement. Nothing shown here sets it, so it stays 0 unless the caller sets it.
	 */
	public int dateTypeID;
	
	/**
	 * Returns the number of nanoseconds from the base of the creation time
	 * that the data should be sent out, as long as no newer update of the
	 * same data replaces it.
	 */
	public abstract long getSendingWindow();
	
	/**
	 * Sorts the data based on its sending deadline.
	 */
	public int compareTo(UnitDatum d)
	{
		if(d.sendingDeadline == sendingDeadline)
		{
			return 0;
		}
		
		if(d.sendingDeadline - sendingDeadline > 0)
		{
			return -1;
		}
		
		return 1;
	}

	/**
	 * If new data comes in about the same type, this will be false is
	 * the old data can still be sent, or true if the new data can just
	 * replace it.  The default value is right for most data types,
	 * but there might be reasons for this to be custom written for a
	 * particular data type.
	 */
	public boolean isReplaceable(UnitDatum replacement)
	{
		return false;
	}
	
	/**
	 * Returns true for variable-based data, returns false for packet-based data.
	 * Note that any changes in packet-based data will also have a change in variable-based
	 * data, so you need to choose here one or the other.
	 */
	public boolean isConfigVariable()
	{
		return true;
	}
	
	/**
	 * Returns whether this datum is important enough that it should anbe sent before a totally best effort
	 * basis.  Some high priority messages will be sent first, broadcasting their usually small amount of information
	 * to the world, so that other messages can be batched and sent with remaining unused capacity.
	 * This is really only useful for protocol messages.
	 */
	public boolean isHighPriority()
	{
		return false;
	};
	
	/**
	 * Gets the configuration variable name of this data.
	 */
	public abstract String getConfigurationID();
	
	/**
	 * gets the configuration variable's string value.
	 */
	public abstract String getConfigurationValue();

	/**
	 * Allows the child class to handle sending packet-based data.  If this
	 * is implemented, then the child class should return false from the
	 * isConfigVariable() method, so the scheduler doesn't bother with most
	 * of its processing.
	 */
	public void send(InfoProtocol ip, DisplayDriverProtocol dp, LibrarianProtocol lp, SchedulerProtocol sp, SourceProtocol srcp) throws IOException
	{
		// nothing happens by default, but child classes could do something if desired.
	};

	/**
	 * Allows this datum to perform any special tasks necessary when this datum replaces another
	 * in the scheduler's queue.
	 */
	public abstract void replacing(UnitDatum replaced);
	
	@Override
	public String toString()
	{
		return "{" + this.dateTypeID + " => " + getConfigurationID() + ": " + getConfigurationValue() + "}";
	}
}
