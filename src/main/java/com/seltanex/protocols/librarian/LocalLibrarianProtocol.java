package com.seltanex.protocols.librarian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One end of an in-process librarian connection. A client makes one with no sibling and hands
 * it to LibrarianServer.addLocalClient, which makes the other end with the client as its
 * sibling. Each end writes its packets in the wire format; every flush hands the written packets
 * to the sibling, which decodes them and dispatches them to its own listeners on the sending
 * thread. No thread and no network connection are involved.
 */
public class LocalLibrarianProtocol extends LibrarianProtocol
{
	/**
	 * The other end of the pair, or null once the pair has been unlinked.
	 */
	public volatile LocalLibrarianProtocol sibling;

	private final Decoder decoder = new Decoder();

	/**
	 * @param sibling	the other end, or null when the other end will be made later with this one
	 * 					as its sibling
	 * @param isClient	true for the client end, false for the end the server listens on
	 */
	public LocalLibrarianProtocol(LocalLibrarianProtocol sibling, boolean isClient)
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
		LocalLibrarianProtocol other = sibling;
		if(other == null) return;
		List<LibrarianPacket> packets;
		synchronized(decoder)
		{
			packets = decoder.decode(data, protocolVersion);
		}
		for(LibrarianPacket p : packets)
		{
			other.dispatchPacket(p);
		}
	}

	/**
	 * Collects what is written and hands it over at every flush; the librarian senders flush after
	 * each whole packet.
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
	 * Reads packets through LibrarianProtocol.readPacket and keeps them instead of dispatching.
	 */
	private static final class Decoder extends LibrarianProtocol
	{
		private List<LibrarianPacket> packets;

		List<LibrarianPacket> decode(byte[] data, int version) throws IOException
		{
			packets = new ArrayList<LibrarianPacket>();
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
		public void dispatchPacket(LibrarianPacket packet)
		{
			packets.add(packet);
		}
	}

	@Override
	public String toString()
	{
		return "LocalLibrarianProtocol(" + (isServer ? "server" : "client") + ")";
	}
}
