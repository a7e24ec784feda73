package com.seltanex.protocols.displaydriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One end of an in-process display driver connection. A client makes one with no sibling and hands
 * it to DisplayDriver.addLocalClient, which makes the other end with the client as its
 * sibling. Each end writes its packets in the wire format; every flush hands the written packets
 * to the sibling, which decodes them and dispatches them to its own listeners on the sending
 * thread. No thread and no network connection are involved.
 */
public class LocalDisplayDriverProtocol extends DisplayDriverProtocol
{
	/**
	 * The other end of the pair, or null once the pair has been unlinked.
	 */
	public volatile LocalDisplayDriverProtocol sibling;

	private final Decoder decoder = new Decoder();

	/**
	 * Makes the client end; the display driver makes the other end in addLocalClient.
	 */
	public LocalDisplayDriverProtocol(boolean isClient)
	{
		this(null, isClient);
	}

	/**
	 * @param sibling	the other end, or null when the other end will be made later with this one
	 * 					as its sibling
	 * @param isClient	true for the client end, false for the end the display driver listens on
	 */
	public LocalDisplayDriverProtocol(LocalDisplayDriverProtocol sibling, boolean isClient)
	{
		super();
		isServer = !isClient;
		// Nothing is negotiated in-process: both ends speak the newest version.
		protocolVersion = MAXIMUM_PROTOCOL_VERSION;
		authenticating = false;
		authenticated = true;
		out = new DataOutputStream(new PacketBuffer());
		if(sibling != null)
		{
			this.sibling = sibling;
			sibling.sibling = this;
		}
	}

	/**
	 * No thread is started: packets are delivered on the thread that sends them.
	 */
	@Override
	public void start()
	{
	}

	/**
	 * There is no handshake between the two ends, so there is nothing to wait for.
	 */
	@Override
	protected void waitForVersionNegotiation()
	{
	}

	/**
	 * DisplayDriverProtocol.send flushes already; a second flush with nothing written does nothing.
	 */
	@Override
	public void send(DisplayDriverPacket packet) throws IOException
	{
		super.send(packet);
		out.flush();
	}

	@Override
	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	/**
	 * Decodes the bytes written by this end and dispatches the packets to the sibling's listeners.
	 * The bytes are decoded under a lock, but the handlers run outside it, so a handler may answer
	 * at once through its own end.
	 */
	private void deliver(byte[] data) throws IOException
	{
		LocalDisplayDriverProtocol other = sibling;
		if(other == null) return;
		List<DisplayDriverPacket> packets;
		synchronized(decoder)
		{
			packets = decoder.decode(data, protocolVersion);
		}
		for(DisplayDriverPacket p : packets)
		{
			other.dispatchPacket(p);
		}
	}

	/**
	 * Collects what is written and hands it over at every flush; every sender flushes after each
	 * whole packet.
	 */
	private final class PacketBuffer extends ByteArrayOutputStream
	{
		@Override
		public void flush() throws IOException
		{
			byte[] data;
			synchronized(this)
			{
				if(count == 0) return;
				data = toByteArray();
				reset();
			}
			deliver(data);
		}
	}

	/**
	 * Reads packets through DisplayDriverProtocol.readPacket and keeps them instead of dispatching.
	 */
	private static final class Decoder extends DisplayDriverProtocol
	{
		private List<DisplayDriverPacket> packets;

		List<DisplayDriverPacket> decode(byte[] data, int version) throws IOException
		{
			packets = new ArrayList<DisplayDriverPacket>();
			protocolVersion = version;
			in = new DataInputStream(new ByteArrayInputStream(data));
			while(in.available() > 0)
			{
				readPacket();
			}
			in = null;
			return packets;
		}

		@Override
		public void dispatchPacket(DisplayDriverPacket packet)
		{
			packets.add(packet);
		}
	}

	@Override
	public String toString()
	{
		return "LocalDisplayDriverProtocol(" + (isServer ? "server" : "client") + ")";
	}
}
