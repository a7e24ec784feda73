/*
 * Adapts a SecureProtocol to a single unit that travels over a shared
 * StatelessUnitMultiplexerProtocol instead of its own socket. Outgoing data is built in
 * packetBuffer between startPacket and finishPacket, then passed with the unit ID to the
 * multiplexer's sendPacket. Incoming bytes arrive through packet(), which points the proxy stream
 * behind in at the given slice and runs the inherited readPacket. setMultiplexer, which
 * registerUnit calls, must run before connected, disconnect, dispose, finishPacket or connect()
 * use the multiplexer.
 */
package com.seltanex.protocols.unitmultiplexer;

import com.seltanex.info.Log;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.ProxyInputStream;
import com.seltanex.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StatelessUnitMultiplexedSecureProtocol extends SecureProtocol
{
	private static final String LOG_ID = "StatelessUnitMultiplexed";

	/**
	 * Holds one outgoing packet; it is reset at each startPacket and again after each send.
	 */
	private final ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();
	private final ProxyInputStream proxyInputStream = new ProxyInputStream();
	private volatile StatelessUnitMultiplexerProtocol multiplexer;
	private final String unitID;

	public StatelessUnitMultiplexedSecureProtocol(String unitID)
	{
		super();
		this.unitID = unitID;
		debug("DEBUG: StatelessUnitMultiplexedSecureProtocol(%s)", unitID);
		in = new DataInputStream(proxyInputStream);
		out = new DataOutputStream(packetBuffer);
	}

	public void setMultiplexer(StatelessUnitMultiplexerProtocol multiplexer)
	{
		debug("%s.setMultiplexer(%s)", unitID, multiplexer);
		this.multiplexer = multiplexer;
	}

	@Override public boolean connected()
	{
		return multiplexer.isConnected();
	}

	@Override public void disconnect() throws IOException
	{
		debug("%s.disconnect()", unitID);
		// deregisterUnit drops the map entry only while it still points at this instance, so a
		// unit that was already replaced leaves its successor registered.
		multiplexer.deregisterUnit(this);
	}

	@Override public void dispose()
	{
		Log.info(LOG_ID, "%s.dispose()", unitID);
		multiplexer.deregisterUnit(this);
		super.dispose();
		if(in != null)
		{
			try
			{
				in.close();
			} catch(IOException ex)
			{
				Log.error(LOG_ID, unitID + " Error shutting down input stream", ex);
			}
			in = null;
		}
		if(proxyInputStream != null)
		{
			try
			{
				proxyInputStream.close();
			} catch(IOException ex)
			{
				Log.error(LOG_ID, unitID + " Error shutting down proxy stream", ex);
			}
		}
		if(out != null)
		{
			try
			{
				out.close();
			} catch(IOException ex)
			{
				Log.error(LOG_ID, unitID + " Error shutting down output stream", ex);
			}
			out = null;
		}
		if(packetBuffer != null)
		{
			try
			{
				packetBuffer.close();
			} catch(IOException ex)
			{
				Log.error(LOG_ID, unitID + " Error shutting down packet buffer", ex);
			}
		}


	}

	@Override public void startPacket(int identifier) throws IOException {
		if(terminated) {
			Log.error(LOG_ID, "startPacket() called after dispose()");
			return;
		}
		try {
			// Discards any half-built packet so the identifier is always the first byte that
			// finishPacket sends.
			packetBuffer.reset();
			out.writeByte(identifier);
		} catch(NullPointerException ex) {
			// dispose sets out to null, so a write after disposal ends up here and is logged
			// rather than thrown.
			Log.error(LOG_ID, unitID + ": ", ex);
		}
	}

	@Override public void finishPacket(int identifier) throws IOException
	{
		if(terminated) {
			return;
		}
		try {
			debug("finishPacket(%d)", identifier);
			out.flush();
			byte[] data = packetBuffer.toByteArray();
			multiplexer.sendPacket(unitID, data);
			packetBuffer.reset();
		} catch(NullPointerException ex) {
			Log.error(LOG_ID, unitID + ": ", ex);
		}
	}

	// Actual I/O stuff.
	public void packet(byte[] data, int off, int len)
	{
		debug("%s.packet(data, %d, %d)", unitID, off, len);
		try {
			try (ByteArrayInputStream is = new ByteArrayInputStream(data, off, len)) {
				// From here the proxy behind in yields only data[off, off+len), so readPacket sees
				// exactly this packet; any failure is logged with a dump of the bytes and not
				// rethrown.
				proxyInputStream.setBuffer(is);
				readPacket();
			}
		} catch(Exception | Error ex) {
			Log.error(LOG_ID, "Error reading packet " + Utilities.arrayToString(data, off, len) + ":\n", ex);
		}

		debug("%s.packet        finished.", unitID);
	}

	private final void debug(String pattern, Object... args)
	{
		if (debugPackets) {
			Log.info(LOG_ID, pattern, args);
		}
	}

	public String getUnitID()
	{
		return unitID;
	}

	public void connect(int clientVersion) {
		// A version of -1 means none was chosen, so the highest supported version is used;
		// FakeConnection is passed because the bytes travel only through in and out.
		connect(new FakeConnection(), in, out, clientVersion == -1 ? getMaxProtocolVersion() : clientVersion, false);
	}

	public void connect() {
		// Same as connect(int), but takes the version set on the multiplexer, which is -1 until
		// setSecureProtocolVersion runs.
		int clientVersion = multiplexer.getSecureProtocolVersion();
		connect(new FakeConnection(), in, out, clientVersion == -1 ? getMaxProtocolVersion() : clientVersion, false);
	}
}
