/*
 * Encodes and decodes a display notification: a flags byte, a message number byte and, only when
 * flag bit 2 is set, a UTF title. writePacket derives that bit from whether a title is given. As a
 * result, the flags on the wire always agree with whether a title follows, which is what the
 * reader checks.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerDisplayNotificationPacket extends SchedulerPacket
{
	public static final int ID = 0x10;
	
	public static final int FLAGS_FREQUENT_RELATED = 1;
	public static final int FLAGS_MESSAGE_INCLUDED = 2;
	
	boolean signPanelBlank;
	boolean frequentEventRelated;
	public String messageTitle = null;
	public int flags;
	public int messageNumber;
	
	public SchedulerDisplayNotificationPacket()
	{
	}
	
	public SchedulerDisplayNotificationPacket(DataInput in) throws IOException
	{
		flags = in.readUnsignedByte();
		// Read unsigned, so the range is 0..255; writeByte keeps only the low 8 bits of a larger
		// number.
		messageNumber = in.readUnsignedByte();
		
		if ((flags&FLAGS_MESSAGE_INCLUDED) == FLAGS_MESSAGE_INCLUDED)
		{
			messageTitle = in.readUTF();
		}
	}
	
	@Override
	public void runHandler(SchedulerPacketHandler packetHandler)
	{
		packetHandler.displayNotification(this);
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException
	{
		writePacket(out,version,flags,messageNumber, messageTitle);
	}
	
	/**
	 * Writes the packet; the message-included flag is set only when a title is given.
	 */
	static public void writePacket(DataOutput out, int version, int flags, int messageNumber, String title) throws IOException
	{
		if (version<11) throw new IllegalArgumentException("The Display Notification Request Packet requires at least protocol version 11. (" + version+")");
		
		out.writeByte(ID);
		
		boolean write_title;
		
		if (title != null)
		{
			write_title = true;
			
			// Example: flags 1 with title "Now" writes 3, then the number, then the title; flags 3
			// with a null title writes 1 and no title.
			flags |= FLAGS_MESSAGE_INCLUDED;
		}
		else
		{
			write_title = false;
			
			flags &= ~FLAGS_MESSAGE_INCLUDED;
		}
		
		out.writeByte(flags);
		out.writeByte(messageNumber);
		
		if (write_title)
		{
			out.writeUTF(title);
		}
		
	}

	@Override
	public Schedule getSchedule()
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		return "{"+messageNumber+" => "+messageTitle+", "+Integer.toHexString(flags)+"}";
	}
}
