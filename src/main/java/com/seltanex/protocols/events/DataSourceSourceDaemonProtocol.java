/*
 * Runs the events protocol over a given pair of streams. readPacket waits for a listener, reads a
 * one-byte packet type, decodes the matching packet and passes it to every listener. The send
 * methods wait for version negotiation and then write through each packet class's writePacket with
 * the negotiated version. The listeners list is shared state guarded by its own monitor, and close
 * stops decoding by clearing run before closing the streams.
 */
package com.seltanex.protocols.events;

import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSourceSourceDaemonProtocol extends SolartechProtocol {
	private final List<EventsPacketHandler> listeners = new ArrayList<EventsPacketHandler>();

	/**
	 * Volatile, so a change made by close on one thread is seen by a thread inside readPacket.
	 */
	private volatile boolean run = true;
	
	public String[] associatedSourceIDs;
	public String[] associatedSourceArguments;

	/**
	 * Reused for every incoming event packet, so no new object is allocated per event.
	 */
	private final EventsEventPacket eventPacket = new EventsEventPacket("", -1, 0, 0L, 0);

	public DataSourceSourceDaemonProtocol(Reconnector cm, byte[] secret, DataInputStream in, DataOutputStream out,
			boolean isServer, boolean canRestart) throws IOException {
		super(secret, cm, canRestart, false);

		this.in = in;
		this.out = out;
		this.isServer = isServer;

		// Only version 1 is allowed in the negotiation; readPacket decodes versions 0 and 1 and
		// under any other version it returns without reading.
		MAXIMUM_PROTOCOL_VERSION = 1;
		MINIMUM_PROTOCOL_VERSION = 1;
	}

	@Override
	public void readPacket() throws IOException {
		synchronized (listeners) {
			// The while loop re-checks the size after each wakeup, and an interrupt is swallowed
			// so the wait resumes. No packet is read before addListener has run at least once.
			while (listeners.size() < 1) {
				try {
					listeners.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		switch (protocolVersion) {
		case 0:
		case 1:
			int packetType = in.readUnsignedByte();
			// A type byte that arrives after close has cleared run is dropped without decoding its
			// body.
			if (!run) return;

			switch (packetType) {
			case 0:
				dispatchPacket(new EventsTextSourceInformationPacket(in, protocolVersion));
				break;
			case 1:
				dispatchPacket(new EventsGraphicsSourceInformationPacket(in));
				break;
			case 2:
				dispatchPacket(new EventsFilterPacket(in, protocolVersion));
				break;
			case 3:
				eventPacket.readData(in, protocolVersion);
				dispatchPacket(eventPacket);
				break;
			case 4:
				dispatchPacket(new EventsSourceConnectionRequestPacket(in));
				break;
			case 5:
				dispatchPacket(new EventsFilterCancellationPacket(in));
				break;
			case EventsDataSourceDescriptionPacket.PACKET_TYPE:
				dispatchPacket(new EventsDataSourceDescriptionPacket(in));
				break;
			case 7:
				dispatchPacket(new EventsDisplayDriverDescriptionPacket(in));
				break;
			case EventsArgumentPacket.PACKET_TYPE:
				dispatchPacket(new EventsArgumentPacket(in));
				break;
			case EventsDataRequestPacket.PACKET_TYPE:
				dispatchPacket(new EventsDataRequestPacket(in));
				break;
			case 10:
				dispatchPacket(new EventsTextDataPacket(in, protocolVersion));
				break;
			case 11:
				dispatchPacket(new EventsGraphicsDataPacket(in, protocolVersion));
				break;
			// Packets carry no length, so after an unknown type the following bytes cannot be
			// located. Throwing stops reading instead of misreading those bytes as packets.
			default:
				throw new IOException("DataSourceSourceDaemonProtocol.run: Unsupported packet type " + packetType);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void connectionClosed() {
		System.out.println("DataSourceSourceDaemonProtocol.connectionClosed()");
	}

	@Override
	public void connectionOpened() {
		System.out.println("DataSourceSourceDaemonProtocol.connectionOpened()");
	}

	public void close() {
		run = false;
		try {
			in.close();
			out.close();
		} catch (IOException ex) {
			System.out.println("DataSourceSourceDaemonProtocol: unable to close connection (\"" + ex + "\")");
		}
	}

	/**
	 * Handlers run on the reading thread while the lock is held, so addListener on another thread
	 * waits until dispatch ends. A handler must not call addListener itself, because the list
	 * would change mid-iteration and the iterator would throw ConcurrentModificationException.
	 */
	private void dispatchPacket(final EventsPacket packet) {
		synchronized (listeners) {
			Iterator<EventsPacketHandler> i = listeners.iterator();
			while (i.hasNext()) {
				packet.runHandler(i.next());
			}
		}
	}

	public void addListener(EventsPacketHandler handler) {
		synchronized (listeners) {
			listeners.add(handler);
			// Wakes a readPacket that is blocked waiting for its first listener.
			listeners.notifyAll();
		}
	}

	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void send(final EventsPacket packet) throws IOException {
		// Writing waits until waitForVersionNegotiation returns, so the packet is encoded with the
		// negotiated protocolVersion.
		waitForVersionNegotiation();

		packet.write(out, protocolVersion);
	}

	public void sendDisplayDriverDescription(int boardWidth, int boardHeight, int bitsPerPixel, int bitsPerColor)
			throws IOException {
		waitForVersionNegotiation();

		EventsDisplayDriverDescriptionPacket.writePacket(out, protocolVersion, boardWidth, boardHeight, bitsPerPixel,
				bitsPerColor);
	}

	public void sendSourceDescription(String sourceID, int dataType, int transferMode, String alternateMessage)
			throws IOException {
		waitForVersionNegotiation();

		EventsDataSourceDescriptionPacket.writePacket(out, protocolVersion, sourceID, dataType, transferMode,
				alternateMessage);
	}

	public void requestConnections(String uri, int count, String[] sourceIDs, String[] args) throws IOException {
		waitForVersionNegotiation();

		EventsSourceConnectionRequestPacket.writePacket(out, protocolVersion, uri, count, sourceIDs, args);
	}

	public void requestData(String sourceID) throws IOException {
		waitForVersionNegotiation();

		EventsDataRequestPacket.writePacket(out, protocolVersion, sourceID);
	}

	public void filterEvent(String sourceID) throws IOException {
		waitForVersionNegotiation();

		// The two trailing arguments are always sent as 0 from here.
		EventsFilterPacket.writePacket(out, protocolVersion, sourceID, 0, 0);
	}
}
