package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.carrier.MsgElectLeader;
import com.seltanex.protocols.carrier.MsgPing;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * This is an entry in the Server Pool Server's table of all servers it can contact.
 *
 * This class makes sure that the it always tries to contact the corresponding ServerPoolServer, and
 * it can tell if it is reachable.
 *
 */
public final /* final because we call start in the constructor */ class RemoteServer extends Thread
		implements DisconnectListener
{

	/*
	 * If a ping comes from the remote server within this many nanoseconds, it is
	 * counted as alive.
	 */
	private static final long REACHABLE_WINDOW = 60000000000L;

	/**
	 * REACHABLE_WINDOW is 60 seconds expressed in nanoseconds, so every comparison against it must
	 * use System.nanoTime() differences, never wall-clock millis.
	 */
	private static final String LOG_ID = "RemoteServer";
	public String hostname = null;
	private volatile CarrierProtocol carrier;
	private volatile CarrierControlProtocol controlChannel;
	public volatile long lastPingTime = 0;
	private long outgoingConnectionStartTime = 0;
	private final Object outgoingConnectionLock = new Object();
	private boolean outgoingConnectionHasntStarted = true;
	public MsgElectLeader lastLeaderVote;
	public boolean remoteIsLeader = false;
	public ServerPoolServer server;
	private final ArrayList<CarrierControlPacketHandler> carrierControlListeners = new ArrayList<CarrierControlPacketHandler>();
	private volatile boolean makingOutgoingPeerConnection = false;
	private volatile boolean started = false;
	private volatile boolean debug = false;
	/**
	 * Starting one day (86400 s in nanoseconds) in the past makes
	 * outgoingPeerConnectionInProgress() false until the first attempt sets a real start time.
	 */
	private volatile long outgoingPeerConnectionStart = System.nanoTime() - 86400000000000L;
	private final Object connectionIDLock = new Object();
	public volatile int connectionID = 0;

	public RemoteServer()
	{
		setName("RemoteServer");
		outgoingConnectionStartTime = System.currentTimeMillis();
	}

	public boolean outgoingPeerConnectionInProgress()
	{
		// An attempt counts as in progress for 90 seconds after it starts; the finally block
		// pushes the start back a day so a finished attempt stops blocking new ones at once.
		return System.nanoTime() - outgoingPeerConnectionStart < 90000000000L;
	}

	public void makeOutgoingConnection(final SolarNetCollaborator.ServerState state, boolean newThread, final Runnable workOnSuccess)
	{

		if (isReachable())
		{
			Log.info(LOG_ID, "%s: Not making outgoing connnection because we already have a reachable connection.", state.name);
			return;
		}
		else if (outgoingPeerConnectionInProgress())
		{
			Log.info(LOG_ID, "%s: not making outgoing connection because an outgoing connection is already in progress.", hostname);
			return;
		}
		else if (debug)
			Log.info(LOG_ID, "Initiating peer connection to %s", state.name);

		// Bumping connectionID marks a new connection generation; newConnection bumps it again, so
		// one successful outgoing attempt advances it by two.
		synchronized (connectionIDLock)
		{
			connectionID++;
		}
		makingOutgoingPeerConnection = true;
		outgoingPeerConnectionStart = System.nanoTime();
		hostname = state.name;
		Runnable t = new Runnable()
		{
			@Override
			public void run()
			{
				boolean connection_error = true;
				try
				{
					if (debug)
						Log.info(LOG_ID, "    making TCP connection to %s", state.name);
					// If the peer is connecting to us at the same moment, dropping our attempt
					// keeps the two sides from replacing each other's carrier.
					if (server.processingIncomingConnection)
					{
						Log.info(LOG_ID, "aborting outgoing connection to %s since there's an incoming connection from it.",
								hostname);
						return;
					}
					DirectConnectionManager cm = new DirectConnectionManager(state.address,
																													 SolarNetServer.solartechSSLSocketFactory,
																													 SolarNetServer.solartechSSLServerSocketFactory, false);

					cm.connect(null); // You find out about errors here.

					// The peer expects our hostname and then the password as UTF strings before
					// any carrier traffic, so this write order must match the receiving side.
					Connection c = cm.getConnection(2011);
					OutputStream out = c.getOutputStream();
					FileUtils.writeUTF(out, SolarNetServer.solarnetCollaborator.myHostname);
					FileUtils.writeUTF(out, state.password);
					newConnection(c, true);
					/*
					 * Don't reset connection_error until here because it doesn't become
					 * true until we've gotten this far.
					 */
					connection_error = false;
					if (workOnSuccess != null)
						workOnSuccess.run();

					return;
				}
				catch (NoRouteToHostException e1)
				{
				}
				catch (java.net.ConnectException e1)
				{
				}
				catch (IllegalStateException ex)
				{
					Log.error(LOG_ID, ex);
				}
				catch (UnknownHostException ex)
				{
					Log.error(LOG_ID, ex);
				}
				catch (IOException ex)
				{
					Log.error(LOG_ID, ex);
				}
				finally
				{
					makingOutgoingPeerConnection = false;
					// Subtracting a day, rather than assigning, still works if a newer attempt has
					// already moved the start time forward.
					outgoingPeerConnectionStart = outgoingPeerConnectionStart - 86400000000000L;
					// Only failures wake waitUntilConnected here; on success the waiter is woken
					// by the first ping from the peer in MyCarrierControlHander.
					if (connection_error)
					{
						synchronized (outgoingConnectionLock)
						{
							outgoingConnectionHasntStarted = false;
							outgoingConnectionLock.notify();
						}
					}
				}
			}
		};
		if (newThread)
		{
			Thread x = new Thread(t);
			x.setName("makeOutgoingConnection");
			x.start();
		}
		else
			t.run();
	}

	/*
	 * This constructor is used by incoming connections.
	 */
	public RemoteServer(String remoteHostname, Connection c)
	{
		hostname = remoteHostname;
		newConnection(c, false);
	}

	/**
	 * The started flag lets newConnection start the ping thread only once; Thread.start on an
	 * already started thread would throw IllegalThreadStateException.
	 */
	public synchronized void start()
	{
		started = true;
		super.start();
	}

	public void newConnection(Connection c, boolean originator)
	{
		Log.info(LOG_ID, "New Connection to %s", hostname);
		synchronized (connectionIDLock)
		{
			connectionID++;
		}
		if (controlChannel != null)
		{
			try
			{
				Log.info(LOG_ID, "Getting rid of old carrier control channel to %s", hostname);
				controlChannel.dispose();
				controlChannel = null;
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		if (carrier != null)
		{
			try
			{
				Log.info(LOG_ID, "Getting rid of old carrier connection to %s", hostname);
				carrier.dispose();
				carrier = null;
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		try
		{
			// Setting the last ping 60 seconds ahead keeps isReachable from reporting a timeout
			// while the new carrier is still being set up; the real time is written once setup
			// finishes.
			lastPingTime = System.nanoTime() + 60000000000L;
			carrier = new CarrierProtocol(this);
			carrier.setLoggingTag(hostname + ": ");
			controlChannel = new CarrierControlProtocol(carrier, true);
			controlChannel.addListener(new MyCarrierControlHander());
			synchronized (carrierControlListeners)
			{
				for (CarrierControlPacketHandler l : carrierControlListeners)
				{
					controlChannel.addListener(l);
					/*
					 * There's no delete here because these are one-shot listeners. I'm not sure
					 * that they need to be one-shot, but some are, and it would be easier to
					 * remember that we have one-shot listeners if we just say that they always
					 * are.
					 */
				}
				// Queued listeners are attached to only one control channel and then dropped, so a
				// later reconnect does not register them again.
				carrierControlListeners.clear();
			}
			controlChannel.start();
			carrier.connect(c, originator);
			carrier.start();
			if (!started)
				start();
			Log.info(LOG_ID, "    finished setting up new connection to %s", hostname);
			lastPingTime = System.nanoTime();
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
			if (originator)
				throw new IllegalStateException(ex);
		}
	}

	/*
	 * This thread pings the ServerPoolServer over the control channel
	 * periodically.
	 */
	public void run()
	{
		MsgPing ping_msg = new MsgPing();
		// The outer loop restarts pinging after any Error or unexpected exception, so this thread
		// never ends on its own.
		while (true)
		{
			try
			{
				while (true)
				{
					// With no live carrier the loop polls once a second; when connected it pings
					// every 500 ms, well inside the 60 second reachable window.
					if ((carrier == null) || (!carrier.connected()) || controlChannel == null)
					{
						if (debug)
							Log.info(LOG_ID, "Not pinging %s since we're not connected.", hostname);
						Utilities.sleep(1000);
					}
					else
					{
						try
						{
							controlChannel.send(ping_msg);
							Thread.sleep(500);
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
			catch (Exception | Error ex)
			{
				Log.warn(LOG_ID, ex);
				Utilities.sleep(1000);
			}
		}
	}

	/*
	 * Returns when we have a working connection to the other server or we've given
	 * up trying.
	 */
	public void waitUntilConnected()
	{
		// Waits at most 10 seconds from construction. It stops early once the peer pings or an
		// outgoing attempt fails, which both clear outgoingConnectionHasntStarted.
		while (!isReachable() && outgoingConnectionHasntStarted
				&& System.currentTimeMillis() < outgoingConnectionStartTime + 10000)
		{
			try
			{
				synchronized (outgoingConnectionLock)
				{
					// The timeout can drop to zero or below if the deadline passes between the
					// loop check and this call; Object.wait(0) waits with no limit and a negative
					// value throws, and that is logged here.
					outgoingConnectionLock.wait((outgoingConnectionStartTime + 10000) - System.currentTimeMillis());
				}
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	/*
	 * Check if the serverpoolView truly keeps this entry synced, accurate, and to
	 * specification. Then it is safe to use this method to see if the other server
	 * is the leader.
	 */
	protected boolean isLeader()
	{
		return remoteIsLeader && isReachable();
	}

	public boolean isReachable()
	{
		// Reachable needs both a connected carrier and a ping within the last 60 seconds; the -1
		// written by shutDownConnection also fails the time test.
		boolean reachable = (carrier != null && carrier.connected() && System.nanoTime() - lastPingTime <= REACHABLE_WINDOW);
		if (!reachable && carrier != null && carrier.connected() && controlChannel != null)
		{
			Log.info(LOG_ID, "%s.isReachable returning false! (time since last ping == %f)", hostname,
					(System.nanoTime() - lastPingTime) / 1e9);
			controlChannel.dumpInputStack();
		}
		return reachable;
	}

	public void sendMessage(CarrierControlPacket msg, boolean flush)
	{
		try
		{
			controlChannel.send(msg);
			if (flush)
				controlChannel.flush();
		}
		catch (Exception ex)
		{
			Log.error(LOG_ID, "Error while sending message to " + hostname + ":");
			Log.error(LOG_ID, ex);
		}
	}

	private class MyCarrierControlHander extends CarrierControlPacketHandler
	{
		// The other server pinged us, so record it as reachable and wake any waiter.
		public void ping(MsgPing msg)
		{
			lastPingTime = System.nanoTime();
			if (outgoingConnectionHasntStarted)
			{
				synchronized (outgoingConnectionLock)
				{
					outgoingConnectionHasntStarted = false;
					outgoingConnectionLock.notify();
				}
			}
		}
	}

	public void addCarrierControlListener(CarrierControlPacketHandler handler)
	{
		/*
		 * TODO: There is a race condition here. carrier could become non-null after we
		 * checked for it, and then we'd end up with the listener stored forever in a
		 * dead object. Too bad. :/
		 */
		if (carrier != null)
			carrier.getControlChannel().addListener(handler);
		else
		{
			synchronized (carrierControlListeners)
			{
				if (!carrierControlListeners.contains(handler))
					carrierControlListeners.add(handler);
			}
		}
	}

	public CarrierControlProtocol getControlChannel()
	{
		if (carrier == null)
		{
			return null;
		}
		else
		{
			return carrier.getControlChannel();
		}
	}

	public void disconnect()
	{
		try
		{
			if (carrier != null)
			{
				carrier.disconnect();
				carrier = null;
				controlChannel = null;
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean registerChannel(SecureProtocol protocol, int channelID)
	{
		return carrier.registerChannel(protocol, channelID);
	}

	public boolean registerChannel(DataConsumer c, int channelID)
	{
		return carrier.registerChannel(c, channelID);
	}

	public void shutDownConnection()
	{
		// A lastPingTime of -1 marks the connection as already shut down, so repeat calls do not
		// dispose the carrier twice.
		if (lastPingTime != -1 && carrier != null)
		{
			Log.info(LOG_ID, "%s: Shutting down connection", hostname);
			carrier.dispose();
		}
		lastPingTime = -1;
	}

	public void deregisterChannel(int carrierChannel)
	{
		carrier.deregisterChannel(carrierChannel, true);
	}

	public boolean tryingToConnect()
	{
		return makingOutgoingPeerConnection;
	}

	@Override
	public void connectionClosed(SecureProtocol p)
	{
		Log.info(LOG_ID, "Peer connection to %s has closed.", hostname);
		if (carrier != null)
			carrier.dispose();
		server.connectionClosed();
		carrier = null;
	}

	public void setDebug(boolean on)
	{
		debug = on;
		if (carrier != null)
			carrier.setDebug(on);
		if (controlChannel != null)
			controlChannel.setDebug(on);
	}

}
