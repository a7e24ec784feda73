/*
 * Reports a rejected schedule request as a reason string followed by the offending packet nested
 * in full. The stream constructor reads the reason and then one nested packet through
 * SchedulerProtocol.readPacket, the reverse of writePacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class SchedulerInvalidSchedulePacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 9;
	
	String reason;
	SchedulerPacket invalidPacket;
	
	public SchedulerInvalidSchedulePacket(DataInput in) throws IOException {
		reason = in.readUTF();
		// Read after the reason, mirroring writePacket, which writes the reason before the packet.
		invalidPacket = SchedulerProtocol.readPacket(in);
	}
	
	public Schedule getSchedule()
	{
		return null;
	}
	
	@Override
	public void write(DataOutput out, int version) throws IOException {
		writePacket(out, version, reason, invalidPacket);
	}
	
	static public void writePacket(DataOutput out, int version, String reason, SchedulerPacket packet) throws IOException {
		switch (version) {
		case 2:
		case 3:
		case 4:
		default:
			out.writeByte(PACKET_TYPE);
			out.writeUTF(reason);
			packet.write(out, version);
			break;
		}
	}
	
	public String getReason()
	{
		return reason;
	}

	@Override
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.invalidSchedulePacket(this);
	}
	
	@Override
	public String toString() {
		return "{SchedulerInvalidSchedulePacket: reason, invalidpacket: "+reason+", "+invalidPacket.toString()+"}";
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof SchedulerInvalidSchedulePacket))
			return false;
		else {
			SchedulerInvalidSchedulePacket o = (SchedulerInvalidSchedulePacket)o1;
			// Compares both the reason and the nested packet, so two refusals of the same packet
			// with different reasons are not equal.
			return o.reason.equals(reason) && o.invalidPacket.equals(invalidPacket);
		}
	}
}
