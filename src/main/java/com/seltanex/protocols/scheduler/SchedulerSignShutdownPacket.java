/*
 * Carries a single on/off flag for the sign as packet type 0x0B. SchedulerProtocol.setSignOn sends
 * it, and the receiver delivers it to signShutdownPacket. The body is one boolean byte, read by
 * the stream constructor after the id byte and written after it by writePacket.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SignShutdownSchedule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A packet to communicate a shutdown command.
 */
public final class SchedulerSignShutdownPacket extends SchedulerPacket {
	public static final int PACKET_TYPE = 0x0B;
	
	/**
	 * Package-private and not final, so code in this package can change it after construction.
	 */
	boolean on;
	
	public SchedulerSignShutdownPacket(boolean on) {
		this.on = on;
	}
	
	public SchedulerSignShutdownPacket(DataInput in) throws IOException {
		this.on = in.readBoolean();
	}
	
	public boolean getOn() {
		return on;
	}
	
	public Schedule getSchedule() {
		return new SignShutdownSchedule(on);
	}
	
	public void write(DataOutput out, int protocolVersion) throws IOException {
		SchedulerSignShutdownPacket.writePacket(out, protocolVersion, this.on);
	}
	
	public static void writePacket(DataOutput output, int protocolVersion, boolean on) throws IOException {
		switch(protocolVersion) {
		default:
			output.writeByte(PACKET_TYPE);
			// writeBoolean emits 1 for true and 0 for false; readBoolean on the other side treats
			// any nonzero byte as true.
			output.writeBoolean(on);
		}
	}
	
	public void runHandler(SchedulerPacketHandler packetHandler) {
		packetHandler.signShutdownPacket(this);
	}
	
	public String toString() {
		return "{SchedulerSignShutdownPacket: on" + this.on + "}"; 
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof SchedulerSignShutdownPacket))
			return false;
		final SchedulerSignShutdownPacket that = (SchedulerSignShutdownPacket) object;
		return that.on == this.on;
	}
}
