/*
 * Carries a list of scheduler packets as a signed count followed by that many nested packets, each
 * decoded through SchedulerProtocol.readPacket. The overloads encode from packets, from a list of
 * schedules or from an array of schedules. All three write the same count-then-items layout, so
 * one reader handles them all.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Carries a count followed by that many nested packets; every overload writes type 7, the type
 * the reader decodes as this packet.
 */
public final class SchedulerInformationPacket extends SchedulerPacket {
	/**
	 * No overload here writes this type; only type 7 introduces this packet.
	 */
	public final static int PACKET_TYPE1 = 6;
	public final static int PACKET_TYPE2 = 7;
	
	/**
	 * Count read from the stream; it equals the array length once decoding succeeds, and it takes
	 * part in equals.
	 */
	private final int count;
	private final SchedulerPacket[] schedulerPackets;
	
	public SchedulerInformationPacket(DataInput in) throws IOException {
		count = in.readInt();
		// A negative count would simply skip the loop and yield an empty list, so it is rejected
		// instead.
		if (count < 0)
			throw new IOException("Invalid scheduler packet count (" + count + ")");
		List<SchedulerPacket> packets = new ArrayList<SchedulerPacket>();
		for (int i = 0; i < count; i++)
			packets.add(SchedulerProtocol.readPacket(in));
		// Packets keep stream order, so with a count of 2 the first nested packet lands at index 0
		// and the second at index 1.
		schedulerPackets = packets.toArray(new SchedulerPacket[packets.size()]);
	}
	
	public SchedulerPacket[] getSchedulerPackets()
	{
		return schedulerPackets;
	}
	
	public Schedule getSchedule()
	{
		return null;
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, schedulerPackets);
	}
	
	static public void writePacket(DataOutput out, int version, SchedulerPacket[] packets) throws IOException {
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			out.writeByte(PACKET_TYPE2);
			// Example: two packets write byte 7, the int 2, then each packet's own bytes in array
			// order.
			out.writeInt(packets.length);
			for (int i = 0; i < packets.length; i++)
				packets[i].write(out, version);
			break;
		}
	}
	
	static public void writePacket(DataOutput out, int version, List<Schedule> schedules) throws IOException {
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			out.writeByte(PACKET_TYPE2);
			out.writeInt(schedules.size());
			for(Schedule s : schedules)
				s.write(out, version);
			break;
		}
	}
		
	static public void writePacket(DataOutput out, int version, Schedule[] schedules) throws IOException {
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			// Type 7, as in the other overloads: the reader maps type 6 to the information request.
			out.writeByte(PACKET_TYPE2);
			out.writeInt(schedules.length);
			
			for(int i=0;i<schedules.length;i++)
				schedules[i].write(out, version);
			break;
		}
	}

	@Override
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.informationPacket(this);
	}
	
	@Override
	public String toString() {
		return "{SchedulerInformationPacket: Scheduler packets"+Arrays.toString(schedulerPackets)+"}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SchedulerInformationPacket))
			return false;
		else {
			SchedulerInformationPacket o = (SchedulerInformationPacket)o1;
			return Arrays.equals(schedulerPackets, o.schedulerPackets) && count == o.count;
		}
	}
}
