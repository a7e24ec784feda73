/*
 * Runs the display driver protocol on one connection: readPacket reads a type byte, builds the
 * matching packet from the rest of the stream and passes it to dispatchPacket, which calls each
 * packet's runHandler on every registered PacketHandler. Each send method first calls
 * waitForVersionNegotiation, then writes and flushes under sendLock, passing protocolVersion so
 * packets such as SequencePacket can pick their encoding. Listeners also hear of closed
 * connections through connectionClosed.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ConnectionLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class defines a protocol for receiving and interpreting DisplayDriver commands.
 */
public class DisplayDriverProtocol	extends  SolartechProtocol
{
	
	/**
	 * Handlers are called in the order they were added.
	 */
	protected List<PacketHandler> listeners = new Vector<>();
	/**
	 * Serializes writers so bytes of packets sent from different threads are never interleaved,
	 * and each flush covers a whole packet.
	 */
	private final Object sendLock = new Object();
	
	private ConnectionLog connectionLog = null;

	
	/*****************************************************************************************************
		Construction
	*****************************************************************************************************/	

	public DisplayDriverProtocol(Reconnector connectionMaintainer, byte[] secret, Connection connection, boolean isServer, boolean canRestart, PacketHandler packetHandler) throws IOException {
		// Each stream is wrapped in a 4096-byte buffer; output stays buffered until a send method
		// flushes.
		super(secret, connectionMaintainer, canRestart, false);

		// 3 is also the version from which SequencePacket writes sequence format 1.
		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;
		this.connection = connection;
		in = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 4096));
		out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), 4096));
		
		if(packetHandler != null)
		{
			addListener(packetHandler);
		}
	}
	
	public DisplayDriverProtocol(Reconnector connectionMaintainer, byte[] secret, boolean isServer, boolean canRestart, PacketHandler packetHandler) {
		// Unlike the constructor above, this one sets no connection or streams itself.
		super(secret, connectionMaintainer, canRestart, true);

		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;

		if(packetHandler != null)
		{
			addListener(packetHandler);
		}
	}

	protected DisplayDriverProtocol()
	{
		super(null,null,false,false);
		this.isServer = false;
		protocolVersion = -1;
		MAXIMUM_PROTOCOL_VERSION = 3;
	}

	/**
	 * Implements the base method for reading packets.
	 * Reads the leading type byte, builds the matching packet and hands it to the listeners.
	 */
	@Override
	public void readPacket() throws IOException
	{
		// With only a default branch, packets are parsed identically whatever version was
		// negotiated.
		switch(protocolVersion)
		{
			default:
			{
				// interpret packet based on the type byte
				int type = in.readUnsignedByte();
				// The type byte is consumed here, so packet constructors read only their body;
				// case numbers must equal each class's PACKET_TYPE. An unknown type throws without
				// skipping any bytes, as its body length is not known.
				switch(type)
				{
					case 0:
						DisplayDriverPacket packet = new SequencePacket(in);
						dispatchPacket(packet);
						break;
					case 1:
						packet = new SequenceQueryPacket(in);
						dispatchPacket(packet);
						break;					
					case 2:
						packet = new CapabilitiesQueryPacket(in);
						dispatchPacket(packet);
						break;					
					case 3:
						packet = new CapabilitiesPacket(in);
						dispatchPacket(packet);
						break;					
					case 4:
						packet = new DisplayIntensityPacket(in);
						dispatchPacket(packet);
						break;							
					case 5:
						packet = new DisplayIntensityQueryPacket(in);
						dispatchPacket(packet);
						break;
					case 6:
						packet = new SignShutdownPacket(in);
						dispatchPacket(packet);
						break;
					case 7:
						packet = new EverythingWorkingPerfectlyPacket(in);
						dispatchPacket(packet);
						break;
					case 8:
						packet = new SignStatusPacket(in);
						dispatchPacket(packet);
						break;
					case 9:
						packet = new SetTestModePacket(in);
						dispatchPacket(packet);
						break;
					case 10:
						packet = new TestModulePacket(in);
						dispatchPacket(packet);
						break;
					case 11:
						packet = new PixelFailureReportRequestPacket(in);
						dispatchPacket(packet);
						break;
					case 12:
						packet = new PixelFailureReportPacket(in);
						dispatchPacket(packet);
						break;
					default:
						throw new IOException("Unsupported packet!");
				}
			}
		}
	}

	/**
	 * Logs the packet's class name and toString before any handler runs, then calls runHandler
	 * once per listener on the calling thread.
	 */
	public void dispatchPacket(DisplayDriverPacket packet)
	{
		if( connectionLog != null ) {
			connectionLog.readPacket(packet.getClass().getName() + ": " + packet.toString());
		}
		for(PacketHandler h:listeners)
		{
			packet.runHandler(h);
		}
	}

	@Override
	public void connectionOpened() {
	}
	
	@Override
	public void connectionClosed() {
		for(PacketHandler h:listeners)
		{
			h.displayDriverConnectionClosed();
		}
	}
	
	/*****************************************************************************************************
		Protocol-specific Functionality
	*****************************************************************************************************/	
	
	public synchronized void addListener(PacketHandler handler) {
		// Also hands the handler this protocol through setProtocolHandler; removeListener does not
		// undo that.
		listeners.add(handler);
		handler.setProtocolHandler(this);
	}

	public synchronized void removeListener(PacketHandler handler) {listeners.remove(handler);}
	
	/**
	 * Works for any packet through its own write, which adds the type byte; the other send methods
	 * do the same via static writePacket without building a packet.
	 */
	public void send(DisplayDriverPacket p) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			p.write(out, protocolVersion);
			out.flush();
		}
	}
	
	public void sendDisplayIntensity(int intensity) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			DisplayIntensityPacket.writePacket(out, protocolVersion, intensity);
			out.flush();
		}
	}
	
	public void queryDisplayIntensity() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			new DisplayIntensityQueryPacket().write(out, protocolVersion);
			out.flush();
		}		
	}
	
	public void sendSequence(Sequence sequence) throws IOException {
		// Rejected before waiting or locking: SequencePacket.writePacket would fail only after
		// writing the type byte, leaving a partial packet in the buffer.
		if (sequence==null) throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");
		waitForVersionNegotiation();
		synchronized(sendLock) {
			SequencePacket.writePacket(out, protocolVersion, sequence);
			out.flush();
		}
	}
	
	public void querySequence() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			new SequenceQueryPacket().write(out, protocolVersion);
			out.flush();
		}		
	}
	
	public void queryCapabilities() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			new CapabilitiesQueryPacket().write(out, protocolVersion);
			out.flush();
		}
	}
	
	public void sendCapabilities(int width, int height, int frameDelay, int bpp, int bpc) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			CapabilitiesPacket.writePacket(out, protocolVersion, width, height, frameDelay, bpp, bpc);
			out.flush();
		}
	}

	public void everythingWorkingPerfectly() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			EverythingWorkingPerfectlyPacket.writePacket(out, protocolVersion);
			out.flush();
		}
	}

	public void sendSignStatus(int status) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			SignStatusPacket.writePacket(out, protocolVersion, status);
			out.flush();
		}
	}

	public void setTestMode(boolean on) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			SetTestModePacket.writePacket(out, protocolVersion, on);
			out.flush();
		}
	}

	public void testModule(int row, int column, int pattern) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			TestModulePacket.writePacket(out, protocolVersion, row, column, pattern);
			out.flush();
		}
	}

	public void requestPixelFailureReport(boolean initiateTest) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			PixelFailureReportRequestPacket.writePacket(out, protocolVersion, initiateTest);
			out.flush();
		}
	}

	public void sendPixelFailureReport(boolean initiatedTest, PixelFailureReportPacket.Report[] reports,
			PixelFailureReportPacket.Rectangle[] rectangles) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock) {
			// Only raw reports and rectangles go out; the receiver's constructor rebuilds the
			// expanded pixel list.
			PixelFailureReportPacket.writePacket(out, protocolVersion, initiatedTest, reports, rectangles);
			out.flush();
		}
	}
	
	/**
	 * Null turns logging off in dispatchPacket, log and logReadPacket.
	 */
	public final void setConnectionLog(ConnectionLog log) {
		connectionLog = log;
	}
	
	protected final void log(String format, Object... args) {
		if( connectionLog != null ) {
			connectionLog.log(format, args);
		}
	}

	protected final void logReadPacket(String desc) {
		if( connectionLog != null ) {
			connectionLog.readPacket(desc);
		}	
	}

	@Override
	public String toString()
	{
		return "DisplayDriverProtocol";
	}
}
