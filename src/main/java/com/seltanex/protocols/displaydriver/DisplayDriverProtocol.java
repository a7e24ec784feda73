/*
 * Runs the display driver protocol over a connection. readPacket takes one type byte and builds
 * the matching packet from the rest of the stream. dispatchPacket then logs it and hands it to
 * each registered PacketHandler through the packet's runHandler. Every send method waits for
 * version negotiation, then takes sendLock, writes one packet at the negotiated version and
 * flushes the buffered stream. The shared state is the listener list, the streams, protocolVersion
 * and an optional ConnectionLog.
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
 * The protocol definition for the Solartech Display Driver communication
 * protocol. All packet communication should occur through this class.
 *
 */
public class DisplayDriverProtocol extends SolartechProtocol
{

	/**
	 * These are the handlers that receive each decoded packet and the close notification, in the
	 * order they were added.
	 */
	protected List<PacketHandler> listeners = new Vector<>();

	/**
	 * Held around each write and flush so the bytes of two packets sent from different threads
	 * never interleave on out.
	 */
	private final Object sendLock = new Object();

	/**
	 * When null, dispatchPacket and the log helpers do nothing.
	 */
	private ConnectionLog connectionLog = null;

	/**
	 * Wraps an open Connection. Both streams get 4096-byte buffers, so written data only reaches
	 * the peer on flush, which is why every send method flushes.
	 */
	public DisplayDriverProtocol(Reconnector reconnector, byte[] secret, Connection connection, boolean isServer, boolean canRestart, PacketHandler packetHandler) throws IOException
	{
		super(
                        secret,
		      reconnector,
                        canRestart,
                        false);
                
		// Set after the super call, so this value is the one in force once construction ends.
		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;

		this.connection = connection;

		this.in = new DataInputStream(new BufferedInputStream(connection.getInputStream(), 4096));
		this.out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream(), 4096));

		if(packetHandler != null)
			addListener(packetHandler);
	}

	/**
	 * Creates the protocol without a Connection. This constructor sets no connection or streams
	 * itself.
	 */
	public DisplayDriverProtocol(Reconnector reconnector, byte[] secret, boolean isServer, boolean canRestart, PacketHandler packetHandler)
	{
		super(secret, reconnector, canRestart, true);
		MAXIMUM_PROTOCOL_VERSION = 3;
		this.isServer = isServer;
		if(packetHandler != null)
			addListener(packetHandler);
	}

	/**
	 * Used by EmbededDisplayDriverProtocol. protocolVersion starts at -1 until that subclass's
	 * setInput supplies the real version and input stream.
	 */
	protected DisplayDriverProtocol()
	{
		super(null, null, false, false);
		isServer = false;
		protocolVersion = -1;
		MAXIMUM_PROTOCOL_VERSION = 3;
	}

	@Override
	public void readPacket() throws IOException
	{
		// Only a default branch exists, so every protocol version decodes packets the same way.
		switch(protocolVersion)
		{
			default:
				// The type byte is consumed here, so each packet's stream constructor reads only
				// its own payload.
				int type = in.readUnsignedByte();

				switch(type)
				{
					case 0:
						dispatchPacket(new SequencePacket(in));
						break;

					case 1:
						dispatchPacket(new SequenceQueryPacket(in));
						break;

					case CapabilitiesQueryPacket.PACKET_TYPE:
						dispatchPacket(new CapabilitiesQueryPacket(in));
						break;

					case CapabilitiesPacket.PACKET_TYPE:
						dispatchPacket(new CapabilitiesPacket(in));
						break;

					case DisplayIntensityPacket.PACKET_TYPE:
						dispatchPacket(new DisplayIntensityPacket(in));
						break;

					case DisplayIntensityQueryPacket.PACKET_TYPE:
						dispatchPacket(new DisplayIntensityQueryPacket(in));
						break;

					case 6:
						dispatchPacket(new SignShutdownPacket(in));
						break;

					case 7:
						dispatchPacket(new EverythingWorkingPerfectlyPacket(in));
						break;

					case 8:
						dispatchPacket(new SignStatusPacket(in));
						break;

					case 9:
						dispatchPacket(new SetTestModePacket(in));
						break;

					case 10:
						dispatchPacket(new TestModulePacket(in));
						break;
                                                
                                        case 11:
                                		dispatchPacket(new PixelFailureReportRequestPacket(in));
                                                break;
                                                
                                        case 12:
                                		dispatchPacket(new PixelFailureReportPacket(in));
                                                break;
                                                

					// Packets carry no length field, so an unknown type cannot be skipped and the
					// read fails with an IOException.
					default:
						throw new IOException("Unsupported packet!");
				}
		}

	}

	/**
	 * The log entry is written before any handler runs. Each runHandler calls the handler method
	 * for its own packet type, so one loop serves every type.
	 */
	public void dispatchPacket(DisplayDriverPacket packet)
	{
		if(connectionLog != null)
			connectionLog.readPacket(packet.getClass().getName() + ": " + packet.toString());

		for(PacketHandler h : listeners)
			packet.runHandler(h);
	}


	@Override
	public void connectionOpened()
	{
	}


	@Override
	public void connectionClosed()
	{
		// Each registered listener is told the connection closed, in registration order.
		for(PacketHandler h : listeners)
			h.displayDriverConnectionClosed();
	}


	/**
	 * Each handler also gets a reference to this protocol, so it can send replies through it.
	 */
	public synchronized void addListener(PacketHandler handler)
	{
		listeners.add(handler);
		handler.setProtocolHandler(this);
	}


	/**
	 * The handler keeps the protocol reference that addListener set.
	 */
	public synchronized void removeListener(PacketHandler handler)
	{
		listeners.remove(handler);
	}


	/**
	 * Flushes, so the packet reaches the peer at once.
	 */
	public void send(DisplayDriverPacket packet) throws IOException
	{
		// The wait comes before the lock, so protocolVersion is settled before any byte of the
		// packet is written.
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			packet.write(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Send a request to turn the display intensity to the given value.
	 */
	public void sendDisplayIntensity(int intensity) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			// Writes the packet straight from the argument without building a
			// DisplayIntensityPacket object.
			DisplayIntensityPacket.writePacket(out, protocolVersion, intensity);
			out.flush();
		}
	}

	/**
	 * Query display intensity.
	 */
	public void queryDisplayIntensity() throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			new DisplayIntensityQueryPacket().write(out, protocolVersion);
			out.flush();
		}
	}

	/**
	 * Sends a Sequence on to the display driver for display.
	 * 
	 * @param sequence		The sequence to send
	 * @throws IOException	If the pipe is broken or otherwise closed
	 * @throws IllegalArgumentException	If null is specified as the sequence
	 */
	public void sendSequence(Sequence sequence) throws IOException
	{
		if(sequence == null)
			throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");

		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			SequencePacket.writePacket(out, protocolVersion, sequence);


			out.flush();
		}
	}

	/**
	 * Query current sequence.
	 */
	public void querySequence() throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			new SequenceQueryPacket().write(out, protocolVersion);


			out.flush();
		}
	}

	/**
	 * Query display capabilities.
	 */
	public void queryCapabilities() throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			new CapabilitiesQueryPacket().write(out, protocolVersion);


			out.flush();
		}
	}

	/**
	 * Sends the five capability values without building a packet object. Each value is cut to the
	 * field widths used by CapabilitiesPacket.writePacket.
	 */
	public void sendCapabilities(int width, int height, int frameDelay, int bpp, int bpc) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			CapabilitiesPacket.writePacket(out, protocolVersion, width, height, frameDelay, bpp, bpc);
			out.flush();
		}
	}

	/**
	 * Sends an EverythingWorkingPerfectlyPacket, following the same wait, lock, write and flush
	 * steps as the other send methods.
	 */
	public void everythingWorkingPerfectly() throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			EverythingWorkingPerfectlyPacket.writePacket(out, protocolVersion);
			out.flush();
		}
	}

	public void sendSignStatus(int status) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			SignStatusPacket.writePacket(out, protocolVersion, status);
			out.flush();
		}
	}

	/**
	 * Sends a SetTestModePacket carrying the on flag.
	 */
	public void setTestMode(boolean on) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			SetTestModePacket.writePacket(out, protocolVersion, on);
			out.flush();
		}
	}

	public void testModule(int row, int column, int pattern) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			TestModulePacket.writePacket(out, protocolVersion, row, column, pattern);
			out.flush();
		}
	}

        
        /**
         * Sends a PixelFailureReportRequestPacket carrying initiateTest.
         */
        public void requestPixelFailureReport(boolean initiateTest) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			PixelFailureReportRequestPacket.writePacket(out, protocolVersion, initiateTest);
			out.flush();
		}
        }

	/**
	 * The reports and rectangles go out in one PixelFailureReportPacket under a single lock and
	 * flush.
	 */
	public void sendPixelFailureReport(boolean initiatedTest, PixelFailureReportPacket.Report[] reports, PixelFailureReportPacket.Rectangle rectangles[]) throws IOException
	{
		waitForVersionNegotiation();

		synchronized(sendLock)
		{
			PixelFailureReportPacket.writePacket(out, protocolVersion, initiatedTest, reports, rectangles);
			out.flush();
		}
        }
        
	/**
	 * Set the optional ConnectionLog object that this protocol handler will
	 * use to log interesting events: packet reads and other messages.
	 * 
	 * Use setConnectionLog(null) to disable logging.
	 */
	public final void setConnectionLog(ConnectionLog log)
	{
		connectionLog = log;
	}
	
	/**
	 * Using the ConnectionLog object previously set with setConnectionLog(),
	 * log the given message.
	 */
	protected final void log(String format, Object... args)
	{
		if(connectionLog != null)
			connectionLog.log(format, args);
	}
	
	/**
	 * Using the ConnectionLog object previously set with setConnectionLog(),
	 * log the given description as a packet read event.
	 */
	protected final void logReadPacket(String desc)
	{
		if(connectionLog != null)
			connectionLog.readPacket(desc);
	}

        @Override
	public String toString()
	{
		// Returns a fixed name, so every instance prints the same way.
		return "DisplayDriverProtocol";
	}

}
