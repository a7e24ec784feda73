/*
 * Multiplexes many TCP-style streams and UDP datagrams for one remote host over a single
 * VpnPiercerProtocol link, which is driven by one thread per transport. The static getTransport
 * methods cache a list per host: the primary at index 0 and an optional backup at index 1. One
 * shared keep-alive thread pings each connected transport every minute and resets connect attempts
 * that have stalled. run() connects with a growing back-off and re-sends UDP listening requests,
 * then reads packets and dispatches them: replies go to one-shot actions keyed by address, stream
 * data goes to VpnConnection objects, and "udp:" data goes to datagram listeners. Caller methods
 * start the thread lazily and may wait on connectionLock until run() reports an attempt.
 */
package com.seltanex.protocols.vpn;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.CircularByteBuffer;
import com.seltanex.util.CircularIOBuffer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.NoSuchPaddingException;

public class VpnTransport extends Thread
{
	private static final String LOG_ID = "VPN_TRANSPORT";
	/**
	 * Measured in nanoseconds against System.nanoTime() differences: 60,000,000,000 ns is 60 s, so
	 * the limit is 120 s.
	 */
	private static final long MAX_CONNECTION_TIME = 60000000000L * 2;
	/**
	 * Keyed by primary host, and guarded by synchronizing on the map itself inside getTransport.
	 */
	private static HashMap<String, ArrayList<VpnTransport>> transports = new HashMap<String, ArrayList<VpnTransport>>();
	/**
	 * Maps a "host:port" datagram source to the manager that receives it in place of
	 * connectionManager.
	 */
	private final ConcurrentHashMap<String, VpnConnectionManager> datagramListeners = new ConcurrentHashMap<String, VpnConnectionManager>();
	
	/**
	 * Returns the cached list for host, or builds one. Transports are not started here;
	 * ensureConnectionToVpnPiercer starts each on first use. The manager m is passed only to
	 * transports created in this call, so a cached list keeps the managers it was built with.
	 */
	public static ArrayList<VpnTransport> getTransport(VpnConnectionManager m, String host, int port, String host2, int port2, byte[] key) {
		if (host == null) {
			throw new IllegalArgumentException("host may not be null");
		}
		synchronized(transports)  {
			if (transports.containsKey(host)) {
				ArrayList<VpnTransport> t = transports.get(host);
				// If the primary's port or key differs, its current protocol is dropped, so run()
				// reconnects with the new values.
				t.get(0).confirmConnectionParameters(host, port, key);
				if (host2 != null) {
					// A cached list built without a backup gains one at index 1 here.
					if (t.size() > 1) {
						t.get(1).confirmConnectionParameters(host2, port2, key);
					} else {
						t.add(new VpnTransport(m, host2, port2, key));
					}
				}
				return t;
			} 
			else {
				ArrayList<VpnTransport> list = new ArrayList<VpnTransport>();
				list.add(new VpnTransport(m, host, port, key));
				if (host2 != null) { 
					list.add(new VpnTransport(m, host2, port2, key));
				}
				transports.put(host, list);
				return list;
			}
		}
	}
	
	/**
	 * Get a VpnTransport for this host that uses the supplied port for the primary connection, 
	 * and the next port up for the backup connection 
	 * 
	 * @param host
	 * @param port
	 */
	public static ArrayList<VpnTransport> getTransport(String host, int port, byte[] key) {
		if (host == null) {
			throw new IllegalArgumentException("host may not be null");
		}
		// For example, getTransport("h", 5000, k) gives a primary to h:5000 and a backup to
		// h:5001, both with a null connection manager.
		return getTransport(null, host, port, host, port + 1, key);
	}

	/**
	 * Shared by all transports. Each minute it sends a keep-alive on every connected transport and
	 * checks the others for a stalled connect attempt. Any exception is logged and the loop
	 * continues after its sleep.
	 */
	private static Runnable keepAliver = new Runnable() {
		public void run() {
			while (true) {
				try {
					for(ArrayList<VpnTransport> list : transports.values()) {
						for(VpnTransport t : list) {
							if (t.isConnected()) {
								t.keepAlive();
							}
							else {
								t.doubleCheckLastConnectionAttempt();
							}
						}
					}
				}
				catch(Exception | Error ex) {
					Log.error(LOG_ID, "Error running keep-alive: ", ex);
				}
				Utilities.sleep(60 * 1000);
			}
		}
	};

	/**
	 * A single packet instance is reused for every keep-alive send.
	 */
	private static VpnKeepAlivePacket keepAlivePacket = new VpnKeepAlivePacket();
	
	/**
	 * Volatile because run(), confirmConnectionParameters and the keep-alive thread replace it
	 * while caller threads read it.
	 */
	volatile VpnPiercerProtocol protocol;
	/**
	 * One-shot callbacks keyed by "host:port". run() removes an entry before running it, so each
	 * fires at most once, and the whole map is cleared when the link fails.
	 */
	HashMap<String, AugmentedRunnable<VpnPacket>> actions = new HashMap<String, AugmentedRunnable<VpnPacket>>();
	/**
	 * Open streams keyed by address. getConnection's callback adds entries; VpnConnection.closed()
	 * and link failure remove them.
	 */
	HashMap<String, VpnConnection> connections = new HashMap<String, VpnConnection>();
	private volatile boolean running = true;
	private final Object startLock = new Object();
	/**
	 * run() notifies on this after each connect attempt, so callers waiting in
	 * ensureConnectionToVpnPiercer wake up.
	 */
	private final Object connectionLock = new Object();
	Thread inputThread;
	/**
	 * System.nanoTime() at the start of the current connect attempt, or -1 while no attempt is
	 * running.
	 */
	private long attemptingConnectionTime = -1; 

	private static Thread keepAliveThread = new Thread(keepAliver, "VpnKeepAlive");
	private static boolean keepAliveStarted = false;

	private String host;
	private int port;
	private byte[] key;
	/**
	 * Checked under startLock in ensureConnectionToVpnPiercer, so Thread.start() is not called a
	 * second time, which would throw IllegalThreadStateException.
	 */
	private volatile boolean started = false;
	private final VpnConnectionManager connectionManager;
	/**
	 * Remembered so run() can re-send a listening request for each port after every reconnect.
	 */
	private final ArrayList<Integer> listeningPorts = new ArrayList<Integer>();

	private volatile boolean debug = false;

	public VpnTransport(VpnConnectionManager m, String host, int port, byte[] key)
	{
		setName("VpnTransport to " + host + ":" + port);

		if (host == null) {
			throw new IllegalArgumentException("hostname may not be null.");
		}
		this.host = host;
		this.port = port;
		this.key = key;
		connectionManager = m;
	}
	
	@Override
	public void start() {
		started = true;
		super.start();
	}
	

	public void run()
	{
		// Consecutive failed attempts; it drives the back-off below and returns to zero once
		// protocol.connect() returns.
		int attempt_count = 0;

		try {
			inputThread = Thread.currentThread();

			startKeepAliveThreadIfNecessary();
			while (running) {
				try {
					if (protocol == null || !protocol.isConnected())
					{
						Log.info(LOG_ID, "Initiating protocol connection to %s.", host, port);
	
						if (host == null) {
							Log.error(LOG_ID, "Null VPN hostname! (port %d)", port);
							Utilities.sleep(60 * 1000);
							continue;
						}
						try {
							attemptingConnectionTime = System.nanoTime();
							// A protocol that is not connected but also not dead is reused; only a
							// null or dead one is disposed and rebuilt.
							if (protocol == null || protocol.isDead()) {
								if (protocol != null) {
									protocol.dispose();
								}
								protocol = new VpnPiercerProtocol(new VpnPiercerProtocol(host, port, key));
								protocol.debug = debug;
							}
	
							Log.info(LOG_ID, "Initiating connection to VPN piercer %s:%d", host, port);
							protocol.connect();
							attempt_count = 0;
							if(isConnected())
							{
								Log.info(LOG_ID, "    Connected successfully to %s:%d.", host, port);
								// Copied under its lock so the network sends below do not hold
								// listeningPorts.
								ArrayList<Integer> ports = null;
								synchronized (listeningPorts) {
									ports = new ArrayList<Integer>(listeningPorts);
								}
								for(int port : ports) {
									try {
										sendListeningRequest(port);
									} catch(Exception | Error ex) {
										Log.error(LOG_ID, ex);
									}
								}
								// Wakes callers blocked in ensureConnectionToVpnPiercer now that
								// the link is up.
								synchronized (connectionLock) {
									connectionLock.notifyAll();
								}
							}
						}
						catch (ConnectException ex) {
							Log.warn(LOG_ID, "%s: Error while establishing the connection: %s", host, ex);
							protocol.dispose();
							attempt_count = attempt_count + 1;
							// The back-off grows by one minute per failure and caps at 60 minutes:
							// a third consecutive failure sleeps 3 minutes, and the 61st and later
							// each sleep an hour.
							Utilities.sleep(Math.min(attempt_count, 60) * 60 * 1000);
							continue;
						}
						catch (Exception | Error ex) {
							Log.warn(LOG_ID, host + ": Error while establishing the connection:", ex);
							protocol.dispose();
							attempt_count = attempt_count + 1;
							Utilities.sleep(Math.min(attempt_count, 60) * 60 * 1000);
							continue;
						}
						finally {
							// The finally block also runs on continue, so after a failure the
							// attempt time is cleared and waiters wake and see isConnected() as
							// false.
							attemptingConnectionTime = -1;
							synchronized (connectionLock) {
								connectionLock.notifyAll();
							}
						}
					}
					if (debug) Log.info(LOG_ID, "%s:%d about to read a packet from %s.", host, port, protocol);
					// Blocks until the next packet arrives; one packet is handled per pass of the
					// loop.
					VpnPacket p = protocol.readPacket();
					if (debug) Log.info(LOG_ID, host + ": received a packet " + p);
					if (p instanceof VpnConnectionInitiationPacket) {
						String address = ((VpnConnectionInitiationPacket) p).address;
						AugmentedRunnable<VpnPacket> r = null;
						// The action is removed under the lock, then run outside it, so a reply
						// triggers it once.
						synchronized (actions) {
							r = actions.get(address);
							if (r != null) {
								actions.remove(address);
							}
						}
						if (r != null) {
							r.run(p);
						}
						else {
							Log.warn(LOG_ID, host + ": No runnable for " + address + "!!!!!!!!!!");
						}
					}
					// An error packet both completes any pending getConnection wait and tears down
					// an existing stream for that address.
					if (p instanceof VpnErrorPacket) {
						String address = ((VpnErrorPacket) p).address;
						AugmentedRunnable<VpnPacket> r = null;
						synchronized (actions) {
							r = actions.get(address);
							if (r != null) {
								actions.remove(address);
							}
						}
						if (r != null) {
							r.run(p);
						}
						VpnConnection c = null;
						synchronized (connections) {
							c = connections.remove(address);
						}
						if (c != null) {
							c.closed();
						}
					}
					// Close from the far side: closed() marks the stream closed, wakes blocked
					// readers and removes it from connections.
					if (p instanceof VpnConnectionClosePacket) {
						String address = ((VpnConnectionClosePacket) p).address;
						VpnConnection conn = null;
						synchronized (connections) {
							conn = connections.get(address);
						}
						if (conn != null) {
							conn.closed();
						}
					}
					if (p instanceof VpnDataPacket) {
						String address = ((VpnDataPacket) p).address;
						if (debug) Log.info(LOG_ID, "Received a data packet with %d bytes of data from %s.", ((VpnDataPacket) p).data.length, address);
						if (address.startsWith("udp:")) {
							if (debug) Log.info(LOG_ID, "Received a data packet for a datagram with %d bytes of data.", ((VpnDataPacket) p).data.length);
							try {
								address = address.substring(4);
								String[] parts = address.split(":");
								// A listener registered for exactly this host:port takes
								// precedence over the transport's connection manager.
								VpnConnectionManager listener = datagramListeners.get(address);
								if (listener != null) {
									if (debug) Log.info(LOG_ID, "%s: delivering packet. ++++++++++++++++", address);
									listener.incomingDatagram(parts[0], Integer.parseInt(parts[1]), ((VpnDataPacket) p).data);
									if (debug) Log.info(LOG_ID, "%s: packet delivery done. ----------------", address);
								}
								else {
									connectionManager.incomingDatagram(parts[0], Integer.parseInt(parts[1]), ((VpnDataPacket) p).data);
								}
							} catch(Exception | Error ex) {
								Log.warn(LOG_ID, "Problem parsing incoming UDP packet", ex);
							}
						}
						else {
							VpnConnection conn = null;
							synchronized (connections) {
								conn = connections.get(address);
							}
							if (conn == null) {
								// Caught by the outer catch (Exception), which only logs it, so
								// data for an unknown address is dropped and the link stays up.
								throw new Exception(host + ": No connection for address " + address);
							}
							// injectData grows the stream's buffer as needed and throws when the
							// data would not fit even at the maximum size.
							conn.input.injectData(((VpnDataPacket) p).data);
						}
					}

				}
				catch (IOException ex) {
					if (ex instanceof EOFException) {
						Log.error(LOG_ID, host + ": Other side closed down the connection.");
					}
					else {
						Log.error(LOG_ID, "Encountered an I/O error to %s, shutting down the connection.", host);
						Log.error(LOG_ID, host + ": ", ex);

						try {
							// The protocol's recent-traffic buffer is logged and also written to a
							// file under /tmp whose name carries the date and time. Any failure
							// here is logged and does not stop the teardown below.
							CircularByteBuffer buf = protocol.getDebugbuffer();
							Log.error(LOG_ID, "Recent VPN piercer connection traffic:\n%s", buf.toString(256));
							
							byte[] data = buf.getIterableArray();
							long now = System.currentTimeMillis();
							
							File dir = new File("/tmp/vpn-recent-bytes/");
							if( ! dir.isDirectory() )
								dir.mkdir();
							
							FileUtils.writeFile(String.format("/tmp/vpn-recent-bytes/vpn-recent-bytes.%tF_%tT.data", now, now), data);
						}
						catch(Exception | Error ex2) {
							Log.error(LOG_ID, "Error while printing out the recent buffer ", ex2);
						}
					}

					if (protocol != null) {
						protocol.dispose();
					}
					protocol = null;
					// Iterates over a snapshot because c.closed() itself removes entries from
					// connections under the same lock.
					HashMap<String, VpnConnection> conns = null;
					synchronized (connections) {
						conns = new HashMap<String, VpnConnection>(connections);
					}
					for(String addr : conns.keySet()) {
						try {
							VpnConnection c = conns.get(addr);
							c.closed();
						} catch(Exception | Error ex2) {
							Log.error(LOG_ID, ex2);
						} finally {
							synchronized (connections) {
								connections.remove(addr);
							}
						}
					}
					// Pending getConnection callbacks are discarded. Their callers fall through
					// after the 30 s wait and throw SocketTimeoutException, because no connection
					// was registered.
					synchronized (actions) {
						actions.clear();
					}
					// Pauses one second before the next pass reconnects.
					Utilities.sleep(1000);
				}
				catch (Exception ex) {
					// Non-I/O failures, such as data for an unknown address, are only logged, and
					// reading continues on the same link.
					Log.error(LOG_ID, host + ": problem dispatching a packet: ", ex);
				}
			}
			
		} catch(Exception | Error ex) {
			Log.warn(LOG_ID, host + ": VPN Transport internal failure: ", ex);
		} finally {
			Log.warn(LOG_ID, host + ": VPN Transport thread has died!!!!!!!!!!!!!!!!!!!!!");
		}
	}
	
	/**
	 * Once keepAliveStarted is set, no new attempt is made, even if start() threw.
	 */
	private void startKeepAliveThreadIfNecessary() {
		synchronized (startLock) {
			try {
				if (!keepAliveStarted) {
					keepAliveStarted = true;
					keepAliveThread.start();
				}
			}
			catch(Error | Exception ex) {
				Log.error(LOG_ID, host + ": ", ex);
			}
		}
	}


	/**
	 * Called only by the keep-alive thread, and only after isConnected() returned true. Exceptions
	 * propagate to keepAliver, which logs them.
	 */
	protected void keepAlive() throws IOException, InterruptedException {
		protocol.send(keepAlivePacket);
	}


	/**
	 * If a connect attempt has run for more than 120 s without connecting, the protocol is
	 * disposed and replaced with one built from it. Clearing the timestamp keeps the same attempt
	 * from being reset twice. Called from the keep-alive thread and from
	 * ensureConnectionToVpnPiercer.
	 */
	protected void doubleCheckLastConnectionAttempt() {
		if (protocol != null && !protocol.isConnected() && 
			attemptingConnectionTime != -1 && 
			(System.nanoTime() - attemptingConnectionTime) > MAX_CONNECTION_TIME) {
			
			Log.info(LOG_ID, "The VPN piercer connection to %s appears to be taking too long. killing it.", host);
			protocol.dispose();
			protocol = new VpnPiercerProtocol(protocol);
			attemptingConnectionTime = -1;
		}
	}


	/**
	 * Waits up to five minutes for the link, registers a one-shot action under "host:port", sends
	 * an initiation packet and then waits up to 30 s. A success reply stores a new VpnConnection,
	 * which is returned. An error reply throws the mapped exception, and no reply throws
	 * SocketTimeoutException. Cryptographic setup exceptions are only logged.
	 */
	public Connection getConnection(String host, int port) throws Exception {
		if (debug) Log.info(LOG_ID, "getConnection(%s, %d)", host, port);
		try {
			ensureConnectionToVpnPiercer(true);
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException ex1) {
			Log.warn(LOG_ID, ex1);
		}
		final String address = host + ":" + port;
		VpnConnectionInitiationPacket p = new VpnConnectionInitiationPacket(address);
		WaitLock lock = new WaitLock();
		// A one-element array lets the callback, which runs on the transport thread, hand an
		// exception back to this caller.
		Exception[] error = {null};
		AugmentedRunnable<VpnPacket> r = new AugmentedRunnable<VpnPacket>() {
			public void run(VpnPacket p) {
				if (debug) Log.info(LOG_ID, "getConnection action(%s)", p);
				if (p instanceof VpnConnectionInitiationPacket) {
					if (debug) Log.info(LOG_ID, "%s:%d => Received VpnConnectionInitiationPacket: %s", host, port, p);
					synchronized (connections) {
						VpnConnection conn = new VpnConnection(address);
						connections.put(address, conn);
					}
					lock.finish(true);
				}
				else {
					if (p instanceof VpnErrorPacket) {
						if (debug) Log.info(LOG_ID, "%s:%d => received error packet %s", host, port, p);
						VpnErrorPacket e = (VpnErrorPacket) p;
						// Code 1 maps to UnknownHostException and code 2 to SocketException. Code
						// 3 is split by its description text, so "Connection timed out" gives
						// SocketTimeoutException. Any other code gives IOException.
						if (e.code == 1) {
							error[0] = new UnknownHostException(e.description);
						}
						else if (e.code == 2) {
							error[0] = new SocketException(e.description);
						}
						else if (e.code == 3) {
							if (e.description.contains("No route")) {
								error[0] = new NoRouteToHostException(e.description);
							}
							else if (e.description.contains("Connection timed out")) {
								error[0] = new SocketTimeoutException(e.description);	
							}
							else {
								error[0] = new ConnectException(e.description);
							}
						}
						else {
							error[0] = new IOException(e.description);
						}
					}
					else {
						error[0] = new Exception("Unknown error.");
					}
					lock.finish(false);
				}
			}
		};
		// Registered before sending, so a fast reply cannot arrive before its action exists.
		synchronized (actions) {
			actions.put(address, r);
		}
		if (debug) Log.info(LOG_ID, "getConnection(%s, %d): sending the packet to %s", host, port, protocol.getHostname());
		protocol.send(p);
		if (debug) Log.info(LOG_ID, "getConnection(%s, %d): sending over protocol %s", host, port, protocol);
		lock.waitUntilFinished(30 * 1000L);
		if (debug) Log.info(LOG_ID, "getConnection(%s, %d): finished waiting.", host, port);
		if (error[0] != null) {
			throw error[0];
		}
		
		// Looked up again because the callback stores the connection; its absence means no success
		// reply arrived within the wait.
		synchronized(connections) {
			VpnConnection conn = connections.get(address);
			if(conn == null)
				throw new SocketTimeoutException("VPN Tunnel did not return a result within 1.5 minutes.");
			return conn;
		}
	}


	/**
	 * The port is stored once, even when requested repeatedly, and re-requested after every
	 * reconnect. The request is also sent now if the link is up after the wait.
	 */
	public void listenForDatagrams(int port) throws IOException, InterruptedException {
		synchronized (listeningPorts) {
			if (!listeningPorts.contains(port)) {
				listeningPorts.add(port);
			}
		}
		try {
			ensureConnectionToVpnPiercer(true);
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException ex1) {
			Log.warn(LOG_ID, ex1);
		}
		if ( isConnected() ) {
			sendListeningRequest(port);
		}
	}
	
	/**
	 * A listening request is an initiation packet addressed "udp:<port>", for example "udp:5060".
	 * No reply action is registered for it.
	 */
	private void sendListeningRequest(int port) throws IOException, InterruptedException {
		final String address = "udp:" + port;
		VpnConnectionInitiationPacket p = new VpnConnectionInitiationPacket(address);
		protocol.send(p);
	}
	
	/**
	 * The key matches the "host:port" part that run() takes from an incoming "udp:host:port"
	 * address.
	 */
	public void registerForDatagrams(VpnConnectionManager m, String host, int port) {
		datagramListeners.put(host + ":" + port, m);
	}
	
	public void deregisterForDatagrams(VpnConnectionManager m, String host, int port) {
		// The two-argument remove deletes the entry only if it still maps to m, so a later
		// registration by another manager survives.
		datagramListeners.remove(host + ":" + port, m);
	}
	
	public void deregisterForDatagrams(VpnConnectionManager m, String key) {
		datagramListeners.remove(key, m);
	}

	/**
	 * A change of host alone does not reset anything; only a different port or different key
	 * contents do (Arrays.equals treats two nulls as equal). Setting protocol to null makes run()
	 * build a new one.
	 */
	public void confirmConnectionParameters(String host, int port, byte[] key) {
		if (this.port != port || !Arrays.equals(key, this.key)) {
			Log.info(LOG_ID, "VPN information to %s:%d changed, restarting connection.", host, port);
			this.port = port;
			this.host = host;
			this.key = key;
			if (protocol != null) {
				// Force the new connection parameters to take effect
				protocol.dispose();
			}
			protocol = null;
		}
	}


	/**
	 * Returns at once when host is null. Otherwise it starts this thread on first use. When
	 * waitForConnection is set and the link is down, it waits at most five minutes, but any notify
	 * from run(), including after a failed attempt, ends the wait early. An interrupt is logged,
	 * not rethrown, so callers must still check isConnected().
	 */
	private void ensureConnectionToVpnPiercer(boolean waitForConnection) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		if (host == null) {
			return;
		}
		synchronized(startLock) {
			if (!started) {
				start();
			}
		}
		doubleCheckLastConnectionAttempt();
		if (waitForConnection) {
			synchronized (connectionLock) {
				if (protocol == null || !protocol.isConnected()) {
					try {
						connectionLock.wait(5 * 60000);
					} catch (InterruptedException ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		}
	}


	public boolean isConnected() {
		if (protocol != null) {
			return protocol.isConnected();
		}
		return false;
	}


	/**
	 * Does not wait for the link. If it is down right now, an IOException is thrown, so a first
	 * call on an unstarted transport fails while the thread starts. An interrupt during the send
	 * is only logged.
	 */
	public void sendDatagram(String address, int port, byte[] data) throws IOException {
		try {
			ensureConnectionToVpnPiercer(false);
		}
		catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException ex1) {
			Log.warn(LOG_ID, ex1);
		}
		if (!isConnected()) {
			throw new IOException("VPN Transport is not connected to the vpn piercer.");
		}
		String addr = "udp:" + address + ":" + port;
		try {
			protocol.send(new VpnDataPacket(addr, data));
		} catch (InterruptedException ex) {
			Log.error(LOG_ID, ex);
		}
	}


	/**
	 * One stream multiplexed over the shared protocol. Writes become data packets tagged with
	 * address, and run() injects incoming data into input.
	 */
	private class VpnConnection extends Connection
	{

		private final VpnOutput output;

		private final VpnInput input;

		private final String address;

		volatile boolean closed = false;

		public VpnConnection(String address)
		{
			super(false);

			this.address = address;
			this.output = new VpnOutput();
			this.input = new VpnInput();
		}

		@Override
		public String getHostName()
		{
			return null;
		}

		@Override
		public OutputStream getOutputStream()
		{
			return this.output;
		}

		@Override
		public InputStream getInputStream()
		{
			return this.input;
		}

		@Override
		public int getChannel()
		{
			return 0;
		}

		/**
		 * Closes locally first, then tells the far side with a close packet; a failed send is only
		 * logged.
		 */
		@Override
		public void close()
		{
			closed();
			try {
				VpnConnectionClosePacket p = new VpnConnectionClosePacket(address);
				protocol.send(p);
			}
			catch (Exception ex) {
				Log.error(LOG_ID, "error disconnecting: ", ex);
			}
		}

		/**
		 * Reached from a local close, a far-side close, an error packet and link teardown.
		 * notifyAll on input wakes readers in waitUntilDataIsAvailable, which then see closed.
		 */
		public void closed() {
			this.closed = true;
			try {
				this.input.close();
				this.output.close();
				synchronized (input) {
					input.notifyAll();
				}
			}
			catch (Exception ex) {
				Log.error(LOG_ID, "error disconnecting: ", ex);
			}
			synchronized (connections) {
				connections.remove(address);
			}
		}

		@Override
		public boolean isClosed()
		{
			return closed;
		}

		@Override
		public boolean isOtherSideLocal()
		{
			return false;
		}

		/**
		 * Socket options have no meaning for a tunnelled stream, so these setters do nothing.
		 */
		@Override
		public void setChannel(int chan)
		{
		}

		@Override
		public void setSoTimeout(int timeout)
		{
		}

		@Override
		public void clearSoTimeout()
		{
		}

		@Override
		public void setTcpNoDelay(boolean on) throws SocketException
		{
		}

		/**
		 * Buffers incoming bytes. The buffer starts at 8 KiB, grows on demand up to 1 MiB, and may
		 * shrink while empty.
		 */
		private final class VpnInput
			extends InputStream
		{
			private static final int IO_BUFFER_MAX_SIZE = 1024 * 1024;
			private static final int IO_BUFFER_MIN_SIZE = 8192;

			/**
			 * Replaced rather than resized: growth builds a new buffer from the old one, and
			 * shrinking allocates a fresh one.
			 */
			CircularIOBuffer ioBuffer = new CircularIOBuffer(IO_BUFFER_MIN_SIZE);
			int grewBufferCount = 0;

			/**
			 * Runs on the transport thread. It retries put after each growth until the data fits.
			 * Once the buffer has reached 1 MiB and still lacks room, it throws and the data is
			 * not stored. notifyAll wakes blocked readers.
			 */
			public void injectData(byte[] data) throws CircularIOBuffer.InsufficientSpaceException
			{
				synchronized (this) {
					while (true) {
						try {
							ioBuffer.put(data, 0, data.length);
							break;
						} catch (CircularIOBuffer.InsufficientSpaceException ex) {
							if (ioBuffer.size() < IO_BUFFER_MAX_SIZE) {
								grewBufferCount++;
								ioBuffer = new CircularIOBuffer(ioBuffer);
							} else {
								throw new CircularIOBuffer.InsufficientSpaceException();
							}
						}
					}
					notifyAll();
				}
			}

			private void waitUntilDataIsAvailable()
			{
				synchronized (VpnInput.this) {
					// Loops until data arrives or the stream closes. It is woken by injectData or
					// closed(), or rechecks after 90 s.
					while (!closed && (ioBuffer.available() < 1)) {
						try {
							considerShrinkingIOBuffer();
							wait(90000l);
						} catch (Exception ex) {
							Log.error(LOG_ID, "Error waiting until data is available: ", ex);
						}
					}
				}
			}

			/**
			 * Only an empty buffer larger than the minimum is replaced, so no buffered bytes are
			 * lost. Under 30 growths it returns to 8 KiB. From 30 to 59 it halves, but not below 8
			 * KiB, for example 65536 to 32768. At 60 or more it caps at 32 KiB. grewBufferCount
			 * never resets, so streams that grew often keep larger buffers.
			 */
			private void considerShrinkingIOBuffer() {
				if(ioBuffer.size() > IO_BUFFER_MIN_SIZE && ioBuffer.available() == 0) {
					if(grewBufferCount < 30) {
						ioBuffer = new CircularIOBuffer(IO_BUFFER_MIN_SIZE);
					}
					else if(grewBufferCount < 60) {
						ioBuffer = new CircularIOBuffer(Math.max(IO_BUFFER_MIN_SIZE, ioBuffer.size() >> 1));
					}
					else if(ioBuffer.size() > 32768) {
						ioBuffer = new CircularIOBuffer(32768);
					}
				}
			}

			@Override
			public synchronized int read() throws IOException
			{
				waitUntilDataIsAvailable();
				// A single-byte read signals end of stream with -1, while the array reads below
				// throw EOFException.
				if ( closed && (ioBuffer.available() == 0) ) {
					return -1;
				}
				byte[] buf = new byte[1];
				ioBuffer.get(buf, 0, 1);
				return buf[0] & 0xff;
			}

			@Override
			public synchronized int read(byte[] b, int off, int len)
				throws IOException
			{
				waitUntilDataIsAvailable();
				if ( closed && (ioBuffer.available() <= 0) ) {
					throw new EOFException();
				}
				// Returns the count that get copied, which may be fewer than len.
				int ret = ioBuffer.get(b, off, len);
				return ret;
			}

			@Override
			public synchronized int read(byte[] b)
				throws IOException
			{
				waitUntilDataIsAvailable();
				if ( closed && (ioBuffer.available() <= 0) ) {
					throw new EOFException();
				}
				int ret = ioBuffer.get(b, 0, b.length);
				return ret;
			}
		}

		/**
		 * Each write sends one data packet at once, with no local buffering, which is why flush
		 * and close do nothing; the stream is ended through VpnConnection.close().
		 */
		private final class VpnOutput
			extends OutputStream
		{

			public VpnOutput()
			{
			}

			@Override
			public void write(byte[] data, int off, int len)
				throws IOException
			{
				if (closed) {
					throw new EOFException();
				}
				// The range is copied so the packet gets its own array, independent of the
				// caller's.
				byte[] buf = new byte[len];
				System.arraycopy(data, off, buf, 0, len);
				try {
					protocol.send(new VpnDataPacket(address, buf));
				} catch (InterruptedException ex) {
					Log.error(LOG_ID, ex);
				}
			}

			@Override
			public void write(byte[] data)
				throws IOException
			{
				if (closed) {
					throw new EOFException();
				}
				byte[] buf = new byte[data.length];
				System.arraycopy(data, 0, buf, 0, data.length);
				try {
					protocol.send(new VpnDataPacket(address, buf));
				} catch (InterruptedException ex) {
					Log.error(LOG_ID, ex);
				}
			}

			@Override
			public void write(int b)
				throws IOException
			{
				if (closed) {
					throw new EOFException();
				}
				// A single byte goes out as a one-byte data packet.
				write(new byte[] {
					(byte) b
				});
			}

			@Override
			public void close()
				throws IOException
			{
			}

			@Override
			public void flush()
				throws IOException
			{
			}
		}

	}

}
