package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.Utilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

/**
 * Base class for the connection managers the sign software talks through.
 * 
 * A connection manager also delivers incoming datagrams to the receivers
 * registered for a host and port, or for a port alone.
 */
public abstract class ConnectionManager extends Thread implements Reconnector, Closeable {

	/**
	 * These are the values of connectionType; start() decides whether to run a thread by checking
	 * them.
	 */
	public static final int CONN_TYPE_INET = 0;
	public static final int CONN_TYPE_TCPMUX = 1;
	public static final int CONN_TYPE_MODEM = 2;
	public static final int CONN_TYPE_SECURE = 3;
	public static final int CONN_TYPE_SECURE_MODEM = 4;
	public static final int CONN_TYPE_SOLARNET = 5;
	public static final int CONN_TYPE_NTCIP = 6;
	private static final String LOG_ID = "ConnectionManager"; 
	
	public final String connectionAddress;
	public final int connectionType;
	
	
	/**
	 * @param port
	 *            The port to connect to.
	 * 
	 * @return The network connection object that is requested.
	 */
	public abstract Connection getConnection(int port) throws Exception;

	public Connection getConnection(String host, int port, boolean bindToEthernetAddress) throws Exception {
		throw new UnsupportedOperationException("Connections to other hosts are not supported on this connection manager.");
	}

	@Override
	public abstract void reconnectDesired(Object reason);

	public abstract void closeConnection(Connection connection);
	public abstract void addDisconnectListener(Object disconnectListener);
	
	@Override
	public final void close(){
		// Disconnects from the server first, then closes the listening ports that disconnect
		// leaves open.
		disconnect();
		closeListeningPorts();
	}
	
	/**
	 * Disconnect from the currently-connected server. The listening ports
	 * stay open.
	 */
	public abstract void disconnect();
	
	/**
	 * Connect to the server.
	 * 
	 * @throws IOException
	 *             If there was a problem.
	 */
	public abstract boolean connect(NetworkConnectClient callbackFromServer) throws IOException;
	public abstract void setCommSecret(byte [] secretCode);
	
	public volatile boolean connected = false; 
	
	protected final HashMap<String, DatagramReceiver> datagramReceivers = new HashMap<>();
	
	
	public volatile boolean debug = false;
	
	
	public ConnectionManager(String connectionAddress, int connType){
		this.connectionAddress = connectionAddress;
		connectionType = connType;
	}
	
	// INET, SECURE and SOLARNET managers don't run their own thread
	@Override
	public void start(){
		// All other connection types run this object as a thread.
		if(connectionType != CONN_TYPE_INET && connectionType != CONN_TYPE_SECURE && connectionType != CONN_TYPE_SOLARNET){
			super.start();
		}
	}
	
	public abstract void closeListeningPorts();
	
	public abstract void sendDatagram(String address, int port, byte [] datagram, boolean bindToFalseHostIfPossible) throws IOException;

	public void registerForIncomingDatagrams(DatagramReceiver receiver, String address, int port) throws IOException {
		// A null address gives the key ":port", which serves as the fallback for every host on
		// that port. Registering an existing key replaces the earlier receiver.
		String key = address == null ? ":" + port : address + ":" + port;
		Log.info(LOG_ID, "Registering listener with key %s", key);

		synchronized (datagramReceivers) {
			datagramReceivers.put(key, receiver);
		}
	}

	/**
	 * Receivers answer a datagram through this manager.
	 */
	private final DatagramSender replySender = (address, port, data) -> sendDatagram(address, port, data, false);

	protected void deliverPacket(String host, int port, byte[] packet) {
		String key = host + ":" + port;
		if (debug) {
			Log.info(LOG_ID, "Delivering packet for " + key + " (" + packet.length + " bytes)");
		}
		DatagramReceiver r;
		// The lock covers only the map lookup. The receiver is called outside it, so a slow
		// receiver does not block registration or other deliveries.
		synchronized (datagramReceivers) {
			r = datagramReceivers.get(key);
		}
		if (r != null) {
			r.packet(host, port, packet, replySender);
		} else {
			if (debug) {
				Log.info(LOG_ID, "Couldn't find a listener for %s, looking for a generic handler for port %d", key, port);
			}
			// No receiver exists for this exact host and port, so the port-only key is tried next.
			key = ":" + port;
			synchronized (datagramReceivers) {
				r = datagramReceivers.get(key);
			}
			if (r != null) {
				if (debug) {
					Log.info(LOG_ID, "Found a generic listener for port %s", port);
				}
				r.packet(host, port, packet, replySender);
			} else {
				// The lock is held while the key set is read for logging, because HashMap is not
				// safe to iterate during a concurrent put.
				synchronized (datagramReceivers) {
					if (debug) {
						Log.info(LOG_ID, "Couldn't find a generic listener. Keys are: %s", Utilities.join(", ", datagramReceivers.keySet()));
					}
				}
			}
		}
	}

	/**
	 * Disconnects only when the connected flag is set. Any exception or Error is logged rather
	 * than passed on.
	 */
	public void dispose() {
		try {
			if (connected) {
				disconnect();
			}
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
}
