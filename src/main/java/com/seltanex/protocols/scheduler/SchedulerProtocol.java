/*
 * Connects scheduler packets to the underlying SolartechProtocol connection in both directions.
 * For incoming data, the static readPacket reads a one-byte packet id and builds the matching
 * packet class, and dispatchPacket hands the result to the main handler and then to each added
 * listener. Each outgoing method waits for version negotiation, writes one packet with the
 * negotiated protocolVersion and flushes. These methods are synchronized, so packets sent from
 * different threads do not interleave on the stream. The static readPackets decodes a stored batch
 * without any connection.
 */
package com.seltanex.protocols.scheduler;

import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ConnectionLog;

import java.io.DataInput;
import java.io.IOException;
import java.util.Vector;

/**
 * A simple subclass of Protocol that handles the associating scheduler packets. It
 * delegates actually handling the packets to a packetHandler object.
 */
public class SchedulerProtocol extends SolartechProtocol {
	/**
	 * Fixed at construction; it receives every packet and connection event before any additional
	 * listener does.
	 */
	private final SchedulerPacketHandler packetHandler;
	/**
	 * Extra handlers, notified after packetHandler in the order they were added; addListener keeps
	 * the entries distinct.
	 */
	protected Vector<SchedulerPacketHandler> additionalListeners = new Vector<SchedulerPacketHandler>();
		
	/**
	 * Volatile, so the false written by close is seen by other threads.
	 */
	private volatile boolean running = true;
	
	private ConnectionLog connectionLog = null;
	
	/**
	 * Highest protocol version this side offers; both constructors copy it into
	 * MAXIMUM_PROTOCOL_VERSION.
	 */
	private static final int VERSION = 2;
	
	/**
	 * <code>SchedulerProtocol</code> protected constructor
	 * This constructor exists to make a <code>SchedulerProtocol</code> to be used
	 * for reading packets from a stream, rather than communicating over a socket.
	 */
	protected SchedulerProtocol(SchedulerPacketHandler packetHandler) {
		// Passes a null secret, a null reconnector, and false for restartable and waitForConnect,
		// because this instance only decodes streams.
		super(null, null, false, false);
		this.packetHandler = packetHandler;
		super.MAXIMUM_PROTOCOL_VERSION = SchedulerProtocol.VERSION;
		// Called last, so the handler receives a protocol whose fields are already set.
		packetHandler.setProtocolHandler(this);
	}
	
	/**
	 * Constructs a new SchedulerProtocol instance.
	 * @param reconnector the reconnector used for the connection
	 * @param redundancySecret the secret passed to the underlying protocol
	 * @param isServer indicates if the protocol is listening as a server or connecting as a client to the peer
	 * @param restartable indicates if the connection may be restarted
	 * @param waitForConnect indicates if the protocol waits for the connection
	 * @param packetHandler the packet handler
	 */
	public SchedulerProtocol(Reconnector reconnector, byte[] redundancySecret, boolean isServer, boolean restartable, boolean waitForConnect, SchedulerPacketHandler packetHandler) {
		super(redundancySecret, reconnector, restartable, waitForConnect);
		this.isServer = isServer;
		this.packetHandler = packetHandler;		
		super.MAXIMUM_PROTOCOL_VERSION = SchedulerProtocol.VERSION;		
		packetHandler.setProtocolHandler(this);
	}
	
	/**
	 * Batch layout: a version byte, a four-byte packet count, then that many packets, each
	 * starting with its own id byte. For example, 0x01 followed by 00 00 00 02 runs the loop
	 * twice. Versions 0 and 1 share this layout, and any other version byte raises IOException
	 * before any packet is read. Each packet is handled as soon as it is decoded, so a failure
	 * partway through leaves the earlier packets already handled.
	 */
	public static void readPackets(DataInput input, SchedulerPacketHandler packetHandler) throws IOException {
		int protocolVersion = input.readByte();
		switch (protocolVersion) {
		case 0:
		case 1: {
			int packetsToRead = input.readInt();
			for (int i = 0 ; i < packetsToRead ; i++)
				readPacket(input).runHandler(packetHandler);
			return;
		}
		default:
			throw new IOException("Unsupported protocol version.");
		}
	}

	/**
	 * Convenience function to pass the packet along to the right functions.
	 */
	public void dispatchPacket(SchedulerPacket packet) {
		// Logs the packet's simple class name and its toString before any handler runs.
		if (connectionLog != null) {
			connectionLog.readPacket(packet.getClass().getSimpleName() + ": " + packet.toString());
		}
		// Each handler call is guarded on its own, so an exception from the main handler or from
		// one listener is printed and the others still receive the packet.
		try {
			packet.runHandler(this.packetHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The count is read once, so a listener added during dispatch is not called for this
		// packet.
		final int listenerCount = additionalListeners.size();
		for (int i = 0; i < listenerCount; i++) {
			try {
				packet.runHandler(additionalListeners.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops the protocol processor and closes the connection to the peer device
	 */
	public void close() {
		// Clears running before closing the streams. An IOException from either close is ignored,
		// so the second close still runs.
		running = false;
		
		try {
			this.in.close();
		} catch (IOException e) {}
		try {
			this.out.close();
		} catch (IOException e) {}
	}

	public void addListener(SchedulerPacketHandler listener) {
		// A listener that is already present is not added again, but setProtocolHandler is still
		// called on it.
		if (!this.additionalListeners.contains(listener))
			this.additionalListeners.add(listener);
		listener.setProtocolHandler(this);
	}
	
	public void removeListener(SchedulerPacketHandler listener) {
		this.additionalListeners.remove(listener);
	}

	
	@Override
	public void connectionOpened() {
		this.packetHandler.schedulerConnectionOpened();
		for (int i = 0; i < this.additionalListeners.size(); i++)
			this.additionalListeners.get(i).schedulerConnectionOpened();
	}

	@Override
	public void connectionClosed() {
		this.packetHandler.schedulerConnectionClosed();
		for (int i = 0; i < this.additionalListeners.size(); i++)
			this.additionalListeners.get(i).schedulerConnectionClosed();
	}

	@Override
	public void readPacket() throws IOException {
		this.dispatchPacket(readPacket(this.in));
	}

	/**
	 * Maps the unsigned id byte 0 to 17 to its packet class, whose stream constructor reads the
	 * rest of the body. For example, a first byte of 0x0C builds a
	 * SchedulerOverrideSequencePacket, which then reads one UTF title. These ids must match the
	 * PACKET_TYPE that each class's writePacket emits.
	 */
	public static SchedulerPacket readPacket(DataInput input) throws IOException {
		int packetNumber = input.readUnsignedByte();

		switch (packetNumber) {
		case 0:
			return new SchedulerTerminatedSingletonPacket(input);
		case 1:
			return new SchedulerUnterminatedSingletonPacket(input);
		case 2:
			return new SchedulerRecurrentPacket(input);
		case 3:
			return new SchedulerTerminatedEventPacket(input);
		case 4:
			return new SchedulerUnterminatedEventPacket(input);
		case 5:
			return new SchedulerCancellationPacket(input);
		case 6:
			return new SchedulerInformationRequestPacket(input);
		case 7:
			return new SchedulerInformationPacket(input);
		case 8:
			return new SchedulerSequencePacket(input);
		case 9:
			return new SchedulerInvalidSchedulePacket(input);
		case 10:
			return new SchedulerDayBasedRecurrentPacket(input);
		case 11:
			return new SchedulerSignShutdownPacket(input);
		case 12:
			return new SchedulerOverrideSequencePacket(input);
		case 13:
			return new SchedulerOverrideSequenceQueryPacket(input);
		case 14:
			return new SchedulerDefaultSequenceQueryPacket(input);
		case 15:
			return new SchedulerDisplayNotificationRequestPacket(input);
		case 16:
			return new SchedulerDisplayNotificationPacket(input);
		case 17:
			return new SchedulerTemporaryMessagePacket(input);
		default:
			throw new IOException("Unsupported packet! (pakcet id 0x" + Integer.toHexString(packetNumber) + ")");
		}
	}

	/**
	 * Every sending method follows this pattern: block until the version is negotiated, write
	 * using protocolVersion, then flush so the peer receives the packet at once.
	 */
	public synchronized void requestScheduleList() throws IOException {
		super.waitForVersionNegotiation();

		SchedulerInformationRequestPacket.writePacket(this.out, this.protocolVersion);
		this.out.flush();
	}
	
	public synchronized void requestDefaultSequence() throws IOException {
		super.waitForVersionNegotiation();
		
		SchedulerDefaultSequenceQueryPacket.writePacket(this.out, this.protocolVersion);
		this.out.flush();
	}

	public synchronized void sendScheduleList(Schedule[] schedules) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerInformationPacket.writePacket(this.out, this.protocolVersion, schedules);
		this.out.flush();
	}

	public synchronized void refuseSchedule(String reason, SchedulerPacket originalSchedule) throws IOException {
		super.waitForVersionNegotiation();

		// Sends the reason together with the rejected packet in one invalid-schedule packet.
		SchedulerInvalidSchedulePacket.writePacket(this.out, this.protocolVersion, reason, originalSchedule);
		this.out.flush();
	}

	/**
	 * Writes the given packet back out, producing the same bytes as send(SchedulerPacket).
	 */
	public synchronized void confirm(SchedulerPacket schedulePosted) throws IOException {
		super.waitForVersionNegotiation();

		schedulePosted.write(this.out, this.protocolVersion);
		this.out.flush();
	}

	public synchronized void send(SchedulerPacket schedule) throws IOException {
		super.waitForVersionNegotiation();

		schedule.write(this.out, this.protocolVersion);
		this.out.flush();
	}

	public synchronized void send(Schedule schedule) throws IOException {
		super.waitForVersionNegotiation();

		// The Schedule writes its own packet bytes, which is also how the recurrent and singleton
		// packets serialize themselves.
		schedule.write(this.out, this.protocolVersion);
		this.out.flush();
	}

	public synchronized void setDefaultSequence(String sequenceTitle) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerSequencePacket.writePacket(this.out, this.protocolVersion, sequenceTitle);
		this.out.flush();
	}

	public synchronized void cancelSchedule(Schedule schedule) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerCancellationPacket.writePacket(this.out, this.protocolVersion, schedule);
		this.out.flush();
	}

	public synchronized void setSignOn(boolean on) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerSignShutdownPacket.writePacket(this.out, this.protocolVersion, on);
		this.out.flush();
	}
	
	public synchronized void setOverrideSequence(String sequenceTitle) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerOverrideSequencePacket.writePacket(this.out, this.protocolVersion, sequenceTitle);
		this.out.flush();
	}

	public synchronized void requestOverrideSequence() throws IOException {
		super.waitForVersionNegotiation();

		SchedulerOverrideSequenceQueryPacket.writePacket(this.out, this.protocolVersion);
		this.out.flush();
	}
	
	public synchronized void requestDisplayNotification(boolean requestRepeated, boolean requestFrequent) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerDisplayNotificationRequestPacket.writePacket(this.out, this.protocolVersion, requestRepeated, requestFrequent);
		this.out.flush();
	}

	public synchronized void displayNotification(int flags, int messageNumber, String title) throws IOException {
		super.waitForVersionNegotiation();

		SchedulerDisplayNotificationPacket.writePacket(this.out, this.protocolVersion, flags, messageNumber, title);
		this.out.flush();
	}

	public final void setConnectionLog(ConnectionLog connectionLog) {
		this.connectionLog = connectionLog;
	}
	
	protected final void log(String format, Object... arguments) {
		// Copies the field into a local so the field is not read a second time between the null
		// check and the call.
		final ConnectionLog connectionLog = this.connectionLog;
		if (connectionLog != null)
			connectionLog.log(format, arguments);
	}

	protected final void logReadPacket(String packetDescription) {
		final ConnectionLog connectionLog = this.connectionLog;
		if (connectionLog != null)
			connectionLog.readPacket(packetDescription);
	}
	
	@Override
	public String toString() {
		return "SchedulerProtocol";
	}
}
