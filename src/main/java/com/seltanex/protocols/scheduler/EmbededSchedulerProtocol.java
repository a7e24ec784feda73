/*
 * Sends scheduler messages as packets framed inside a SecureProtocol connection and tagged with
 * this channel's identifier; incoming data arrives through the stream handed to setInput. Every
 * sending method follows the same steps under the connection's sendLock: startPacket with the
 * identifier, encode one scheduler packet onto the connection's output, then finishPacket.
 * Encoding uses protocolVersion, which setInput sets, so setInput decides the wire format that
 * later sends use.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.scheduler.Schedule;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This subclass of SchedulerProtocol sends its packets embedded in a SecureProtocol stream.
 */
public class EmbededSchedulerProtocol extends SchedulerProtocol
{
	/**
	 * Connection whose sendLock, out, startPacket and finishPacket frame every packet this class
	 * sends.
	 */
	final SecureProtocol protocol;
	/**
	 * Passed unchanged to both startPacket and finishPacket for every packet sent.
	 */
	final int identifier;
	
	public EmbededSchedulerProtocol(SecureProtocol sp, int ident,SchedulerPacketHandler ph) {
		super(ph);
		protocol = sp;
		identifier = ident;
	}
	
	/**{@code in} is set as the data input that was passes into the calling code,
	 * then  {@code protocolVersion} is set to the version 
	 * and then authenticated is set to true.
	 */
	public void setInput(DataInputStream in, int version) {
		super.in = in;
		super.protocolVersion = version;
		authenticated = true;
	}
	
	/** Returns the protocol version.
	 */
	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public void requestScheduleList() throws IOException{
		// Holding sendLock across start, write and finish stops another sender that takes the same
		// lock from writing its bytes between this packet's framing calls.
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInformationRequestPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}
	
	@Override
	public void requestDefaultSequence() throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerDefaultSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendScheduleList(Schedule[] schedules) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInformationPacket.writePacket(protocol.out, protocolVersion, schedules);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void refuseSchedule(String explaination, SchedulerPacket packet) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerInvalidSchedulePacket.writePacket(protocol.out, protocolVersion, explaination, packet);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void confirm(SchedulerPacket p) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// Sends the received packet back by re-encoding it at this protocol's version, using
			// the same steps as send.
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	/** Tells the other side that a temporary message (duration in milliseconds) is showing. */
	public void setTemporaryMessage(String library, String messageTitle, int duration) throws IOException {
		// Builds the packet and routes it through send, so it is framed and locked like every
		// other message.
		send(new SchedulerTemporaryMessagePacket(library, messageTitle, duration));
	}

	@Override
	public void send(SchedulerPacket p) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			p.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void send(Schedule s) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// The schedule writes its own encoding directly, with no wrapper packet around it.
			s.write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setDefaultSequence(String sequenceName) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerSequencePacket.writePacket(protocol.out, protocolVersion, sequenceName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void cancelSchedule(Schedule schedule) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// writePacket emits the cancellation type byte followed by the schedule's own
			// encoding.
			SchedulerCancellationPacket.writePacket(protocol.out, protocolVersion, schedule);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setSignOn(boolean on) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerSignShutdownPacket.writePacket(protocol.out, protocolVersion, on);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setOverrideSequence(String sequenceName) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerOverrideSequencePacket.writePacket(protocol.out, protocolVersion, sequenceName);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestOverrideSequence() throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			SchedulerOverrideSequenceQueryPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public synchronized void requestDisplayNotification(boolean notify, boolean includeFrequentEvents) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// writePacket throws IllegalArgumentException when protocolVersion is below 11.
			SchedulerDisplayNotificationRequestPacket.writePacket(protocol.out, protocolVersion, notify, includeFrequentEvents);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public synchronized void displayNotification(int flags, int messageNumber, String title) throws IOException{
		synchronized (protocol.sendLock) {
			protocol.startPacket(identifier);
			// The same version rule applies here; writePacket also sets or clears the
			// message-included bit to match whether title is null.
			SchedulerDisplayNotificationPacket.writePacket(protocol.out, protocolVersion, flags, messageNumber, title);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public String toString() {
		return "EmbededSchedulerProtocol";
	}
}
