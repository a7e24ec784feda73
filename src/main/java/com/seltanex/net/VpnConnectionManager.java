/*
 * Routes connections and datagrams for an organization through VPN gateway transports built from
 * its primary and secondary gateway settings. getConnection and sendDatagram try transports in
 * turn, starting from a rotating index they share, so successive calls spread across transports
 * and a failing one is skipped. start adds the manager to a static set and dispose removes it. A
 * thread started when the class loads submits ensureListening for each manager in that set every
 * 60 seconds, which renews listening on each port recorded by registerForIncomingDatagrams.
 * Datagrams that come in through incomingDatagram go to the base class's deliverPacket.
 */
package com.seltanex.net;

import com.seltanex.info.Log;
import com.seltanex.protocols.vpn.VpnTransport;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VpnConnectionManager extends ConnectionManager
{
	private static final String LOG_ID = "VPN_CONN_MGR";
	/**
	 * Holds 8 threads shared by all managers and runs the ensureListening tasks that the sweep
	 * thread submits, so the sweep does not wait on transports.
	 */
	private static final ExecutorService confirmListeningThreadPool = Executors.newFixedThreadPool(8, new ThreadpoolThreadFactory("VpnConManPool"));
	final private Organization organization;
	/**
	 * Index of the next transport to try, shared by getConnection and sendDatagram. The value -1
	 * means no start has been picked yet; otherwise it only wraps to 0 once it reaches the list
	 * size.
	 */
	int transportIndex = -1;
	
	/**
	 * Connections returned by getConnection are kept here so disconnect can close them; guarded by
	 * synchronizing on the set.
	 */
	private final HashSet<Connection> connections = new HashSet<Connection>();
	
	public VpnConnectionManager(Organization organization, String hostname, int port)
	{
		// Only the first "vpn:" is removed, so "vpn:host1" becomes "host1" before it reaches the
		// base class.
		super(hostname.replaceFirst("vpn:", ""), port);
		
		if (organization == null)
			throw new IllegalArgumentException("the organization may not be null");
		
		this.organization = organization;
	}
	
	@Override
	public void start()
	{
		// Opens nothing; it only enrolls this manager in the periodic listening sweep.
		synchronized (connectionManagers)
		{
			connectionManagers.add(this);
		}
	}
	
	@Override
	public void dispose()
	{
		synchronized (connectionManagers)
		{
			connectionManagers.remove(this);
		}
		
		// Handed-out connections are closed before transports are told to stop delivering
		// datagrams.
		if (connected)
			disconnect();
		
		try
		{
			if (!datagramReceivers.isEmpty())
			{
				ArrayList<VpnTransport> transports = getTransports();
				if (transports == null)
				{
					Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.name);
					throw new IOException("VPN gateway is misconfigured.");
				}
				
				// Every registered address is deregistered on every transport; a failure on one
				// pair is logged and the remaining pairs still run.
				for (String ipAddress : datagramReceivers.keySet())
				{
					for (VpnTransport transport : transports)
					{
						try
						{
							transport.deregisterForDatagrams(this, ipAddress);
						}
						catch (Exception ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	@Override
	public void closeConnection(Connection connection)
	{
		connection.close();
	}
	
	@Override
	public Connection getConnection(int port) throws Exception
	{
		return getConnection(connectionAddress, port, false);
	}
	
	/**
	 * Set on the first failure so the misconfiguration error is logged once, not on every call;
	 * getConnection and sendDatagram share it.
	 */
	private volatile boolean loggedMisconfiguredGateway = false;
	
	@Override
	public Connection getConnection(String host, int port, boolean setBindAddress) throws Exception
	{
		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			if (!loggedMisconfiguredGateway)
			{
				loggedMisconfiguredGateway = true;
				Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.name);
			}
			throw new IOException("VPN gateway is misconfigured.");
		}
		if (transportIndex == -1)
		{
			// Picks a random starting transport: with 2 transports, Math.random() * 2 truncates to
			// 0 or 1.
			transportIndex = (int) (Math.random() * transports.size());
		}
		
		// Thrown only if no attempt records a failure, as when the list is empty; otherwise each
		// failed attempt replaces it, so the caller sees the last transport's exception.
		Exception final_exception = new Exception(transports.size() + " VPN Piercer transports failed to either connect or return an exception?!?!?!");
		
		for (int i = 0; i < transports.size(); i++)
		{
			try
			{
				// The finally below can leave the index equal to the size, so it is wrapped before
				// use.
				if (transportIndex >= transports.size())
				{
					transportIndex = 0;
				}
				
				Connection c = transports.get(transportIndex).getConnection(host, port);
				if (c == null)
				{
					throw new Exception(transports.get(transportIndex).getName() + " returned null for getConnection(" + host + ", " + port + ")");
				}
				
				synchronized (connections)
				{
					connections.add(c);
				}
				
				return c;
			}
			catch (Exception ex)
			{
				final_exception = ex;
			}
			finally
			{
				// Also runs on success, so the next call begins at the following transport: with 3
				// transports, a success at index 2 leaves 3, which the next call wraps to 0.
				transportIndex++;
			}
		}
		
		throw final_exception;
	}
	
	private volatile boolean loggedNullTransport = false;
	private volatile boolean loggedSecondaryAsPrimary = false;
	private volatile boolean loggedNoVpns = false;
	
	private ArrayList<VpnTransport> getTransports()
	{
		// The fallback applies only when the primary is missing and the secondary is set. A
		// missing secondary alone is logged, then falls through to the normal call with a null
		// secondary host.
		if (organization.vpnGatewayHost == null || organization.vpnGatewayHost2 == null)
		{
			if (!loggedNullTransport)
			{
				loggedNullTransport = true;
				Log.error(LOG_ID, "Organization %s is misconfigured! vpnGatewayHost == %s, vpnGatewayHost2 == %s", organization.name, organization.vpnGatewayHost, organization.vpnGatewayHost2);
			}
			
			if (organization.vpnGatewayHost == null && organization.vpnGatewayHost2 != null)
			{
				if (!loggedSecondaryAsPrimary)
				{
					loggedSecondaryAsPrimary = true;
					Log.info(LOG_ID, "using secondary host as unspecified primary host for %s", organization.name);
				}
				// The secondary host fills the primary slot with the primary port, and fills the
				// secondary slot with its own port.
				return VpnTransport.getTransport(this, organization.vpnGatewayHost2, organization.vpnGatewayPort, organization.vpnGatewayHost2, organization.vpnGatewayPort2, organization.vpnGatewayKey);
			}
			else if (organization.vpnGatewayHost == null && organization.vpnGatewayHost2 == null)
			{
				if (!loggedNoVpns)
				{
					loggedNoVpns = true;
					Log.error(LOG_ID, "There are no vpn hosts for %s.", organization.name);
				}
				return null;
			}
		}
		
		return VpnTransport.getTransport(this, organization.vpnGatewayHost, organization.vpnGatewayPort, organization.vpnGatewayHost2, organization.vpnGatewayPort2, organization.vpnGatewayKey);
	}
	
	@Override
	public void reconnectDesired(Object lock) { }
	@Override
	public void addDisconnectListener(Object lock) { }
	
	@Override
	public void disconnect()
	{
		Connection[] conn;
		
		synchronized (connections)
		{
			// Takes a snapshot under the lock, so each close runs without holding the set's
			// monitor.
			conn = connections.toArray(new Connection[connections.size()]);
		}
		
		for (Connection c : conn)
		{
			if (c != null)
			{
				c.close();
			}
		}
		
		synchronized (connections)
		{
			connections.clear();
		}
	}
	
	@Override
	public boolean connect(NetworkConnectClient lock) throws IOException
	{
		// connect always returns true
		connected = true;
		return true;
	}
	
	@Override
	public void setCommSecret(byte[] secret)
	{
		// do nothing
	}
	
	@Override
	public void closeListeningPorts(){ }

	@Override
	public void sendDatagram(String host, int port, byte[] data, boolean setBindAddress) throws IOException
	{
		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			if (!loggedMisconfiguredGateway)
			{
				loggedMisconfiguredGateway = true;
				Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.name);
			}
			throw new IOException("VPN gateway is misconfigured.");
		}
		
		if (transportIndex == -1)
		{
			transportIndex = (int) (Math.random() * transports.size());
		}
		
		IOException final_exception = new IOException(transports.size() + " VPN Piercer transports failed to either connect or return an exception?!?!?!");
		
		for (int i = 0; i < transports.size(); i++)
		{
			try
			{
					if (transportIndex >= transports.size())
					{
						transportIndex = 0;
					}
					
					// Uses the same rotation and wrap as getConnection.
					VpnTransport t = transports.get(transportIndex);
					
					t.sendDatagram(host, port, data);
					return;
			}
			catch (IOException ex)
			{
				// Only an IOException becomes the exception to rethrow. Any other exception is
				// just logged, so if no IOException occurs the placeholder above is thrown.
				final_exception = ex;
			}
			catch (Exception ex)
			{ 
				Log.error(LOG_ID, ex);
			}
			finally
			{
				transportIndex++;
			}
		}
		
		throw final_exception;
	}
	
	
	/**
	 * Ports registered for incoming datagrams, without duplicates; ensureListening reads a copy of
	 * them.
	 */
	ArrayList<Integer> listeningPorts = new ArrayList<Integer>(); 
	
	static
	{
 		// Started once at class load, before any manager exists; the thread loops forever.
 		new Thread(VpnConnectionManager::ensureListeningThread).start();
	}
	
	@Override
	public void registerForIncomingDatagrams(DatagramReceiver receiver, String ipAddress, int port) throws IOException
	{
 		Log.info(LOG_ID, "registerForIncomingDatagrams(receiver, %s, %d)", ipAddress, port);
		super.registerForIncomingDatagrams(receiver, ipAddress, port);
		
		synchronized(listeningPorts)
		{
			if (listeningPorts.contains(port) == false)
			{
				listeningPorts.add(port);
			}
		}
		
		ArrayList<VpnTransport> transports = getTransports();
		if (transports == null)
		{
			Log.error(LOG_ID, "%s: VPN gateway is misconfigured.", organization.name);
			throw new IOException("VPN gateway is misconfigured.");
		}
		
		for (VpnTransport transport : transports)
		{
			try
			{
				// With a null address the transport is only asked to listen on the port, with no
				// per-address registration.
				if (ipAddress != null)
				{
					transport.registerForDatagrams(this, ipAddress, port);
				}
				transport.listenForDatagrams(port);
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	

	/**
	 * Holds the started managers; start, dispose and the sweep all synchronize on this set.
	 */
	static final HashSet<VpnConnectionManager> connectionManagers = new HashSet<VpnConnectionManager>();
	
	public void incomingDatagram(String host, int port, byte[] data)
	{
		deliverPacket(host, port, data);
	}
	
	private static void ensureListeningThread()
	{
		while (true)
		{
			try
			{
				synchronized(connectionManagers)
				{
					for (VpnConnectionManager m : connectionManagers)
					{
						// Only queues the work, so the set's lock is held briefly.
						confirmListeningThreadPool.submit(m::ensureListening);
					}
				}
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			
			try
			{
				// Waits 60000 ms, one minute, between sweeps; a failed sleep is logged and the
				// loop continues.
				Utilities.sleep(60000);
			}
			catch (Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	private void ensureListening()
	{
		try
		{
			ArrayList<VpnTransport> transports = getTransports();
			if (transports == null)
				return;
			for (VpnTransport transport : transports)
			{
				try
				{
			
					ArrayList<Integer> ports;
					synchronized(listeningPorts)
					{
						// Copied so listenForDatagrams runs without holding the lock that
						// registerForIncomingDatagrams needs.
						ports = new ArrayList<Integer>(listeningPorts);
					}
					
					for (int port : ports)
						transport.listenForDatagrams(port);
				}
				catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
}
