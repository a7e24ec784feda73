/*
 * Runs one display driver channel inside a SecureProtocol connection. It has no connection or read
 * loop of its own. setInput supplies the input stream and version, and start and run do no work.
 * Every send method is overridden to take the SecureProtocol's sendLock and bracket the packet
 * with startPacket and finishPacket under this channel's identifier. The packet bytes are written
 * to that protocol's out.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A Display Driver Protocol embedded in a SecureProtocol connection.
 *
 * Outgoing packets are framed on the underlying SecureProtocol under this
 * instance's identifier; incoming data is supplied through setInput().
 *
 */
public class EmbededDisplayDriverProtocol extends DisplayDriverProtocol
{

	/**
	 * This is the shared outer protocol. Its sendLock and out are used by every send here.
	 */
	final SecureProtocol protocol;
	/**
	 * Tags each outgoing packet with this channel's identifier through startPacket and
	 * finishPacket.
	 */
	final int identifier;

	/**
	 * Uses the protected no-argument superclass constructor, so protocolVersion stays -1 and there
	 * is no input stream until setInput is called.
	 */
	public EmbededDisplayDriverProtocol(SecureProtocol protocol, int identifier)
	{
		this.protocol = protocol;
		this.identifier = identifier;
	}

	/**
	 * Installs the stream that readPacket will read from and the version that sends will use. It
	 * also sets authenticated to true.
	 */
	public void setInput(DataInputStream in, int version)
	{
		this.in = in;
		protocolVersion = version;
		authenticated = true;
	}

	@Override
	public int getProtocolVersion()
	{
		// Returns the field directly, so the value is whatever setInput last set, or -1 before
		// that.
		return protocolVersion;
	}


	@Override
	public void start()
	{

		// Prints a warning and a stack trace and starts nothing.
		System.out.println("Hey! EmbededDisplayDriverProtocol.start() is not supposed to be run!");
		Thread.dumpStack();
	}


	/**
	 * Empty, so no read loop runs from this object.
	 */
	@Override
	public void run()
	{

	}

	// Overrides of the DisplayDriverProtocol send methods that write each
	// packet through the embedding SecureProtocol.

	@Override
	public void send(DisplayDriverPacket packet) throws IOException
	{
		// Locks the SecureProtocol's sendLock rather than this object's own lock, so packets from
		// different channels on that protocol do not interleave. There is no wait for version
		// negotiation because setInput supplies the version.
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			packet.write(protocol.out, protocolVersion);
			// Must follow the write under the same lock, so that start, body and finish form one
			// unit on the shared stream.
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void sendDisplayIntensity(int intensity) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			DisplayIntensityPacket.writePacket(protocol.out, protocolVersion, intensity);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void queryDisplayIntensity() throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			new DisplayIntensityQueryPacket().write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void sendSequence(Sequence sequence) throws IOException
	{
		// Same null check as the superclass, made before the lock is taken.
		if(sequence == null)
			throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");

		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			SequencePacket.writePacket(protocol.out, protocolVersion, sequence);
			protocol.finishPacket(identifier);

		}
	}


	@Override
	public void querySequence() throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			new SequenceQueryPacket().write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);

		}
	}


	@Override
	public void queryCapabilities() throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			new CapabilitiesQueryPacket().write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);


		}
	}


	@Override
	public void sendCapabilities(int width, int height, int frameDelay, int bpp, int bpc) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			// Same field layout and truncation as CapabilitiesPacket.writePacket, framed under
			// this channel's identifier.
			CapabilitiesPacket.writePacket(protocol.out, protocolVersion, width, height, frameDelay, bpp, bpc);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void everythingWorkingPerfectly() throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			EverythingWorkingPerfectlyPacket.writePacket(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void sendSignStatus(int status) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			SignStatusPacket.writePacket(protocol.out, protocolVersion, status);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void setTestMode(boolean on) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			SetTestModePacket.writePacket(protocol.out, protocolVersion, on);
			protocol.finishPacket(identifier);
		}
	}


	@Override
	public void testModule(int row, int column, int pattern) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			TestModulePacket.writePacket(protocol.out, protocolVersion, row, column, pattern);
			protocol.finishPacket(identifier);
		}
	}

        
        @Override
        public void requestPixelFailureReport(boolean initiateTest) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			PixelFailureReportRequestPacket.writePacket(protocol.out, protocolVersion, initiateTest);
			protocol.finishPacket(identifier);
                }
	}
        
        @Override
	public void sendPixelFailureReport(boolean initiatedTest, PixelFailureReportPacket.Report[] reports, PixelFailureReportPacket.Rectangle rectangles[]) throws IOException
	{
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			// The whole report is written between one startPacket and one finishPacket.
			PixelFailureReportPacket.writePacket(protocol.out, protocolVersion, initiatedTest, reports, rectangles);
			protocol.finishPacket(identifier);
                }
	}

        
	@Override
	public String toString()
	{
		// Returns the same fixed name as DisplayDriverProtocol, so the two classes print alike.
		return "DisplayDriverProtocol";
	}
}
