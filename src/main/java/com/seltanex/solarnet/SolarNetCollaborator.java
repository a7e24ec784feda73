package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.CommunicatorPreferences;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.MockCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.net.VpnPiercerOrganization;
import com.seltanex.net.ntcip.NtcipCommunicator;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.MsgAcceptNomination;
import com.seltanex.protocols.carrier.MsgArrowBoardChanged;
import com.seltanex.protocols.carrier.MsgChangedNotifications;
import com.seltanex.protocols.carrier.MsgElectLeader;
import com.seltanex.protocols.carrier.MsgFontChanged;
import com.seltanex.protocols.carrier.MsgGoAheadAndLeave;
import com.seltanex.protocols.carrier.MsgImLeavingTheServerPool;
import com.seltanex.protocols.carrier.MsgImTheLeader;
import com.seltanex.protocols.carrier.MsgLibraryChanged;
import com.seltanex.protocols.carrier.MsgMessageChanged;
import com.seltanex.protocols.carrier.MsgNewOrganization;
import com.seltanex.protocols.carrier.MsgOrganizationAssignments;
import com.seltanex.protocols.carrier.MsgRequestRebalancing;
import com.seltanex.protocols.carrier.MsgServerIsDown;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.solarnet.SolarNetStatusMessageCenter.StatusMessage;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.carrier.MsgUnitStatus;
import com.seltanex.protocols.carrier.MsgUserAccountChanged;
import com.seltanex.util.Checkpoint;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/**
 * Manages the collaboration among the current pool of SolarNet servers.
 */

@SuppressWarnings("unused")
public final class SolarNetCollaborator implements Runnable {
	private static final String LOG_ID = "Collaborator";

	/**
	 * Peers have this many milliseconds to respond to election messages. Votes older than this are
	 * not counted, and a local election flag older than this no longer counts as being in an
	 * election.
	 */
	private static final long ELECTION_WINDOW = 20000L; // Remote servers must respond to election messages within this window, else assume they're down.
	/**
	 * Compared against nanoTime, so it is multiplied by 1_000_000 at the point of use. Peer
	 * requests for an election arriving within 30 s of our last one are ignored, unless the peer
	 * is shutting down.
	 */
	private static final long MIN_TIME_BETWEEN_ELECTIONS = 30L * 1000L; // milliseconds between elections

	/**
	 * Lookup table that turns a 4-bit value (0..15) into one lowercase hex character.
	 */
	static private final char[] HEX = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

	/**
	 * If this file exists, the majority check always passes, so a single server can run the pool
	 * by itself.
	 */
	private static final File RUN_SOLO_FILE = new File("/etc/run_solo");

	/**
	 * 10 seconds, in nanoseconds. After waking up, a non-leader waits this long before it may call
	 * an election because the leader is missing.
	 */
	private static final long ELECTION_GRACE_PERIOD = 10_000_000_000L;

	/**
	 * 30 seconds, in milliseconds. Our server state is rewritten every third of this, so a
	 * candidate whose timestamp is older than 30 s counts as stale.
	 */
	private static final long SERVER_STATE_WINDOW = 30 * 1000l;
	/**
	 * Every pool member, including ourselves. Guarded by its own monitor. Readers normally iterate
	 * over the snapshot from getServers().
	 */
	private final ArrayList<ServerPoolServer> servers = new ArrayList<ServerPoolServer>();

	// every so often, assignments, even  if we think they're done properly, get redone
	private static final long REBALANCE_PERIOD = 5 * 60 * 1000000000L;

	public String myHostname;
	private String myPassword;
	/**
	 * Volatile because several threads read it: the main loop, election threads, and peer message
	 * handlers. inElection() also checks the ELECTION_WINDOW age, so a flag that stays set cannot
	 * block elections forever.
	 */
	private volatile boolean inElection = false;
	private boolean noLeader = true;
	ServerPoolServer leader = null;

	/**
	 * Our own entry in servers. It is set in joinSolarNet, and many methods dereference it, so
	 * they must not run before that.
	 */
	ServerPoolServer us = null;
	boolean weAreTheLeader = false;
	private Checkpoint electionCheckpoint;
	@SuppressWarnings("unused")
	private final long lastElectionFinished = 0; // FIXME: used somewhere or delete?

	// at the first stage of shutting down, we indicate that we're leaving the server pool. Until the leader knows that, it doesn't
	// recognize that we can leave.
	public volatile boolean leavingServerPool = false;

	/**
	 * One WaitLock per unit ID. isServerConnectedToUnit waits on it, and unitStatus releases it
	 * when the reply arrives.
	 */
	private final HashMap<String,WaitLock> unitConnectedLocks = new HashMap<String, WaitLock>();
	/**
	 * Latest status reply for each unit ID. Guarded by its own monitor.
	 */
	private final HashMap<String,MsgUnitStatus> unitStatusMessages = new HashMap<String, MsgUnitStatus>();


	private final ArrayList<WebServerConnection> webservers = new ArrayList<WebServerConnection>();

	/**
	 * Starts one full window in the past, so the first pass of run() writes our state immediately.
	 */
	private long lastRefreshedOurServerState = System.nanoTime() - SERVER_STATE_WINDOW * 1_000_000L;

	/**
	 * Uses SolarNetServer.hostname when it is set. Otherwise it uses the local host name cut at
	 * the first dot, falling back to "unknown" if the lookup fails.
	 */
	public SolarNetCollaborator() {
		Log.trace(LOG_ID, "SolarNetCollaborator enter");

		if ( SolarNetServer.hostname != null )
		{
			myHostname = SolarNetServer.hostname;
		}
		else
		{
			InetAddress my_address = null;
			try
			{
				my_address = InetAddress.getLocalHost();
				String hn = my_address.getHostName();
				// "> 0" rather than ">= 0": a name that begins with a dot is kept whole, because
				// cutting there would give an empty string.
				if ( hn.indexOf('.') > 0 )
					hn = hn.substring(0, hn.indexOf('.'));
				myHostname = hn;
			}
			catch ( UnknownHostException ex )
			{
				logWithLeader(LOG_ID,ex);
				myHostname = "unknown";
			}
		}


		Log.trace(LOG_ID, "SolarNetCollaborator exit");
	}


	/**
	 * Adding the same server twice has no effect. The contains check uses equals.
	 */
	public void addServer(ServerPoolServer server) {
		synchronized ( servers )
		{
			if ( servers.contains(server) == false )
			{
				debugWithLeader(LOG_ID,"addServer %s", server);
				servers.add(server);
			}
		}
	}


	public void removeServer(ServerPoolServer server) {
		synchronized ( servers )
		{
			debugWithLeader(LOG_ID,"removeServer %s", server);
			servers.remove(server);
		}
	}


	/**
	 * Returns a copy, so callers can iterate while other threads add or remove servers.
	 */
	public List<ServerPoolServer> getServers() {
		ArrayList<ServerPoolServer> list;
		synchronized ( servers )
		{
			list = new ArrayList<ServerPoolServer>(servers);
		}
		return list;
	}



	/**
	 * Main maintenance loop, one pass about every second: reconnect to peers, refresh our database
	 * record, check for a majority, then either act as leader (reassign work from down servers,
	 * rebalance periodically) or make sure there is a reachable leader and that we have our
	 * assignments. It catches Error as well as Exception, so the loop only stops when the process
	 * does.
	 */
	@Override
	public void run() {
		new Thread(this::refreshOtherServerStates, "Collaborator-refresh").start();

		while ( true )
		{

			try
			{

				// this thread handles the general maintenance of the solarnet pool

				// - does it have a connection to the other members of the server pool?
				// - if not, reestablish those connections
				// - rebalance stuff
				// etc.

				ensureConnectionsToServers();

				Utilities.sleep(1000);

				Log.trace(LOG_ID, "run wake");

				// (30000 / 3) ms = 10 s. Candidates must have been refreshed within 30 s, so this
				// leaves room for two missed refreshes.
				if ( System.nanoTime() - lastRefreshedOurServerState > ( SERVER_STATE_WINDOW / 3 ) * 1_000_000L )
				{
					refreshServerStateInDatabase();
				}

				// A minority partition does nothing further. checkIfWereInTheMajority has already
				// switched the server to dormant.
				if ( checkIfWereInTheMajority() == false )
				{
					continue;
				}


				doubleCheckWhoTheLeaderIs();

				if ( weAreTheLeader )

				{
					// check if any of the servers that we're expecting assignments from are down, and reassign if needed
					for ( ServerPoolServer server:getServers() )
					{
						// Only down servers that still hold assignments are handled.
						// clearAssignments below ensures each outage is handled once.
						if ( server != us && server.reachable() == false && server.getAssignmentCount() > 0)
						{
							logWithLeader(LOG_ID,"%s is down, re-assigning its units.", server.hostname);
							Log.debug(LOG_ID,"Broadcasting MsgServerIsDown");
							MsgServerIsDown msg = new MsgServerIsDown();
							msg.hostname = server.hostname;
							// Peers are told first, so they drop the down server's organizations
							// before the new assignments arrive.
							broadcast(msg);

							Log.debug(LOG_ID,"disconnecting");
							// also reset the connections to the down server
							server.disconnect();

							Log.debug(LOG_ID,"migrate away its assignments");
							// migrate away the assignments
							synchronized ( assigningLock )
							{
								assignOrganizations(server.getCurrentAssignments());
							}

							Log.debug(LOG_ID,"record that it no longer has assignments");
							// record that it no longer has assignments:
							server.clearAssignments();

							logWithLeader(LOG_ID,"finished with server-reassigned for the units that belonged to down server %s", server.hostname);
						}
					}
					// rebalanceRequested pulls lastRebalancedTime back, which makes this fire
					// sooner.
					if ( System.nanoTime() - lastRebalancedTime > REBALANCE_PERIOD )
					{
						logWithLeader(LOG_ID,"Kicking off periodic rebalancing.");
						balanceAssignedOrganizations();
					}
				}
				else  // we ain't the leader
				{
					// check for leader
					boolean elected_leader = false;

					// An election starts only when the leader is missing or unreachable, the
					// wake-up grace period has passed, and no election is running.
					if ( ( leader == null || leader.reachable() == false ) && ( System.nanoTime() - SolarNetServer.wakeUpTime > ELECTION_GRACE_PERIOD ) && inElection() == false )
					{
						logWithLeader(LOG_ID,"We can't reach the leader (%s), holding an election.", leader == null? "[null]" : leader.hostname);
						requestElection(false);
						Utilities.sleep(1000);
						// Blocks the main loop until the election finishes or its flag expires.
						// The flag lasts at most ELECTION_WINDOW after it was set.
						while ( inElection() == true )
						{
							Utilities.sleep(500);
						}
						Log.debug(LOG_ID, "Out of election");

						elected_leader = true;
					}
					else
					{
						long now2 = System.nanoTime();

						// Non-leaders also start a new election every REBALANCE_PERIOD. The
						// MIN_TIME_BETWEEN_ELECTIONS rule on peers throttles this.
						if ( now2 - lastElectionTime > REBALANCE_PERIOD )
						{
							logWithLeader(LOG_ID,"It's been a while since our last election, holding another one.");
							requestElection(false);
						}
					}

					Log.trace(LOG_ID,"Next, ensure that we have our assignments");
					// servers should not do anything
					// until they have assignments.
					if ( SolarNetServer.activeServer && this.leader != null && this.leader.reachable() && SolarNetServer.queriedAssignments == false )
					{
						queryAssignments(60 * 1000);

						if ( us.active )
						{
							Log.trace(LOG_ID,"If we just elected a leader, he'll dole out the assignments on his own, otherwise request a rebalancing");
							// haventRequestedRebalancing is cleared by requestRebalancing and set
							// again by goDormant, which limits each leader to one request from us.
							if ( elected_leader == false && this.leader.haventRequestedRebalancing )
							{
								requestRebalancing(false);
							}
						}
					}
				}
			}
			catch ( Exception | Error ex )
			{
				logWithLeader(LOG_ID,"Error in main SolarNet loop! ",ex);
				Utilities.sleep(5000);
			}
		}
	}


	/**
	 * haven't sorted out where I am when elections turn out buggy, let's double-check on who the database thinks the leader is, to make things less buggy.
	 */
	private void doubleCheckWhoTheLeaderIs() {
		Log.trace(LOG_ID,"doubleCheckWhoTheLeaderIs Enter");

		try {

			if ( inElection == false )
			{
				LeaderRecord real_leader = LeaderRecord.getRecord();
				if ( real_leader != null && leader != null && real_leader.hostname.equals(leader.hostname) == false )
				{
					logWithLeader(LOG_ID,"Apparently we don't know who the leader is. (Thought it was %s, turns out it's %s.) Fixing that.", leader.hostname, real_leader.hostname);
					for ( ServerPoolServer s:getServers() )
					{
						if ( s.hostname.equals(real_leader.hostname) )
						{
							setCurrentLeader(s);
							return;
						}
					}
				}
			}
		}
		catch (Exception|Error ex)
		{
			logWithLeader(LOG_ID,ex);
		}
		Log.trace(LOG_ID,"doubleCheckWhoTheLeaderIs Exit");
	}



	/**
	 * this is the first step when starting a solarnet server
	 */
	public void joinSolarNet() {
		Log.trace(LOG_ID,"joinSolarNet Enter");
		// On JVM shutdown, leaveServerPool hands our organizations to the leader before the
		// connections close.
		Runtime.getRuntime().addShutdownHook(
			new Thread() {
				@Override
				public void run() {
					leaveServerPool();
				}
			}
		);

		ServerState my_state = null;

		for ( ServerState state:SolarNetServer.getMorphiaDS().find(ServerState.class) )
		{
			if ( myHostname.equals(state.name) )
			{
				my_state = state;
				continue;
			}
			// this is another server on the server pool. Let's add it:
			addServer(new ServerPoolServer(this, state, new RemoteServer()));
		}

		if ( my_state == null )
		{
			// ok, we haven't been on the server pool before. But let's make a record of us now
			my_state = new ServerState();
			my_state.name = myHostname;
		}

		my_state.address = myHostname;
		my_state.active = SolarNetServer.activeServer;
		my_state.timestamp = System.currentTimeMillis();
		// A new password is made on every start. Any peer still holding the old one fails the
		// password check in newConnection until it rereads our state.
		myPassword = generatePassword();
		my_state.password = myPassword;
		my_state.maxRAM = Runtime.getRuntime().maxMemory();
		my_state.cpuCores = Runtime.getRuntime().availableProcessors();

		SolarNetServer.getMorphiaDS().save(my_state);

		us = new ServerPoolServer(this, my_state, null);
		addServer(us);

		System.out.println("!!!! Put our state in");
		new Thread(this).start();
		Log.trace(LOG_ID,"joinSolarNet Exit");
	}

	/**
	 * this is an advanced step for a server started in "dormant" mode, which re-enters the server pool.
	 */
	public void rejoinSolarNet()
	{
		Log.trace(LOG_ID,"rejoinSolarNet Enter");
		if ( SolarNetServer.dormant )
		{
			try
			{
				for ( ServerPoolServer server:getServers() )
				{
					server.makeOutgoingConnection();
				}
				for ( ServerPoolServer server:getServers() )
				{
					server.waitUntilConnected();
				}

				// This check also wakes the server when it succeeds, which is why the dormant test
				// further down can pass.
				if ( checkIfWereInTheMajority() == false )
				{
					logWithLeader(LOG_ID, "aborting rejoin of SolarNet because we're not in the majority.");
					return;
				}

				Log.trace(LOG_ID,"Give it a moment for the leader to let us know who he is");
				Utilities.sleep(1000);


				Log.trace(LOG_ID,"finishing the server pool join isThereALeader:%b ",this.isThereALeader());
				boolean elected_leader = false;
				if ( isThereALeader() == false )
				{
					requestElection(false);
					Utilities.sleep(1000);
					while ( this.inElection == true )
					{
						Utilities.sleep(500);
					}

					elected_leader = true;
				}


				if ( SolarNetServer.activeServer )
				{
					if ( SolarNetServer.dormant == false )
					{
						queryAssignments(60000);


						if ( us.active && elected_leader == false )
						{
							requestRebalancing(false);
						}
					}
					else
					{
						logWithLeader(LOG_ID,"Not querying the assignments because we're dormant.");
					}
				}
			}
			catch ( Exception ex )
			{
				logWithLeader(LOG_ID,ex);
			}
		}
		else
		{
			logWithLeader(LOG_ID,"rejoinSolarNet called while not dormant.");
		}
		Log.trace(LOG_ID,"rejoinSolarNet Exit");
	}


	/**
	 * Does nothing if there is no leader. With missingAssignments true, the leader resends the
	 * current assignments. With false, the leader brings the next periodic rebalance forward.
	 */
	public void requestRebalancing(boolean missingAssignments) {
		Log.trace(LOG_ID,"requestRebalancing Enter");
		if ( leader != null )
		{
			logWithLeader(LOG_ID,"Requesting rebalancing.");
			MsgRequestRebalancing msg = new MsgRequestRebalancing();
			msg.missingAssignments = missingAssignments;
			leader.sendMessage(msg, false);
			leader.haventRequestedRebalancing = false;
		}
		Log.trace(LOG_ID,"requestRebalancing Exit");
	}


	/**
	 * Didn't want to do the base 64 dance
	 * @return a random 128-bit password as a hex string
	 */
	private String generatePassword()
	{
			SecureRandom random = new SecureRandom();
			byte[] bytes = new byte[16]; //128 bits in hex string
			random.nextBytes(bytes);
			StringBuilder s = new StringBuilder();
			for ( byte b:bytes )
			{
					s.append(HEX[b & 0xf]);
					s.append(HEX[(b >> 4) & 0xf]);
				}
			return s.toString();
	}

	/**
	 * Runs on its own thread. Once a minute it drops every pool member whose name no longer
	 * appears in server_state.
	 */
	private void refreshOtherServerStates() {
		while ( true )
		{
			try
			{
				Utilities.sleep(60000);
				Log.trace(LOG_ID, "refreshOtherServerStates Loop");

				HashSet<String> active_servers = new HashSet<String>();

				for ( ServerState state:SolarNetServer.getMorphiaDS().find(ServerState.class) )
				{
					active_servers.add(state.name);
				}

				for ( ServerPoolServer server:getServers() )
				{
					if ( active_servers.contains(server.hostname) == false )
					{
						removeServer(server);
					}
				}
			}
			catch ( Exception | Error ex )
			{
				Log.error(LOG_ID,ex);
			}
		}
	}


	/**
	 * Peer handshake. The peer sends its hostname and our password as two UTF strings, and it has
	 * 10 s to do so, otherwise SocketTimeoutException closes the connection. An existing
	 * ServerPoolServer is reused by hostname, otherwise a new one is made.
	 */
	public void newConnection(ConnectionManagerConnection c) {
		Log.trace(LOG_ID,"newConnection Enter");
				// a new solar net server is connecting in
				logWithLeader(LOG_ID,"Got new peer connection from %s", c.getRemoteAddress());

				try
				{
					c.setSoTimeout(10000);

					InputStream in = c.getInputStream();
					String hostname = FileUtils.readUTF(in);
					String password = FileUtils.readUTF(in);


					logWithLeader(LOG_ID,"Got a new peer connection from %s",hostname);

					if ( myPassword.equals(password) == false )
					{
						c.close();
						logWithLeader(LOG_ID,"    bad password.");
						return;
					}
					// The timeout only covers authentication. After that, reads on the connection
					// may block indefinitely.
					c.clearSoTimeout();

					ServerPoolServer new_server = null;

					for ( ServerPoolServer server:getServers() )
					{
						if ( hostname.equals(server.hostname) )
						{
							new_server = server;
							break;
						}
					}

					if ( new_server == null )
					{
						// we haven't heard of this hostname. I guess it's new?
						logWithLeader(LOG_ID,"Creating a new ServerPoolServer object for " + hostname);

						// with the db, we may not find the serverstate in new connection time.

						ServerState new_server_state = null;
						// Waits, retrying once a second with no limit, because the peer's
						// server_state record may not be visible yet when it first connects.
						while ( new_server_state == null )
						{
							new_server_state = SolarNetServer.getMorphiaDS().find(ServerState.class).field("name").equal(hostname).get();
							if ( new_server_state == null )
							{
								logWithLeader(LOG_ID,"newConnection: Didn't find the server state object, sleeping for a second and trying again.");
								Utilities.sleep(1000);
							}
						}



						new_server = new ServerPoolServer(this,new_server_state,new RemoteServer(hostname,c));
						addServer(new_server);
						System.out.println("@@@@@@@@@@ created a new ServerPoolServer object for " + hostname);
					}
					else
					{
						try
						{
						// Reset in finally, so the flag is cleared even if newConnection throws.
						new_server.processingIncomingConnection = true;

						logWithLeader(LOG_ID,"    We already have the ServerPoolServer object for " + hostname);
						new_server.newConnection(getServerState(new_server.serverState.id),c, false);
						}
						finally
						{
							new_server.processingIncomingConnection = false;
						}
					}

					// A new or reconnected peer learns right away who the leader is, instead of
					// waiting to call an election.
					if ( weAreTheLeader )
					{
						// tell the new server that we're the leader.
						MsgImTheLeader leader_msg = new MsgImTheLeader();
						new_server.sendMessage(leader_msg, false);
						logWithLeader(LOG_ID,"    let the new connection know that we're the leader.");
					}


					if ( SolarNetServer.dormant )
					{
						// this is a server from a group that waking up after a total outage!
						// eventually we'll need to sort this out.
						requestElection(false);
					}

				}
				catch ( SocketTimeoutException ex )
				{
					Log.warn(LOG_ID,"SolarNet Server connection failed to authenticate %s", c.getRemoteAddress());
					c.close();
				}
				catch ( Exception ex )
				{
					logWithLeader(LOG_ID,ex);
				}

		Log.trace(LOG_ID,"newConnection Exit");
	}





	/**
	 * Same handshake as newConnection (hostname, password, 10 s timeout), but the connection is
	 * kept as a WebServerConnection instead of a pool member.
	 */
	public void newWebserverConnection(ConnectionManagerConnection c) {
		Log.trace(LOG_ID,"newWebserverConnection Enter");
		// a new web server is connecting in
		logWithLeader(LOG_ID,"Got new webserver connection from %s", c.getRemoteAddress());

		try
		{
			c.setSoTimeout(10000);

			InputStream in = c.getInputStream();
			String hostname = FileUtils.readUTF(in);
			String password = FileUtils.readUTF(in);

			if ( myPassword.equals(password) == false )
			{
				c.close();
				return;
			}
			c.clearSoTimeout();

			logWithLeader(LOG_ID,"Got webserver connection from %s",hostname);

			WebServerConnection conn = new WebServerConnection();
			conn.newConnection(c);
			webservers.add(conn);
		}
		catch ( SocketTimeoutException ex )
		{
			Log.warn(LOG_ID,"Webserver connection failed to authenticate %s", c.getRemoteAddress());
			c.close();
		}
		catch ( Exception ex )
		{
			logWithLeader(LOG_ID,ex);
		}

		Log.trace(LOG_ID,"newWebserverConnection Exit");
	}



	/**
	 * Starts outgoing connections to every unreachable peer that is not already connecting, and
	 * only then waits for them. This way the connection attempts run in parallel rather than one
	 * after another.
	 */
	private void ensureConnectionsToServers() {
		Log.trace(LOG_ID,"ensureConnectionsToServers Enter");
		ArrayList<ServerPoolServer> toWaitFor = new ArrayList<ServerPoolServer>();

		for ( ServerPoolServer server:getServers() )
		{
			// we need to see if the connection is there.
			if ( server.reachable() == false && server.tryingToConnect() == false )
			{
				try {
					// Any half-open connection is torn down first, so the new attempt starts
					// clean.
					server.shutDownConnection();
					server.makeOutgoingConnection();
					toWaitFor.add(server);

				}
				catch (Exception | Error ex)
				{
					logWithLeader(LOG_ID,ex);
				}
			}

		}
		Log.trace(LOG_ID,"wait UnitConnected");

		for ( ServerPoolServer server:toWaitFor )
		{
			server.waitUntilConnected();
		}
		Log.trace(LOG_ID,"ensureConnectionsToServers Exit");
	}


	/**
	 * send a message to all of the servers in the server pool
	 * These will be asynchronous -- just leaving the
	 * messages in the queue to be sent.
	 * Might need to make that not the case in instances.
	 */
	private void broadcast(CarrierControlPacket msg) {
		for ( ServerPoolServer server:getServers() )
		{
			server.sendMessage(msg, false);
		}
	}

	/**
	 * True if we are the leader or know of one. It says nothing about whether that leader is
	 * reachable.
	 */
	boolean isThereALeader() {
		if ( weAreTheLeader == false && this.leader == null )
			return false;
		else
			return true;
	}

	/**
	 * Majority means reachable > active servers / 2. With 5 servers that is 3 or more; with 4
	 * servers it is also 3. Side effect: the server wakes up on success and goes dormant on failure. An empty
	 * pool needs reachable > 0, so it fails without the solo file.
	 */
	private boolean checkIfWereInTheMajority() {
		int reachable_count = 0;
		int active_count = 0;
		for ( ServerPoolServer server:getServers() )
		{
			// a server that left the pool (serverWantsToLeave) is not counted
			if ( server.active == false )
				continue;
			active_count++;
			if ( server.reachable() )
				reachable_count++;
		}

		if ( RUN_SOLO_FILE.exists() )
				reachable_count = Integer.MAX_VALUE;

		if ( reachable_count > (active_count / 2) )
		{
			if ( SolarNetServer.dormant )
			{
				SolarNetServer.wakeUp();
			}
			return true;
		}
		else
		{

			logWithLeader(LOG_ID,"checkIfWereInTheMajority: reachable_count == " + reachable_count + " out of " + active_count);
			if ( SolarNetServer.dormant == false )
			{
				SolarNetServer.goDormant();
			}
			return false;
		}
	}


	/**
	 * Drops every organization assignment locally and gives up leadership.
	 * haventRequestedRebalancing is set again on each server, so after wake-up we will ask for a
	 * rebalance once more.
	 */
	public void goDormant() {
		logWithLeader(LOG_ID,"Going Dormant.");
		for ( Organization org:SolarNetServer.organizations.values() )
		{
			org.assign(null, null);
		}
		for ( ServerPoolServer server:getServers() )
		{
			server.clearAssignments();
			server.haventRequestedRebalancing = true;
		}
		weAreTheLeader = false;
	}

	public void wakeUp() {
		logWithLeader(LOG_ID,"Waking up.");
	}



	private long electionID = 0;

	/**
	 * With a majority, it announces an election and then votes. Without one, it only votes when
	 * the solo file exists and at most one server is reachable.
	 */
	private void requestElection(boolean shuttingDown) {
		Log.trace(LOG_ID,"requestElection Enter");
		// check if we even have a connection to the majority of the other servers. If we can't then we can't elect anybody.

		if ( checkIfWereInTheMajority() )
		{
			initiateElection(shuttingDown);
			electLeader();
			return;
		}
		else if ( RUN_SOLO_FILE.exists() )
		{
			int reachable = 0;
			for ( ServerPoolServer server:getServers() )
			{
				if ( server.reachable() )
					reachable++;
			}
			if ( reachable <= 1 )
			{
				electLeader();
			}
		}
		Log.trace(LOG_ID,"requestElection Exit");
	}



	/**
	 * The check and the setting of inElection happen under electingLeaderLock, so a concurrent
	 * peer request cannot start a second election. The election ID is the wall-clock start time in
	 * milliseconds.
	 */
	private void initiateElection(boolean shuttingDown) {
		Log.trace(LOG_ID,"initiateElection Enter");
		boolean initiate = false;
		synchronized ( electingLeaderLock )
		{
			if ( inElection() == false )
			{
				initiate = true;
				inElection = true;

				electionID = System.currentTimeMillis();
				lastElectionTime  = System.nanoTime();
			}
		}
		if ( initiate )
		{
			// Our state is refreshed before announcing, so every peer's candidate calculation sees
			// a current timestamp for us.
			refreshServerStateInDatabase();
			Log.info(LOG_ID,"Sending the election message with the WANT_ELECTION stage.");
			MsgElectLeader msg = new MsgElectLeader();
			msg.stage = 0; // WANT_ELECTION
			msg.electionID = electionID;
			msg.timestamp = msg.electionID;
			msg.shuttingDown = shuttingDown;

			sendToEveryoneElse(msg,false,true);
		}
		Log.trace(LOG_ID,"initiateElection Exit");
	}



	/**
	 * Every server computes the same preferred candidate from the database, broadcasts a vote, and
	 * waits up to 10 s for votes. It takes over only if more than half of the pool, counting our
	 * own vote, named us. The finally block always clears inElection.
	 */
	private void electLeader() {
		Log.trace(LOG_ID,"electLeader Enter");
		try
		{
			debugWithLeader(LOG_ID,"electLeader()");

			// Now, wait a beat so we can make sure our candidate is quite available:
			Utilities.sleep(1000);

			ServerPoolServer preferredCandidate = calculateWhoShouldBeLeader(null);

			if ( preferredCandidate == null )
			{

				logWithLeader(LOG_ID,"We do not have a viable candidate for leader, aborting election.");
				return;
			}

			debugWithLeader(LOG_ID,"Our preferred candidate is %s", preferredCandidate.hostname);

			// send our vote to the others
			MsgElectLeader msg = new MsgElectLeader();
			msg.electionID = electionID;
			msg.leaderName = preferredCandidate.hostname;
			msg.timestamp = System.currentTimeMillis();
			msg.stage = 2; // VOTING
			msg.shuttingDown = leavingServerPool;
			sendToEveryoneElse(msg,false,true);

			long wait_start = System.nanoTime();
			synchronized(electingLeaderLock) {
				// Waits at most 10 s in 500 ms slices. electLeaderMessage calls notifyAll when a
				// vote arrives, which ends a slice early.
				while ( dontHaveConcensusInElection() && System.nanoTime() - wait_start < 10_000_000_000L )
				{
					try {
						// when a server votes, it notifies electingLeaderLock,
						// so this will wake up when either enough servers have voted,
						// or we time out waiting for the other servers
						electingLeaderLock.wait(500);
					}
					catch ( Exception ex )
					{
						logWithLeader(LOG_ID,ex);
					}
				}
			}


			debugWithLeader(LOG_ID,"Done waiting for other servers to vote.");

			int count = 0;

			long now = System.currentTimeMillis();

			for ( ServerPoolServer server:getServers() )
			{
				if ( server == us )
				{
					if ( preferredCandidate == us )
						count++;
					continue;
				}



				MsgElectLeader m;
				synchronized(electingLeaderLock) {
					m = lastElectLeaderMessage.get(server.hostname);
				}
				// make sure we don't count records from an old election
				if ( m != null && m.stage == 2 && Utilities.between(now - m.timestamp, 0, ELECTION_WINDOW) )
				{
					// we have a recent vote: does it match?
					if ( us.hostname.equals(m.leaderName) )
					{
						count++;
						debugWithLeader(LOG_ID,"    %s has voted for us as leader", server.hostname);
					}
					else
					{
						debugWithLeader(LOG_ID,"    %s's vote is %s", server.hostname, m);
					}
				}
				else
				{
					// if we haven't heard from them yet, what can we do?
					debugWithLeader(LOG_ID,"    %s hasn't voted! (%s)", server.hostname, m);
				}
			}

			// Example: with 5 servers we need at least 3 votes, and our own vote counts when we
			// are the candidate.
			if ( count > (getServers().size() / 2) )
			{
				debugWithLeader(LOG_ID,"The other servers agreed that we should be the leader.");

				// now accept the nomination:
				MsgAcceptNomination msg_accept = new MsgAcceptNomination();
				msg_accept.host = myHostname;
				sendToEveryoneElse(msg_accept,false,true);

				leader = us;
				takeOverAsLeader();
			}

		}
		catch ( Exception | Error ex )
		{
			logWithLeader(LOG_ID,"Error during election: ", ex);
		}
		finally
		{
			inElection = false;
			debugWithLeader(LOG_ID,"election finished.");
		}
		Log.trace(LOG_ID,"electLeader Exit");
	}


	/**
	 * True while fewer than (size - 1) / 2 peers have voted in this election within the window.
	 * Example: 5 servers means peers = 4, so 2 votes end the wait. With 1 or 2 servers the
	 * threshold is 0 and the wait ends at once.
	 */
	private boolean dontHaveConcensusInElection() {
		Log.trace(LOG_ID,"dontHaveConcensusInElection Enter");
		int count = 0;
		for ( ServerPoolServer server:getServers() )
		{
			if ( server == us )
				continue;

			synchronized(electingLeaderLock) {
				MsgElectLeader msg = lastElectLeaderMessage.get(server.hostname);
				if (msg != null
				    && msg.electionID == this.electionID
				    && Utilities.between(System.currentTimeMillis() - msg.timestamp, 0, ELECTION_WINDOW)
				    && msg.stage == 2
				) {
					count++;
				}
			}
		}
		Log.trace(LOG_ID,"dontHaveConcensusInElection Exit");
		if ( count < (getServers().size() - 1) / 2 )
			return true;
		else
			return false;
	}

	/**
	 * Latest VOTING message stored per peer hostname. Guarded by electingLeaderLock.
	 */
	private final HashMap<String,MsgElectLeader> lastElectLeaderMessage = new HashMap<String,MsgElectLeader>();
	private final Object electingLeaderLock = new Object();

	/**
	 * Starts 30 s in the past, so MIN_TIME_BETWEEN_ELECTIONS does not stop the first peer request
	 * after start-up.
	 */
	private long lastElectionTime = System.nanoTime() - SERVER_STATE_WINDOW * 1_000_000L;	// records our last election to avoid an election storm. An election is when everyone agrees on preferred leader.


	/**
	 * Writes our timestamp, capacity, reachability count and canBeLeader flag, which are the
	 * inputs of calculateWhoShouldBeLeader. lastRefreshedOurServerState moves forward even when
	 * the save fails, so a failing database is retried every 10 s, not every second.
	 */
	private void refreshServerStateInDatabase() {
		Log.trace(LOG_ID,"refreshServerStateInDatabase Enter");
		try
		{
			ServerState my_state = us.serverState;
			my_state.active = SolarNetServer.activeServer;
			my_state.timestamp = System.currentTimeMillis();
			my_state.password = myPassword;
			my_state.maxRAM = Runtime.getRuntime().maxMemory();
			my_state.cpuCores = Runtime.getRuntime().availableProcessors();
			// Once shutdown has started, this record makes us ineligible as leader.
			my_state.canBeLeader = ! leavingServerPool;

			int servers_we_can_reach = 0;
			for ( ServerPoolServer server:getServers() )
			{
				if ( server.reachable() )
					servers_we_can_reach++;
			}

			my_state.serversSeen = servers_we_can_reach;

			SolarNetServer.getMorphiaDS().save(my_state);
		}
		catch ( Exception | Error ex )
		{
			logWithLeader(LOG_ID,"exception encountered while refreshing our server state in the database: ",ex);
		}
		lastRefreshedOurServerState = System.nanoTime();
		Log.trace(LOG_ID,"refreshServerStateInDatabase Exit");
	}

	private boolean didEveryoneVoteForUs() {
		boolean agree = true;
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.didntVoteForUs() == true )
			{
				agree = false;
			}
		}
		return agree;
	}

	private void giveUpLeadership() {
		if ( weAreTheLeader == false )
			return;
		logWithLeader(LOG_ID,"Giving up the leadership.");
		weAreTheLeader = false;
	}


	/**
	 * Has no effect if we are already the leader. Otherwise it gathers current assignments,
	 * waiting at most 0.5 s, records us as leader in the database, drops assignments to
	 * unreachable servers, and assigns every organization left without a server.
	 */
	private void takeOverAsLeader() {
		if ( weAreTheLeader == false )
		{
			weAreTheLeader = true;
			logWithLeader(LOG_ID,"We were just elected leader.");
			System.out.println("######## Taking over as the leader.");

			// at this point, check in on who has which assignments
			queryAssignments(500);


			try
			{
				LeaderRecord r = new LeaderRecord();
				r.hostname = myHostname;
				r.timestamp = System.currentTimeMillis();
				SolarNetServer.getMorphiaDS().save(r);
			}
			catch ( Exception | Error ex )
			{
				logWithLeader(LOG_ID,ex);
			}


			try
			{
				for ( Organization org:SolarNetServer.organizations.values() )
				{
					try
					{
						// Clearing this makes the organization count as unassigned in the next
						// step.
						if ( org.assignedServer != null && org.assignedServer.reachable() == false )
							org.assignedServer = null;
					}
					catch ( Exception ex )
					{
						logWithLeader(LOG_ID,ex);
					}
				}
			}
			catch ( Exception ex )
			{
				logWithLeader(LOG_ID,ex);
			}

			// go through and assign organizations that don't have servers:
			assignUnassignedOrganizations();
			System.out.println("######## Done taking over as the leader.");
		}
	}

	// get a list of the assignments from all the servers.
	// this is useful when someone wakes up and wants to
	// check the assignments.
	private void queryAssignments(int acceptableDelay)
	{
		// Set before the requests go out, so the main loop does not send a second query while this
		// one is running.
		SolarNetServer.queriedAssignments = true;
		Checkpoint checkpoint = new Checkpoint(acceptableDelay);

		// this is maybe bad: has the potential to
		// be performed at the same time by different servers
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.active && server.reachable() )
			{
				server.requestOrganizationAssignments(checkpoint);
			}
		}

		while ( allServersAssigned() == false && ! checkpoint.expired() )
		{
			checkpoint.waitForCompletion();
		}

	}


	private boolean haveAssignments() {
		synchronized( us.assignments )
		{
			return us.assignments.size() > 0;
		}
	}

	// check for an organization assignment response from everyone:
	private boolean allServersAssigned() {
			boolean result = true;
			for ( ServerPoolServer server:getServers() )
			{
				if ( server.active && server.reachable() && server.receivedAssignments == false )
				{
					result = false;
				}
			}
			return result;
	}


	/**
	 *  Some Organizations might have slipped through the cracks and don't have servers.
	 * Let's figure out which etc.
	 *
	 */
	private void assignUnassignedOrganizations() {
		Log.trace(LOG_ID,"assignUnassignedOrganizations Enter");
		ArrayList<Organization> unassigned = new ArrayList<Organization>();
		for ( Organization org:SolarNetServer.organizations.values() )
		{
			if ( org.enabled && org.assignedServer == null )
			{
				unassigned.add(org);
			}
		}

		// Iterates over a copy, because entries are removed from unassigned during the loop.
		for ( Organization org:new ArrayList<Organization>(unassigned) )
		{

			for ( ServerPoolServer server:getServers() )
			{
				synchronized(server.assignments)
				{
					if ( server.assignments.contains(org) )
						unassigned.remove(org);
				}
			}
		}


		logWithLeader(LOG_ID,"Assigning unassigned organizations %s", unassigned);
		assignOrganizations(unassigned);
		Log.trace(LOG_ID,"assignUnassignedOrganizations Exit");
	}



	/**
	 * Takes work away from servers whose load-to-capacity is more than 1.3 times the average, adds
	 * every organization without a consistent server, and reassigns the whole list.
	 */
	private void balanceAssignedOrganizations() {
		Log.trace(LOG_ID,"balanceAssignedOrganizations Enter");
		lastRebalancedTime = System.nanoTime();

		// okay, make a list of units all the units to reassign.
		ArrayList<Organization> orgs_to_reassign = new ArrayList<Organization>();

		// so we have a factor for the relative capacity (relativeCapacity) -- what percentage?
		int total_capacity = calculateTotalServerPoolCapacityScore();
		// of the total capacity does this server have?
		// first, get each servers relativeCapacity, which is that,
		// normalized. Second:
		double maximum_capacity = 0;

		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active )
			{
				// Example: capacity scores of 2 and 4 give a total of 6, so relative capacities of
				// 0.333 and 0.667. After dividing by the maximum they become 0.5 and 1.0, and the
				// strongest server is always 1.0.
				double relative_capacity = ((double) server.capacityScore) / total_capacity;
				server.relativeCapacity = relative_capacity;
				maximum_capacity = Math.max(maximum_capacity,relative_capacity);
			}
		}

		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active )
				server.relativeCapacity = server.relativeCapacity / maximum_capacity;
		}

		calculateEachServersCurrentLoad();


		double min_load_to_capacity = Double.MAX_VALUE;
		int reachable_active_count = 0;
		double total_load_to_capacity = 0;
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active )
			{
				// Load divided by relative capacity. A server with half the capacity reaches the
				// same ratio at half the load.
				server.load_to_capacity = server.currentLoad / server.relativeCapacity;
				total_load_to_capacity += server.load_to_capacity;
				reachable_active_count++;
				min_load_to_capacity = Math.min(min_load_to_capacity,server.load_to_capacity);
				debugWithLeader(LOG_ID,"    " + server.hostname + "'s load-to-capacity == " + server.load_to_capacity);
			}
		}

		// With no reachable active server this is 0/0 = NaN. Every comparison with NaN is false,
		// so nothing is taken off any server.
		double average_load_to_capacity = total_load_to_capacity / reachable_active_count;

		debugWithLeader(LOG_ID,"average load-to-capacity == %f",average_load_to_capacity);
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active && server.load_to_capacity > 1.3*average_load_to_capacity )
			{
				// Example: 100 organizations, a ratio of 0.5 and an average of 0.3 give floor(100
				// * 0.2) = 20 organizations, capped at the number the server holds.
				int unit_count_to_reassign = Math.min(server.assignments.size(),
						(int) Math.floor(SolarNetServer.organizations.size()*(server.load_to_capacity - average_load_to_capacity))
					);

				logWithLeader(LOG_ID,"server %s has a load-to-capacity of %.4f which is %.4f more than the average of %.4f which means that we are going to rebalance %d organizations",
														server.hostname, server.load_to_capacity,
														server.load_to_capacity - average_load_to_capacity,
														average_load_to_capacity,
														unit_count_to_reassign

													);
				for ( int i = 0; i < unit_count_to_reassign; i++ )
				{
					// Takes from the front of the server's list. These entries go through
					// assignOrganizations again, which may return them to the same server.
					orgs_to_reassign.add(server.assignments.remove(0));
				}
			}
		}

		// add in any organizations that don't have servers:

		for ( Organization organization:SolarNetServer.organizations.values() )
		{
			// Also catches organizations whose assignedServer no longer lists them.
			if ( organization.assignedServer == null || organization.assignedServer.assignments.contains(organization) == false )
			{
				// assign the organization to something else
				// if it's not already in the list:
				if ( orgs_to_reassign.contains(organization) == false )
					orgs_to_reassign.add(organization);
			}
		}

		logWithLeader(LOG_ID,"Rebalancing %s", orgs_to_reassign);
		assignOrganizations(orgs_to_reassign);
		Log.trace(LOG_ID,"balanceAssignedOrganizations Exit");
	}

	private long lastRebalancedTime = System.nanoTime(); // this is the last time an assignOrganization was done with a list of all organizations. force balance when it's been a while.
	private static final Object assigningLock = new Object();



	/** a utility method. the given list is copied before use. */
	private void assignOrganizations(List<Organization> listOfOrgsToAssign) {
		Log.trace(LOG_ID,"assignOrganizations Enter");

		List<Organization> organizationsToAssign;
		synchronized( listOfOrgsToAssign )
		{
			organizationsToAssign = new ArrayList<>(listOfOrgsToAssign);
		}
		ArrayList<WaitLock> locks = new ArrayList<WaitLock>();

		synchronized ( assigningLock )
		{
			logWithLeader(LOG_ID,"assignOrganizations(" + Arrays.toString(organizationsToAssign.toArray()) + ")");
			// we need a gameplan to assign servers
			// So we need a factor for the relative capacity (relativeCapacity) -- what percentage?

			int total_capacity = calculateTotalServerPoolCapacityScore();

			// of the total capacity does this server have?
			// first, get each servers relativeCapacity, which is that,
			// normalized. Second:
			double maximum_capacity = 0;

			for ( ServerPoolServer server:getServers() )
			{
				if ( server.reachable() && server.active )
				{
					double relative_capacity = ((double) server.capacityScore) / total_capacity;
					server.relativeCapacity = relative_capacity;
					maximum_capacity = Math.max(maximum_capacity,relative_capacity);
				}
			}

			for ( ServerPoolServer server:getServers() )
			{
				if ( server.reachable() && server.active )
					server.relativeCapacity = server.relativeCapacity / maximum_capacity;
			}


			// now that we have the relative values, how much load is on each server, relative to them?
			calculateEachServersCurrentLoad();


			// so now for each organization, we'll go through and find the server that has the lowest load relative to its capability
			// when we find that, assign it to that server.
			// Then, recalculate the relative loads, and repeat.


			for ( Organization org:organizationsToAssign )
			{
				// find the server AS vs. the load on the server:
				double lowest_load_to_capacity = Double.MAX_VALUE;
				ServerPoolServer assignee = null;
				for ( ServerPoolServer server:getServers() )
				{
					if ( server.reachable() && server.active )
					{
						// A server that never got a relativeCapacity computed in this pass keeps
						// its earlier value.
						double load_to_capacity = server.currentLoad / server.relativeCapacity;
						if ( load_to_capacity < lowest_load_to_capacity )
						{
							lowest_load_to_capacity = load_to_capacity;
							assignee = server;
						}
					}
				}

				if ( assignee == null )
				{
					// the organization will remain unassigned.
					logWithLeader(LOG_ID,"Unable to find a server to which to assign the organization %s", org);
				}
				else
				{
					WaitLock lock = new WaitLock();
					locks.add(lock);
					if ( assignee.assignments == null )
					{
						// this is not thread safe! Not sure we can get away with it
						assignee.assignments = new ArrayList<Organization>();
					}

					synchronized(assignee.assignments)
					{
						if ( assignee.assignments.contains(org) == false )
							assignee.assignments.add(org);
					}


					if ( org.assignedServer != null && org.assignedServer != assignee )
					{

						// remove it from the current assignments:
						org.assignedServer.assignments.remove(org);
					}

					// The assignee's load is recalculated right away, so the next organization in
					// this loop sees the new load.
					org.assign(assignee, lock);
					assignee.calculateCurrentLoad();
					debugWithLeader(LOG_ID,"assigned " + org + " to "	+ assignee );
				}
			}


			try
			{
				// remove organizations assigned to more than one server
				IdentityHashMap<Organization,Boolean> seen = new IdentityHashMap<Organization,Boolean>(SolarNetServer.organizations.size() + 10);
				for ( ServerPoolServer server:getServers() )
				{
					for ( Organization org:new ArrayList<Organization>(server.assignments) )
					{
						if ( seen.containsKey(org) )
						{
							logWithLeader(LOG_ID,"assignOrganizations: Removing duplicate organization %s from %s", org.name, server.hostname);
							server.assignments.remove(org);
						}
						else
							seen.put(org,Boolean.TRUE);
					}
				}


			}
			catch ( Exception | Error ex )
			{
				logWithLeader(LOG_ID,"Error while removing duplicates: ",ex);
			}
		}
		// Sent outside assigningLock, but before the waits, so the servers can finish the
		// WaitLocks we are waiting on.
		sendOrganizationAssignments();

		// so we want to hold off future assignments until it's finished. Otherwise, an organization can be assigned to multiple servers, which is right out.
		// here's a lock!
		for ( WaitLock lock:locks )
		{
			lock.waitUntilFinished(30000);
		}
		logWithLeader(LOG_ID,"finished assigning organizations.");
		Log.trace(LOG_ID,"assignOrganizations Exit");
	}


	/**
	 * Every server, active or not, receives its complete list. Inactive servers get an empty list,
	 * which tells them to drop everything.
	 */
	private void sendOrganizationAssignments() {
		debugWithLeader(LOG_ID,"Sending assignments to the server pool.");
		for ( ServerPoolServer server:getServers() )
		{
			// we'll send the assignment to the server:
			MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
			msg.host = server.hostname;
			msg.assignment = true;
			ArrayList<String> list = new ArrayList<String>();
			if ( server.active )
			{
				synchronized( server.assignments )
				{
					for ( Organization org:server.assignments )
					{
						list.add(org.id.toString());
					}
				}
			}
			msg.assignments = list;
			server.sendMessage(msg, false);

			StringBuilder sb = new StringBuilder();
			for ( String org_id:msg.assignments )
			{
				if ( SolarNetServer.organizations.get(org_id) != null )
					sb.append(SolarNetServer.organizations.get(org_id).name).append(", ");
				else
					sb.append("[unknown?], ");
			}
			debugWithLeader(LOG_ID,"    sending %s assignments: [%s]", server.hostname, sb);
		}
	}


	/**
	 * the sum of the capacity scores of all reachable, active servers.
	 * @return total capacity score
	 */
	private int calculateTotalServerPoolCapacityScore() {
		int total = 0;

		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active )
			{
				total += server.capacityScore;
			}
		}
		return total;
	}



	/**
	 * this is current load vs. possible load: how many things are we tracking? this is in capacity units.
	 */
	private void calculateEachServersCurrentLoad() {
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.reachable() && server.active )
			{
				server.calculateCurrentLoad();
			}
		}
	}






	/**
	 * handles WANT_ELECTION, ABOUT_TO_ELECT and VOTING messages from peers.
	 *
	 * This means if you get this message, and it's a VOTING message, it's not from you.
	 */
	public void electLeaderMessage(String hostname, MsgElectLeader msgElectLeader) {
		debugWithLeader(LOG_ID,"Received election message from %s: %s",hostname, msgElectLeader);
		if ( msgElectLeader.stage == 2 ) // VOTING
		{
			if ( msgElectLeader.electionID != this.electionID )
			{
				// wrong wrong wrong!
				// FIXME: allow more quiet elections??
				Log.warn(LOG_ID,"Election ID is %d but got an election message with ID %d", this.electionID, msgElectLeader.electionID);
			}
			else
			{
				debugWithLeader(LOG_ID,"Received leader election from %s: %s",hostname, msgElectLeader);
				synchronized(electingLeaderLock) {
					lastElectLeaderMessage.put(hostname,msgElectLeader);
					electingLeaderLock.notifyAll();
				}
				return;
			}
		}
		synchronized(electingLeaderLock) {
			// && binds tighter than ||, so a peer that is shutting down triggers an election no
			// matter what the stage, the 30 s spacing or the election ID. Otherwise the message
			// must be stage 0 or 1, at least 30 s after our last election, and carry a larger ID.
			boolean enter_election = (msgElectLeader.stage == 0 || msgElectLeader.stage == 1)
									&& ((System.nanoTime() - lastElectionTime) > MIN_TIME_BETWEEN_ELECTIONS * 1000_000L)
									&& (msgElectLeader.electionID > this.electionID) || msgElectLeader.shuttingDown;

			if ( enter_election )
			{
				if ( msgElectLeader.shuttingDown )
				{
					debugWithLeader(LOG_ID,"Peer %s is shutting down and needs us to do an election.", hostname);
				}
				else
				{
					debugWithLeader(LOG_ID,"Peer %s requested an election, going with it. (%d > %d)", hostname,(System.nanoTime() - lastElectionTime) / 1000000L, MIN_TIME_BETWEEN_ELECTIONS);
				}
				inElection = true;
				// We take the peer's election ID, so our vote and the other votes carry the same
				// ID and pass the check in dontHaveConcensusInElection.
				electionID = msgElectLeader.electionID;
				lastElectionTime = System.nanoTime();
				new Thread() {
					@Override
					public void run() {
						electLeader();
					};
				}.start();
			}
			else
			{
				debugWithLeader(LOG_ID,"Ignoring peer %s's request for an election. inElection = %b, stage == %s, %dms", hostname, inElection, msgElectLeader.getStageName(), (System.nanoTime() - lastElectionTime) /1000000L);
				// When we ignore a request, we still refresh our record, so the requester's
				// candidate calculation still finds us current.
				refreshServerStateInDatabase();
			}
		}
	}

	private boolean inElection() {
		synchronized(electingLeaderLock) {
			return (inElection && ((System.nanoTime() - lastElectionTime) < ELECTION_WINDOW * 1_000_000L));
		}
	}

	/* This is in response to our being nominated. */
	public void acceptNomination(ServerPoolServer remoteHost, MsgAcceptNomination msgAcceptNomination) {
		logWithLeader(LOG_ID,"We got a leadership acceptance from " + remoteHost);
		this.noLeader = false;
		if ( remoteHost.hostname.equals(msgAcceptNomination.host) == false )
		{
			logWithLeader(LOG_ID,"We got a leadership acceptance from %s for %s. WTF?", remoteHost.hostname, msgAcceptNomination.host);
		}

		leader = remoteHost;

		if ( leader != us )
		{
			weAreTheLeader = false;
		}

		if ( electionCheckpoint != null )
			electionCheckpoint.mightBeDone();
	}




	/**
	 * Candidates are records at most 30 s old with canBeLeader set. Preference order: active, then
	 * most servers seen, then most CPU cores, then most max RAM, then the name that comes first
	 * alphabetically, ignoring case. Each step only goes on to the next attribute when the two are
	 * equal, so every server picks the same winner from the same data. If there is no candidate,
	 * or the winner is not a known pool member, it returns us.
	 */
	private ServerPoolServer calculateWhoShouldBeLeader(String exclude) {
		 Log.trace(LOG_ID,"calculateWhoShouldBeLeader Enter");
		 Query<ServerState> query = SolarNetServer.getMorphiaDS().createQuery(ServerState.class);

		 // we DO need to ensure that we don't accidentally get a read prefernece from a secondary server:
		 query.useReadPreference(ReadPreference.primary());

		 ServerState leadingCandidate = null;
		 for ( ServerState candidate:query.fetch() )
		 {
			 // no fair using a timestamp from years ago!
			 // this is a timestamp comparison across different hosts' time systems
			 // is this a problem?
			 if ( System.currentTimeMillis() - candidate.timestamp < 30 * 1000 && candidate.canBeLeader == true )
			 {
				 debugWithLeader(LOG_ID,"Considering %s as leader.", leadingCandidate != null? leadingCandidate.name : "[host is null]");
				 if ( leadingCandidate == null )
				 {
					 leadingCandidate = candidate;
					 debugWithLeader(LOG_ID,"    defaulting to %s", leadingCandidate.name);
					 continue;
				 }
				 if ( candidate.active == true && leadingCandidate.active == false )
				 {
					 debugWithLeader(LOG_ID,"    switching to %s because it is active.", candidate.name);
					 leadingCandidate = candidate;
				 }
				 else if ( candidate.active != leadingCandidate.active )
				 {
					 continue;
				 }

				 if ( candidate.serversSeen > leadingCandidate.serversSeen )
				 {
						debugWithLeader(LOG_ID,"    switching to %s because it sees %d servers.", candidate.name, candidate.serversSeen);
					 leadingCandidate = candidate;
				 }
				 else if ( candidate.serversSeen != leadingCandidate.serversSeen )
				 {
					 // compare beats can lead to less than transitive elections:
					 continue;
				 }



				 if ( candidate.cpuCores > leadingCandidate.cpuCores )
				 {
					 debugWithLeader(LOG_ID,"    switching to %s because it has %d CPU cores", candidate.name, candidate.cpuCores);
					 leadingCandidate = candidate;
				 }
				 else if ( candidate.cpuCores != leadingCandidate.cpuCores )
				 {
					 // compare beats can lead to less than transitive elections:
					 continue;
				 }


				 if ( candidate.maxRAM > leadingCandidate.maxRAM )
				 {
					 debugWithLeader(LOG_ID,"    switching to %s because it has %d max RAM", candidate.name, candidate.maxRAM);
					 leadingCandidate = candidate;
				 }
				 else if ( candidate.maxRAM != leadingCandidate.maxRAM )
				 {
					 // compare beats can lead to less than transitive elections:
					 continue;
				 }


				 if ( candidate.name.compareToIgnoreCase(leadingCandidate.name) < 0 )
				 {
						debugWithLeader(LOG_ID,"    switching to %s alphabetically", candidate.name);
						leadingCandidate = candidate;
				 }
				 debugWithLeader(LOG_ID,"    leading candidate is now %s", leadingCandidate.name);
				 continue;
			 }
			 else
			 {
				 debugWithLeader(LOG_ID,"Rejecting %s as leader. timestamp == %d (-%d), canBeLeader == %b", candidate.name,candidate.timestamp,System.currentTimeMillis() - candidate.timestamp, candidate.canBeLeader);
				 // not viable.
			 }
		 }

		 if ( leadingCandidate == null )
		 {
			 logWithLeader(LOG_ID,"This is impossible! No one is elligible to be the leader in the end of calculateWhoShouldBeLeader!");
			 return us;
		 }

		 // convert the assumed leader from a server into a ServerPoolServer
		 for ( ServerPoolServer server:getServers() )
		 {
			 if ( server.hostname.equals(leadingCandidate.name) )
			 {
				 Log.trace(LOG_ID,"calculateWhoShouldBeLeader Exit");
				 return server;
			 }
		 }

		 logWithLeader(LOG_ID,"This is impossible! %s should be the leader but we can't find it!", leadingCandidate.name);
		 return us;
	}


	@Entity(value="server_state",  noClassnameStored=true)
	public static class ServerState
	{
		@Id
		public org.bson.types.ObjectId id;
		public String name;
		public String address;
		public long timestamp;
		public boolean active; // does the server believe that it's actively a part of SolarNet ?
		public String password;
		// information that we can use to weight offers of leadership
		public long maxRAM;
		public int cpuCores;
		public boolean canBeLeader; // can be false if it's in the process of shutting down.
		public int serversSeen; // how many other servers in the pool has it seen, lately?
	}





	/**
	 * Returns null if the organization has no reachable server, after asking the leader for
	 * missing assignments. Units of organizations assigned to us get a direct communicator; the
	 * others go through their assigned server.
	 */
	public MessageBoardCommunicator getCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences) {
		// there are three cases here:
		// 1) we want a one-time use communicator that lets the server do an authentication, and just grabs an instantaneous status or does a message update and shuts itself down.
		// 		these are all short-lived, and are good for updating LEDs on the web interface and some other stuff we don't expect to last very long.
		//      for these one time stateless requests, we want to make sure we make the connection, do the thing, and move on.
		// 2) we want an interactive communicator: something that remains live and lets actual people edit the contents of the message board
		//   this is the expensive one: both to create and hold on locks, because we have a limited number of websocket streams
		//   interactive are constructed to basically shut down if reused once they're disconnected.
		// 3) we want a communicator for traffic manager: one that sends 10Hz messages over a live connection for instantaneous stats
		//   this is cheaper to acquire, cheaper to reuse. Our stpoplight tiles will lazily reopen communicators for traffic data on an as-needed basis.
		//   these are basically checked out of the organization manager if the unit is directly connected to us.
		//   they should be checked out of the TrafficManagerClient

		Log.trace(LOG_ID,"getCommunicator org:%s assigned server:%s %s Enter",org.name,org.assignedServer,unit.solarcommID);

		// Note that although you may want a communicator, a communicator may be not necessary. For instance, for trafficLights we have _no_ communicators,
		// so any attempt to construct one or use an existing one can be a huge waste of time, if we're not actively requesting data on that unit.
		// so don't use this if you _know_ that there's no data to be had

		ServerPoolServer server = org.assignedServer;
		if ( server == null || server.reachable() == false )
		{
			Log.warn(LOG_ID,"There is no server assigned for the organization " + org + "'s unit "+ unit + " (server == "+server+")");
			// report that we can't find a server for the unit:
			// this may not be so bad: we'll likely have an animation here etc.

			//
			// if this is the case for a long time, this might indicate
			// somehow something is out of whack with our
			// organization attendant to this unit:
			//
			//  we're gonna need a mechanism to allow users
			// to correct the situation even if the
			// servers are experiencing underlying failures.
			//
			try
			{
				requestRebalancing(true);
			}
			catch ( Exception | Error ex )
			{
				// we can't request rebalancing if there's no leader:
				logWithLeader(LOG_ID,ex);
			}
			return null;
		}

		try
		{
			if ( server != this.us )
			{
				return getIndirectCommunicator(server,unit,null);
			}
			else
			{
				return getDirectCommunicator(org,unit,preferences);
			}
		}
		catch ( Exception ex )
		{
			logWithLeader(LOG_ID,ex);
		}
		return null;
	}



	public MessageBoardCommunicator getDirectCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences) {
		Log.trace(LOG_ID,"getDirectCommunicator Enter");
		// directly create a communicator to connect directly to the requisite unit. This is what's normally done for units of the org's that are set up to be assigned.
		try
		{
			// This check only logs. A communicator is created for any connection type.
			if ( ! ( "secure".equals(unit.connectionType) || "ntcip".equals(unit.connectionType) || "SolarNet".equals(unit.connectionType) ) )
			{
				logWithLeader(LOG_ID,"WTF? %s.%s is using connection type %s", org.name, unit.id, unit.connectionType);
			}


			MessageBoardCommunicator comm = getSpecificCommunicator(org, unit, preferences);
			comm.authoritativeServer = this.us;
			comm.solarnetID = unit.solarnetID;
			comm.directConnection = true;

			Log.trace(LOG_ID,"getDirectCommunicator Exit");
			return comm;
		}
		catch (UnknownHostException ex)
		{
			Log.warn(LOG_ID,"%s.%s: Unknown host: %s", org.name, unit.id, unit.connectionAddress);
			return null;
		}
		catch (Exception ex)
		{
			Log.warn(LOG_ID,ex);
			return null;
		}

	}



	/**
	 * @param org
	 * @param unitData
	 * @param preferences
	 * @return a communicator matching the unit's connection type
	 * @throws IOException
	 */
	private MessageBoardCommunicator getSpecificCommunicator( VpnPiercerOrganization org, UnitData unitData, CommunicatorPreferences preferences) throws IOException {
		Log.trace(LOG_ID,"getSpecificCommunicator Enter");
		// FIXME: these should NOT be on the solarnet server hmm... the SolarNet server doesn't know how to talk to e.g. blinky boxes.
		// a communicator for a mock unit:

		if ( unitData.isMockUnit() )
			return new MockCommunicator(org,unitData,preferences);

		// determine the type of connection:
		if ( unitData.connectionType != null && unitData.connectionType.matches("ntcip"))
		{
			NtcipCommunicator comm = new NtcipCommunicator(org,unitData,preferences,new NtcipServerDefaultInfoProvider());
			comm.setMessageBoardDisplayInfo(SolarNetServer.getMessageBoard(unitData.solarnetID));
			return comm;
		}
		Log.trace(LOG_ID,"getSpecificCommunicator default SolartechCommunicator Exit");
	 	return new SolartechCommunicator(org,unitData);
	}


	/**
	 * return a communicator that goes through the remote server that is responsible for the unit.
	 * @param unit
	 * @return
	 */
	public MessageBoardCommunicator getIndirectCommunicator(ServerPoolServer server, UnitData unit, CommunicatorPreferences preferences) {
		Log.trace(LOG_ID,"getIndirectCommunicator Enter");
		// let's see if the other server can give us a stateless communicator. If not, use its control channel:

		if ( server == this.us  )
		{
			logWithLeader(LOG_ID,"getIndirectCommunicator called with the server being ourselves for unit "  + unit);
			throw new IllegalArgumentException("server must be remote");
		}

		MessageBoardCommunicator comm = server.getStatelessCommunicator(unit);
		if ( comm != null )
		{
			comm.authoritativeServer = server;
			comm.solarnetID = unit.solarnetID;
			comm.directConnection = false;
			Log.trace(LOG_ID,"getIndirectCommunicator stateless Exit");
			return comm;
		}

		try
		{
			comm = new SolartechCommunicator(server.remoteServer.getControlChannel(),unit);
			comm.authoritativeServer = server;
			comm.solarnetID = unit.solarnetID;
			comm.directConnection = false;
			Log.trace(LOG_ID,"getIndirectCommunicator new SolartechCommunicator Exit");
			return comm;
		}
		catch (Exception ex)
		{
			Log.warn(LOG_ID,unit.id + " to " + server.hostname + ": ", ex);
		}
		return null;


	}


	ServerPoolServer getServer(String assignedServer) {
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.hostname.equals(assignedServer) )
				return server;
		}
		return null;
	}


	/**  SERVER POOL MANAGEMENT **/
	// The other servers are ServerPoolServers in this.servers


	public void serverWantsToLeave(ServerPoolServer server) {
		Log.trace(LOG_ID,"serverWantsToLeave Enter");

		logWithLeader(LOG_ID,"serverWantsToLeave(%s)",server.hostname);

		// remember the starting value of the connection
		// to notice if it changes while we work.
		final int starting_connection_id = server.remoteServer.connectionID;

		if ( weAreTheLeader )
		{
			Runnable r = new Runnable()
			{

				@Override
				public void run()
				{
					// reassign the organizations:
					logWithLeader(LOG_ID,"%s is leaving the server pool.", server.hostname);
					server.active = false;
					synchronized (assigningLock)
					{
						logWithLeader(LOG_ID,"Reassigning %s's assignments.", server.hostname);
						assignOrganizations(server.getCurrentAssignments());
					}

					if ( starting_connection_id != server.remoteServer.connectionID )
					{
						Log.warn(LOG_ID,"serverWantsToLeave: The connection to %s changed out from under us, aborting.", server.hostname);
					}

					// clearout any leftover assignments that weren't reassigned by some
					// error that we can't understand right now:
					logWithLeader(LOG_ID,"clearing out %s's old assignments.", server.hostname);
					server.clearAssignments();

					if ( starting_connection_id != server.remoteServer.connectionID )
					{
						Log.warn(LOG_ID,"serverWantsToLeave: The connection to %s changed out from under us, aborting.", server.hostname);
					}

					// send the go ahead message:
					logWithLeader(LOG_ID,"Let %s know he can leave.", server.hostname);

					MsgGoAheadAndLeave r = new MsgGoAheadAndLeave();
					r.hostname = server.hostname;
					server.sendMessage(r, false);
				}

			};
			new Thread(r).start();
		}
		else {
			// only the leader reassigns the leaving server's organizations.
			logWithLeader(LOG_ID,"    Not doing anything about that because we're not the leader. %s is the leader", leader == null? "null" : leader.hostname);

			// FIXME: if the leader itself is leaving, nothing here recovers;
			// we need a mechanism to recover.
		}

		Log.trace(LOG_ID,"serverWantsToLeave Exit");
	}

	/**
	 * hand our organizations off to the rest of the pool before shutting down.
	 */
	public void leaveServerPool() {

		Log.trace(LOG_ID,"leaveServerPool Enter");
		logWithLeader(LOG_ID,"Beginning shutdown sequence.");

		SolarNetServer.trafficServiceClientManager.shutdown();

		synchronized(us.assignments)
		{
			System.out.println("Assignments at start of shutdown: " + us .assignments);
		}
		leavingServerPool = true;

		SolarNetServer.connectionThreadPool.shutdown();

		// see if there's somebody else who can takeover:
		// count the active servers we can still reach.
		int viable_count = 0;
		for ( ServerPoolServer server:getServers() )
		{
			if ( server.active && server.reachable() )
			{

				logWithLeader(LOG_ID,"       %s is viable", server.hostname);

				viable_count++;
			}
			else
			{
				logWithLeader(LOG_ID,"       %s is not viable", server.hostname);
			}
		}

		if ( viable_count > 1 )
		{
			logWithLeader(LOG_ID,"Leaving the server pool.");
			// tell the other servers to re-assign our organizations to them!
			// if we are the leader, that can be tricky.
			// what we'll do is we'll initiate an election:

			// if we're the leader, we want to make sure we try to hang on until somebody else replaces us:
			if ( leader == us )
			{
				requestElection(true);
				// Waits up to 600 * 200 ms = 120 s for another server to replace us as leader.
				for ( int i = 0; i < 600; i++ )
				{
					if ( leader != us )
					{
						break;
					}
					else
					{
						Utilities.sleep(200);
					}
				}
			}

			if ( leader != null && leader.reachable() )
			{
				// otherwise, we can tell the leader that we're heading out:
				logWithLeader(LOG_ID,"Waiting on %s to let us know we can leave.", leader.hostname);
				leader.leavingServerPoolWaitLock = new WaitLock();
				MsgImLeavingTheServerPool msg = new MsgImLeavingTheServerPool();
				msg.hostname = myHostname;
				leader.sendMessage(msg, false);
				// 4 minutes. The wait ends early when MsgGoAheadAndLeave arrives.
				leader.leavingServerPoolWaitLock.waitUntilFinished(4 * 60 * 1000L); // wait at most four minutes for it

			}


			logWithLeader(LOG_ID,"Finished leaving the server pool.");

			SolarNetServer.stopAcceptingConnections();

			for ( ServerPoolServer server:getServers() )
			{
				server.shutDownConnection();
			}




		}
		else
		{
			logWithLeader(LOG_ID,"There are no active servers to replace us, so we terminated immediately. (viable_count == %d)", viable_count);
		}

		SolarNetNotifier.shutDown();
		Log.trace(LOG_ID,"leaveServerPool Exit");
	}


	/**
	 * Sent by the leader. Every organization of the down server is unassigned locally, so none of
	 * them is treated as local until the new assignments arrive.
	 */
	public void serverDown(MsgServerIsDown msgServerIsDown) {
		ServerPoolServer server = getServer(msgServerIsDown.hostname);
		logWithLeader(LOG_ID,msgServerIsDown.hostname + " is down.");
		// take it's assignments away:
		// the leader will yield the orphaned organizations
		// as well as redistributing them.
		if ( server.assignments != null )
		{
			for ( Organization org:server.getCurrentAssignments() )
			{
				org.assign(null, null);
			}
			server.clearAssignments();
		}

		server.disconnect();
	}



	/** MAKING SURE THINGS GET TO WHERE IT MUST GO **/

	public boolean isOrganizationLocal(Organization organization) {
		if ( ( organization != null ) && organization.assignedServer == us  )
			return true;
		else
			return false;
	}


	public boolean isOrganizationLocal(String organizationID) {
		Organization organization = SolarNetServer.organizations.get(organizationID);
		return isOrganizationLocal(organization);
	}




	/**
	 * Tells every peer except ourselves and the leader what we now hold. The leader already knows,
	 * since it made the assignment.
	 */
	public void weveBeenAssignedOrganizations(ArrayList<Organization> assignments) {
		ArrayList<String> list = new ArrayList<String>();
		for ( Organization a:assignments )
		{
			list.add(a.id.toString());
		}
		MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
		msg.host = myHostname;
		msg.assignment = false;
		msg.assignments = list;

		for ( ServerPoolServer server:getServers() )
		{
			if ( server == us )
				continue;
			if ( server == leader )
				continue;
			server.sendMessage(msg, false);
		}

		// notify the THREADS
		SolarNetServer.smartZoneSensorRecordKeeper.tellThreadItShouldBeRunning();
	}





	/**
	 * activeOnly skips inactive peers, and flush is passed on to each send.
	 */
	private void sendToEveryoneElse(CarrierControlPacket message, boolean activeOnly, boolean flush) {
		for ( ServerPoolServer server:getServers() )
		{
			if ( server == us )
				continue;
			if ( activeOnly && server.active == false )
				continue;
			server.sendMessage(message,flush);
		}
	}


	private void sendToLeader(CarrierControlPacket message) {
		if ( leader != null )
		{
			leader.sendMessage(message, true);
		}
	}


	public void weCreatedAnOrganization(Organization org) {
		logWithLeader(LOG_ID,"Letting peers know that we created the organization %s", org.name);
		MsgNewOrganization msg = new MsgNewOrganization();
		msg.orgID = org.id.toString();
		msg.update = false;
		sendToEveryoneElse(msg,false,false);
		// assign it if it doesn't have anywhere to go!
		if ( weAreTheLeader )
		{
			// do it with a small delay: we want everyone to
			// update their network config.
			// there's definitely a better way to do this
			// FIXME
			Utilities.sleep(200);
			synchronized(assigningLock)
			{
				ArrayList<Organization> orgs = new ArrayList<>();
				orgs.add(org);
				assignOrganizations(orgs);
			}
		}
	}

	public void weUpdatedAnOrganization(Organization org) {
		MsgNewOrganization msg = new MsgNewOrganization();
		msg.orgID = org.id.toString();
		msg.update = true;
		sendToEveryoneElse(msg,false,false);
	}




	public void weCreatedAnAccount(Organization org, UserAccount account) {
		MsgUserAccountChanged msg = new MsgUserAccountChanged();
		msg.orgID = org.id.toString();
		msg.accountID = account.id.toString();
		msg.update = false;
		sendToEveryoneElse(msg,false,false);
	}

	public void weUpdatedAnAccount(Organization org, UserAccount account) {
		MsgUserAccountChanged msg = new MsgUserAccountChanged();
		msg.orgID = org.id.toString();
		msg.accountID = account.id.toString();
		msg.update = true;
		sendToEveryoneElse(msg,false,false);
	}




	public void weUpdatedAUnit(Asset unit) {
		try
		{
			MsgUnitChanged msg = new MsgUnitChanged();
			msg.update = true;
			msg.orgID = unit.organization.id.toString();
			msg.unitID = unit.getMongoID();
			msg.assetType = unit.getAssetTypeID();
			sendToEveryoneElse(msg,true, false);
		}
		catch ( Exception ex )
		{
			logWithLeader(LOG_ID,ex);
		}
	}




	public void weCreatedAUnit(Asset unit) {
		logWithLeader(LOG_ID,"Letting our peers know that we created a unit (%s.%s).", unit.organization.name, unit.getName());
		MsgUnitChanged msg = new MsgUnitChanged();
		msg.update = false;
		msg.orgID = unit.organization.id.toString();
		msg.unitID = unit.getMongoID();
		msg.assetType = unit.getAssetTypeID();
		sendToEveryoneElse(msg,false,false);
		logWithLeader(LOG_ID,"Let our peers know that we created a unit.");
	}





	public void changedNotifications(String[] unitIDs) {
		MsgChangedNotifications msg = new MsgChangedNotifications();
		msg.unitIDs = unitIDs;
				sendToEveryoneElse(msg,false,false);
	}



	public void modifiedMessage(Organization organization, Sequence message) {
		MsgMessageChanged msg = new MsgMessageChanged();
		msg.orgID = organization.id.toString();
		msg.libraryID = organization.library.id.toString();
		msg.messageID = message.mongoID.toString();
		msg.messageName = message.getTitle();
		sendToEveryoneElse(msg,false,false);
	}
	
	public void modifiedMessage(SolarNetLibrary library, Sequence message) {
		MsgMessageChanged msg = new MsgMessageChanged();
		msg.libraryID = library.id.toString();
		msg.messageID = message.mongoID.toString();
		msg.messageName = message.getTitle();
		sendToEveryoneElse(msg,false,false);
	}





	public ServerState getServerState(String hostname) {
		Query<ServerState> query = SolarNetServer.getMorphiaDS().find(ServerState.class).filter("name =", hostname);
		query.queryPrimaryOnly();
		return query.get();
	}


	public ServerState getServerState(ObjectId id) {
		Query<ServerState> query = SolarNetServer.getMorphiaDS().find(ServerState.class).filter("id =", id);
		query.queryPrimaryOnly();
		return query.get();
	}



	/**
	 * Asks the unit's authoritative server whether it is connected to the unit, and blocks for up
	 * to 20 s for the reply. If no reply arrives in time, the answer is false.
	 */
	public boolean isServerConnectedToUnit(MessageBoardCommunicator comm) {
		if ( comm == null )
			return false;
		if ( comm.authoritativeServer == null )
			return false;
		else
		{
			String unitID = comm.solarnetID;

			synchronized(unitStatusMessages)
			{
				// Any earlier reply is removed first, so a stale answer cannot be read as the
				// reply to this query.
				unitStatusMessages.remove(unitID);
			}
			WaitLock lock = new WaitLock();
			synchronized(unitConnectedLocks)
			{
				unitConnectedLocks.put(unitID,lock);
			}
			MsgUnitStatus msg = new MsgUnitStatus();
			msg.unitID = unitID;
			msg.query = true;
			msg.connected = true;
			msg.canDisconnect = false;
			sendMessageToAuthortiativeServer(comm,msg,false);
			lock.waitUntilFinished(20000);
			synchronized(unitConnectedLocks)
			{
				if ( unitConnectedLocks.get(unitID) == lock )
					unitConnectedLocks.remove(unitID);
			}

			MsgUnitStatus response;
			synchronized( unitStatusMessages )
			{
				response = unitStatusMessages.get(unitID);
			}

			if ( response != null )
			{
				// we found the message, so go with it:
				return response.connected;
			}
			return false;
		}
	}

	/**
	 * @param comm
	 * @param msg
	 * @param flush
	 */
	private void sendMessageToAuthortiativeServer(MessageBoardCommunicator comm, CarrierControlPacket msg, boolean flush) {
		if ( comm.authoritativeServer != null )
		{
			for ( ServerPoolServer server:servers )
			{
				if ( server == comm.authoritativeServer )
				{
					server.sendMessage(msg, flush);
				}
			}
		}
	}


	/**
	 * Stores the reply before releasing the lock, so the waiting thread finds it when it wakes.
	 */
	public void unitStatus(Asset unit, MsgUnitStatus msg) {
		synchronized(unitStatusMessages)
		{
			unitStatusMessages.put(msg.unitID,msg);
		}

		WaitLock lock;
		synchronized(unitConnectedLocks)
		{
			lock = unitConnectedLocks.get(msg.unitID);
		}
		if ( lock != null )
		{
			lock.finish(true);
		}
	}



	public void remoteCanDisconnect(MessageBoardCommunicator comm)
	{
		if ( comm == null )
			return;
		MsgUnitStatus msg = new MsgUnitStatus();
		msg.unitID = comm.solarnetID;
		msg.query = false;
		msg.canDisconnect = true;
		msg.connected = false;
		sendMessageToAuthortiativeServer(comm,msg,false);
	}






	/**
	 * @param comm
	 * @return true if we're the host that is responsibly for this unit, false if not
	 */
	public boolean isCommunicatorDirect(MessageBoardCommunicator comm) {

		if ( comm != null && comm.authoritativeServer == us )
		{
			return true;
		}
		return false;
	}





	/*
	 * unitAuthoritative and commDirect overlap quite a bit: if communicator doesn't even know its organization: authoritative does.
	 */
	public boolean isUnitAuthoritative(Asset unit) {
		if ( unit.organization != null )
		{
			if ( unit.organization.assignedServer == us )
				return true;
			else
				return false;
		}
		logWithLeader(LOG_ID,"For the unit %s (%s), the organization is null", unit.getMongoID(), unit.getName());
		return false;
	}

	public void rebalanceRequested(ServerPoolServer who, MsgRequestRebalancing msg) {
		// this is called to check for missing or extra
		// assignments:
		if ( msg.missingAssignments )
		{
			logWithLeader(LOG_ID,"%s does not have assignments for all organizations.",who.hostname);
			sendOrganizationAssignments();
		}
		else
		{
			logWithLeader(LOG_ID,"%s requested rebalancing.", who.hostname);
			// Pulls the last rebalance time back by 2.5 minutes, so the leader's next periodic
			// rebalance comes that much sooner.
			this.lastRebalancedTime -= REBALANCE_PERIOD / 2;
		}
	}

	public void newFont(byte[] identifier, ObjectId mongoID) {
		MsgFontChanged msg = new MsgFontChanged();
		msg.identifier = identifier;
		msg.fontID = mongoID.toString();
		sendToEveryoneElse(msg,false,false);
	}

	/*
	 * This function is used when a font changes
	 *
	 */
	public void fontChanged(MsgFontChanged msg) {
		if ( SolarNetServer.activeServer )
			SolarNetServer.fontArchive.fontHasChanged(msg.identifier, new ObjectId(msg.fontID) );
	}

	public void changedLibrary(Organization organization, ObjectId id) {
		MsgLibraryChanged msg = new MsgLibraryChanged();
		msg.orgID = organization.id.toString();
		msg.libraryID = id.toString();
		sendToEveryoneElse(msg,false,false);
	}

	public void libraryChanged(Organization org, ObjectId id) {
		if ( SolarNetServer.activeServer )
		{
			SolarNetLibrary lib = org.getLibrary(id);
			lib.reload();
		}
	}

	public void notifyPeersOfArrowboardChange(String id) {
		MsgArrowBoardChanged msg = new MsgArrowBoardChanged();
		msg.id = id;
		sendToEveryoneElse(msg,true,false);
	}

	public void arrowboardChanged(MsgArrowBoardChanged msg) {
		// we only care if this is the active server.
		if ( SolarNetServer.activeServer == false )
		{
			// this server doesn't need to know?
			return;
		}

		// the unit might have
		// been changed by this server
		// so the call should not be SolarNetServer.activateAsset
		Asset a = SolarNetServer.units.get(msg.id);
		if ( a instanceof ArrowBoard )
		{
			((ArrowBoard)a).reloadFromDisk();
		}
		else
		{
			logWithLeader(LOG_ID,"Got ArrowboardChanged message for unit %s, but it is not an arrowboard!", msg.id);
		}
	}

	/*
	 *  This function is used to inform the peers that
	 *  there has been a changed to the statusMessage.
	 */

	public void notifyPeersOfstatusMessageChange(){
		try
		{
			StatusMessage message = SolarNetStatusMessageCenter.getCurrentMessage();
			MsgSetStatusMessage msg = new MsgSetStatusMessage(message);
			sendToEveryoneElse(msg,false,false);
		} catch(Exception ex)
		{
			logWithLeader(LOG_ID, ex);
		}
	}


	/*
	 * This function reloads the current statusMessage
	 * after a peer changed it.
	 *
	 */

	public void statusMessageChanged(MsgSetStatusMessage msg){

		if ( SolarNetServer.activeServer == false )
		{
			// this server doesn't need to know?
			return;
		}
		SolarNetStatusMessageCenter.reloadCurrentStatus();
	}




	public void peerUpdatedOrganization(MsgNewOrganization msg) {
		try {
			if ( msg.update )
			{
				// FIXME which is right
				SolarNetServer.organizationUpdated(new ObjectId(msg.orgID));
				logWithLeader(LOG_ID,"Notified about updates to %s",SolarNetServer.organizations.get(msg.orgID.toString()).name);
			}
			else
			{
				SolarNetServer.organizationCreated(new ObjectId(msg.orgID));
				logWithLeader(LOG_ID,"Notified about creation of %s",SolarNetServer.organizations.get(msg.orgID.toString()).name);


				if ( weAreTheLeader )
				{
					// a wee delay to make sure conditions are okay between the servers
					// so that the peer server has a org/user config set locally
					Utilities.sleep(100);
					assignUnassignedOrganizations();
				}
			}
		}
		catch ( Exception ex )
		{
			logWithLeader(LOG_ID,"Peer created an organization, but we couldn't handle it:",ex);
		}
	}




	/**
	 * a round up step in the shutdown process
	 */
	public static void killSolarNetConnections() {
	}


	private final Random random = new Random();

	/**
	 * Up to 32 random picks, then a linear scan. Returns null if no server is both reachable and
	 * active. An empty pool makes nextInt throw.
	 */
	public ServerPoolServer getRandomServer() {
		// I am sure there's a better way to do this if multiple servers are inactive:
		for ( int i = 0; i < 32; i++ )
		{
			ServerPoolServer s = getServers().get(random.nextInt(getServers().size()));
			if ( s.reachable() && s.active )
				return s;
		}

		// forget it, we're not being clever:
		for ( ServerPoolServer s:getServers() )
		{
			if ( s.reachable() && s.active )
				return s;
		}

		return null;
	}


	public void connectionClosed(ServerPoolServer serverPoolServer) {
	}


	public void leaderAcceptance(ServerPoolServer serverPoolServer, MsgImTheLeader msgImTheLeader)
	{
		setCurrentLeader(serverPoolServer);
	}



	/**
	 * Setting the same leader again has no effect. Otherwise the leader is asked for its
	 * assignments right away.
	 */
	private void setCurrentLeader(ServerPoolServer serverPoolServer) {
		if ( leader == serverPoolServer )
			return;

		leader = serverPoolServer;
		weAreTheLeader = (leader == us ? true:false);
		leader.requestOrganizationAssignments(null);
	}


	public void setDebug(boolean debugServerConnections) {
		logWithLeader(LOG_ID,"Setting debug to %b", debugServerConnections);
		for ( ServerPoolServer server:getServers() )
		{
			server.setDebug(debugServerConnections);
		}
	}



	@Entity
	public static class LeaderRecord
	{
		public long timestamp;
		@Id
		public String id = "leader";
		public String hostname;

		/**
		 * There is a single leader document with _id "leader", read from the primary so the latest
		 * winner is returned.
		 */
		public static LeaderRecord getRecord() {
			Query<LeaderRecord> query = SolarNetServer.getMorphiaDS().createQuery(LeaderRecord.class);
			query.useReadPreference(ReadPreference.primary());
			query.filter("_id =", "leader");
			LeaderRecord result = query.get();
			return result;
		}
	}


	private void debugWithLeader(String tag, String message, Object ... args)
	{
		Log.debug(tag, message, args);
	}

	private void logWithLeader(String tag, String message, Object ... args)
	{
		Log.info(tag, message, args);
	}

	private void logWithLeader(String tag, String prefix, Throwable exception)
	{
		Log.error(tag, prefix, exception);
	}

	private void logWithLeader(String tag, Throwable exception) {
		Log.error(tag, exception);
	}

	public final boolean logLeader = false;

}
