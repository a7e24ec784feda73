/*
 * Keeps a pool of peer servers connected, elects one of them as leader by exchanging votes over
 * peer messages and MongoDB state documents, and has the leader spread organizations across active
 * servers according to relative capacity. joinSolarNet saves this server's state document, builds
 * a ServerPoolServer for each stored peer and starts run on its own thread. run loops forever: it
 * reconnects peers, refreshes the state document and checks for a majority, then either acts as
 * leader (reassigning a down server's organizations, rebalancing periodically) or elects a leader
 * and queries assignments. Incoming peer messages reach the public handlers, which update the
 * shared leader, weAreTheLeader, electionID and assignment lists. Election state is guarded by
 * electingLeaderLock and assignment changes by assigningLock, while getServers hands every loop
 * its own copy of the server list.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.CommunicatorPreferences;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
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
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.carrier.MsgUnitStatus;
import com.seltanex.protocols.carrier.MsgUserAccountChanged;
import com.seltanex.util.Checkpoint;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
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
 * The collaborator makes sure that all the servers in the server pool are
 * connected, elects a leader for the server pool and assigns organizations
 * to the servers.
 */

public final class SolarNetCollaborator implements Runnable
{

    /* Configuration */

    private static final String LOG_ID = "Collaborator";
    
    
    /**
     * Measured in milliseconds. A stage-2 vote whose timestamp is more than 20 seconds old is not
     * counted, and inElection() reports false once 20 seconds have passed since lastElectionTime,
     * even while the inElection flag is still set.
     */
    private static final long ELECTION_WINDOW = 20000;
    /** If we've had an election less than 30 seconds ago, we ignore election requests from other servers */ 
    private static final long MIN_TIME_BETWEEN_ELECTIONS = 30000; 
    /**
     * Lower-case hex digits indexed by a 4-bit value; generatePassword looks up each half of every
     * random byte here.
     */
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Only the existence of this file is tested: when present, checkIfWereInTheMajority counts
     * every server as reachable, so the majority check passes however many peers are unreachable.
     */
    private static final File RUN_SOLO_FILE = new File("/etc/run_solo");

    

    /**
     * In nanoseconds, because run compares it with System.nanoTime() minus
     * SolarNetServer.wakeUpTime. Inside this window a follower that cannot reach the leader does
     * not start an election.
     */
    private static final long ELECTION_GRACE_PERIOD = 10000000000L;  // don't initiate a new election until ten seconds
                                                                    // after we woke up.

    private static final long SERVER_STATE_WINDOW = 30000;
    /**
     * In nanoseconds and compared with lastRebalancedTime in run. rebalanceRequested moves
     * lastRebalancedTime back by 150 seconds, so a peer's request brings the next periodic
     * rebalance forward by half this period.
     */
    private static final long REBALANCE_PERIOD = 300000000000L;  // 5 minutes
    

    /* State */

    private final ArrayList<ServerPoolServer> servers = new ArrayList<ServerPoolServer>();
    
    /** our hostname */
    public String myHostname;
    /** password used to secure this server to its peers */
    private String myPassword;

    /* The state below deals with an election of a leader for the server pool. */

    /** if we are in an election */
    private volatile boolean inElection = false;

    /** if there is currently no leader */
    private boolean noLeader = true;

    /** the SolarNet Server Pool Leader */
    ServerPoolServer leader = null;

    /** the ServerPoolServer object representing this very server */
    ServerPoolServer us = null;

    /** if we are the leader */
    boolean weAreTheLeader = false;

    /** notified when a peer accepts its nomination as leader */
    private Checkpoint electionCheckpoint;

    /** the time at which we last finished an election. */
    private final long lastElectionFinished = 0;
    
    /** if we are leaving the server pool */
    public volatile boolean leavingServerPool = false;

    /** wait locks for pending unit status queries, by unit id */
    private final HashMap<String, WaitLock> unitConnectedLocks = new HashMap<String, WaitLock>();

    /** array of received unit status messages */
    private final HashMap<String, MsgUnitStatus> unitStatusMessages = new HashMap<String, MsgUnitStatus>();

    /** web server connections */
    private final ArrayList<WebServerConnection> webservers = new ArrayList<WebServerConnection>();

    /** the nanotime at which we last refreshed our server state in the database */
    private long lastRefreshedOurServerState = System.nanoTime() - SERVER_STATE_WINDOW * 1000000L;

    /** generic election lock */
    private final Object electingLeaderLock = new Object();
    
    /** map of the most recent election messages for a given host */
    private final HashMap<String,MsgElectLeader> lastElectLeaderMessage = new HashMap<String, MsgElectLeader>();

    /** the nanotime of our last election */
    private long lastElectionTime = System.nanoTime() - 30000L * 1000000L; 

    /** generic assignment lock */
    private final static Object assigningLock = new Object();

    /** the nanotime of the last time we rebalanced */
    private long lastRebalancedTime = System.nanoTime();
    
    /**
     * Picks random indexes into the server list for getRandomServer.
     */
    private final Random random = new Random();

    
    /**
     * Gates the verbose election and assignment logging. It starts true, and setDebug changes it
     * and pushes the new value to every ServerPoolServer. It is volatile, so a change made on one
     * thread is seen by the main loop and the election threads.
     */
    volatile boolean debug = true;

    public final boolean logLeader = false;

    /**
     * Identifies the current election. The initiator sets it to its wall-clock milliseconds in
     * initiateElection, and a peer adopts a higher incoming ID in electLeaderMessage. Only stage-2
     * votes carrying exactly this ID are stored for counting.
     */
    private long electionID = 0;




    /** Create a new SolarNet collaborator object. */
    public SolarNetCollaborator()
    {
        /* Work out our hostname. */

        if (SolarNetServer.hostname != null) {
            // A hostname already configured on SolarNetServer takes precedence over the local
            // lookup.
            myHostname = SolarNetServer.hostname;
        } else {
            InetAddress my_address = null;
            try {
                my_address = InetAddress.getLocalHost();
                String hn = my_address.getHostName();
                // Keeps only the first label of the host name, so node3.pool.local becomes node3.
                // A name with no dot, or one that starts with a dot (indexOf returns 0), is kept
                // whole. joinSolarNet matches this short form against ServerState.name.
                if (hn.indexOf('.') > 0) {
                    hn = hn.substring(0, hn.indexOf('.'));
                }
                myHostname = hn;
            } catch (UnknownHostException ex) {
                logWithLeader(LOG_ID, ex);
                // If the lookup fails the name becomes the literal unknown, and joinSolarNet then
                // looks for a state document under that name.
                myHostname = "unknown";
            }
        }
    }
    
    /**
     * Adds a peer under the servers monitor unless an equal one is already present. The membership
     * test uses ServerPoolServer.equals.
     */
    public void addServer(ServerPoolServer server) {
        synchronized(servers) {
            if ( !servers.contains(server) ) {
                servers.add(server);
            }
        }
    }
    
    /**
     * Removes a peer under the same monitor; refreshOtherServerStates calls it when a host's state
     * document has disappeared.
     */
    public void removeServer(ServerPoolServer server) {
        synchronized(servers) {
            servers.remove(server);
        }
    }
    
    /**
     * Returns a copy taken under the monitor, so callers can iterate, block on network calls or
     * add and remove servers without holding the lock. Each call makes a new copy, so two calls in
     * one method can see different membership.
     */
    public List<ServerPoolServer> getServers() {
        ArrayList<ServerPoolServer> list;
        synchronized(servers) {
            list = new ArrayList<ServerPoolServer>(servers);
        }
        return list;
    }

    /** main loop: connect to any servers we can't currently reach, keep our server state fresh and
     *  handle leadership and assignments. */
    @Override
    public void run()
    {
        // The pruning loop runs on its own thread, so its minute-long sleeps never hold up the
        // one-second main loop.
        new Thread(this::refreshOtherServerStates, "Collaborator-refresh").start();

        while(true) {
            try {

                /* Make sure we can reach everyone. */
                ensureConnectionsToServers();
                // Paces the loop at about one pass per second, plus however long the connection
                // waits took.
                Utilities.sleep(1000);
            
                // Ten seconds in nanoseconds. lastRefreshedOurServerState starts 30 seconds in the
                // past, so the first pass refreshes at once. Later passes refresh about every ten
                // seconds, which keeps our timestamp well inside the 30-second window that
                // calculateWhoShouldBeLeader applies to candidates.
                if ((System.nanoTime() - lastRefreshedOurServerState) > 10000000000L) {
                    refreshServerStateInDatabase();
                }

                /* If we aren't in a minority: */
                if (checkIfWereInTheMajority()) {


                    // Corrects the local idea of the leader from the LeaderRecord document before
                    // the branches below decide whether this server acts as leader or follower.
                    doubleCheckWhoTheLeaderIs();



                    /* If we believe that we are the leader: */
                    if (weAreTheLeader) {

                        /* Re-assign the units of any down servers. */
                        for (ServerPoolServer server : getServers()) {
                            // A peer counts as down only when it is not us, is not reachable and
                            // still holds assignments. Its assignments are cleared at the end,
                            // which makes the test false on the next pass, so each outage is
                            // handled once. getCurrentAssignments is read before clearAssignments,
                            // so assignOrganizations still receives the down server's full list.
                            if ((server != us) && !server.reachable() && (server.getAssignmentCount() > 0)) {
                                logWithLeader(LOG_ID, "%s is down, re-assigning its units.", server.hostname);
                                MsgServerIsDown msg = new MsgServerIsDown();
                                msg.hostname = server.hostname;
                                broadcast(msg);
                                server.disconnect();
                                synchronized (assigningLock) {
                                    assignOrganizations(server.getCurrentAssignments());
                                }
                                server.clearAssignments();
                                logWithLeader(LOG_ID, "finished with server-reassigned for the units that belonged to down server %s", server.hostname);
                            }
                        }

                        /* If the rebalance period has elapsed: */
                        if (System.nanoTime() - lastRebalancedTime > REBALANCE_PERIOD) {
                            /* Do the rebalancing. */
                            logWithLeader(LOG_ID, "Kicking off periodic rebalancing.");
                            // balanceAssignedOrganizations resets lastRebalancedTime itself, so
                            // this runs once per five-minute period.
                            balanceAssignedOrganizations();
                        }

                    } else { // if we are NOT the leader

                        /* If we can reach the leader, or it's been less than 10 seconds since we woke up, or if we are electing a leader: */
                        boolean elected_leader = false;
                        // A follower does nothing here when the leader is reachable, when it woke
                        // less than ten seconds ago, or while an election is open. Otherwise it
                        // treats the leader as lost and holds an election.
                        if (((leader != null) && leader.reachable()) ||
                                (System.nanoTime() - SolarNetServer.wakeUpTime) <= ELECTION_GRACE_PERIOD || 
                                inElection()) {

                            /* If we haven't had an election for over 5 minutes, do another one. */
                            if (System.nanoTime() - lastElectionTime > 300000000000L) {
                                logWithLeader(LOG_ID, "It's been a while since our last election, holding another one.");
                                requestElection(false);
                            }

                        } else {
                            logWithLeader(LOG_ID, "We can't reach the leader (%s), holding an election.", leader == null ? "[null]" : leader.hostname);
                            // requestElection runs the vote on this thread, and electLeader alone
                            // can take about eleven seconds. The polling that follows also covers
                            // an election that a peer's message started on another thread. It is
                            // bounded, because inElection() turns false when an election finishes
                            // or 20 seconds after it began.
                            requestElection(false);
                            Utilities.sleep(1000);
                            while (inElection()) {
                                Utilities.sleep(500);
                            }
                            // Marks that this pass held an election. That suppresses the
                            // rebalancing request below, because a server that takes over as
                            // leader already runs assignUnassignedOrganizations. Assignments are
                            // queried only once, because queryAssignments sets queriedAssignments.
                            // Rebalancing is requested at most once per leader object, because
                            // requestRebalancing clears haventRequestedRebalancing.
                            elected_leader = true;
                        }

                        /* If we are active, and we have a leader, and that leader is reachable, and we haven't queried for our assignments yet: */
                        if (SolarNetServer.activeServer &&
                                (leader != null) && leader.reachable() && !SolarNetServer.queriedAssignments) {

                            /* Query our assignments. */
                            queryAssignments(60000);

                            /* If we didn't just hold an election and we haven't requested rebalancing from the leader yet: */
                            if (us.active && !elected_leader && leader.haventRequestedRebalancing) {
                                /* Ask the leader to rebalance. */
                                requestRebalancing(false);
                            }
                        }
                    }
                }
            } catch (Exception | Error ex) {
                // Any Exception or Error from a pass is logged and the loop backs off for five
                // seconds instead of ending the thread, so the collaborator keeps running after a
                // failed pass.
                logWithLeader(LOG_ID, "Error in main SolarNet loop! ", ex);
                Utilities.sleep(5000);
            }
        }
    } // run()
    
    private void doubleCheckWhoTheLeaderIs() {
        try {
            // Skipped during an election, because the LeaderRecord can still name the previous
            // leader until the winner saves its own record in takeOverAsLeader.
            if ( !inElection ) {
                LeaderRecord real_leader = LeaderRecord.getRecord();
                // Nothing changes when either side is null or the names match. When the recorded
                // host is not in our server list, the local leader is also left as it was. A match
                // goes through setCurrentLeader, which also updates weAreTheLeader and asks the
                // new leader for assignments.
                if ((real_leader != null) && (leader != null)) {
                    if ( !real_leader.hostname.equals(leader.hostname) ) {
                        logWithLeader(LOG_ID, "Apparently we don't know who the leader is. (Thought it was %s, turns out it's %s.) Fixing that.", leader.hostname, real_leader.hostname);
                        for (ServerPoolServer s : getServers() ) {
                            if ( s.hostname.equals(real_leader.hostname) ) {
                                setCurrentLeader(s);
                                return;
                            }
                        }
                    }
                }
            }

        } catch(Exception | Error ex ) {
            logWithLeader(LOG_ID, ex);
        }
    } // doubleCheckWhoTheLeaderIs()

    /** add a new server state record to the database and create a new ServerPoolServer object for us. */
    public void joinSolarNet()
    {
        // Must run before the main loop starts, because run and the connection handlers use us and
        // myPassword, which are set only here.
        logWithLeader(LOG_ID, "Joining the SolarNet");

                /* Create a shutdown hook which leaves the server pool. */
        Runtime.getRuntime().addShutdownHook( new Thread() {
            @Override
            public void run() {
                // The hook runs at JVM shutdown, so leaveServerPool can hand off leadership and
                // wait for our organizations to be reassigned before the process exits.
                leaveServerPool();
            }
        });

        ServerState my_state = null;
        // Every stored state document other than ours becomes a peer object with a new
        // RemoteServer. Ours is matched by short hostname and reused so its ObjectId is kept; on
        // first join a new document is created.
        for (ServerState state : SolarNetServer.getMorphiaDS().find(ServerState.class) ) {
            if ( myHostname.equals(state.name) ) {
                my_state = state;
            } else {
                addServer(new ServerPoolServer(this, state, new RemoteServer()));
            }
        }
        if ( my_state == null ) {
            my_state = new ServerState();
            my_state.name = myHostname;
        }

        my_state.address = myHostname;
        my_state.active = SolarNetServer.activeServer;
        my_state.timestamp = System.currentTimeMillis();
        // A new password is generated on every join and stored in our state document.
        // newConnection and newWebserverConnection reject any handshake that does not send this
        // exact value.
        my_state.password = myPassword = generatePassword();

        // maxRAM and cpuCores, together with serversSeen, are the tie-breakers when servers rank
        // leader candidates.
        my_state.maxRAM = Runtime.getRuntime().maxMemory();
        my_state.cpuCores = Runtime.getRuntime().availableProcessors();

        SolarNetServer.getMorphiaDS().save(my_state);
        // Our own ServerPoolServer has no RemoteServer. Comparisons such as server != us depend on
        // this exact object identity throughout.
        addServer( us = new ServerPoolServer(this, my_state, null));
        System.out.println("!!!! Put our state in");

        /* Start our main SolarNet collaborator thread, which connects to the peers in the server pool */
        new Thread(this).start();
    }
    
    public void rejoinSolarNet() {
        // Acts only while dormant. It reconnects every peer and waits for them first, so the
        // majority check below counts fresh reachability.
        if (SolarNetServer.dormant) {
            try {
                for (ServerPoolServer server : getServers()) {
                    // All outgoing connections are started in this loop before the next loop waits
                    // on any of them.
                    server.makeOutgoingConnection();
                }
                for (ServerPoolServer server : getServers()) {
                    server.waitUntilConnected();
                }

                // When the check succeeds while dormant it also calls SolarNetServer.wakeUp, which
                // is why dormancy is tested again below before assignments are queried.
                if (checkIfWereInTheMajority()) {
                    Utilities.sleep(1000);
                    boolean elected_leader = false;
                    // An election is held only if no leader is known. As in the main loop, a
                    // rejoin that held an election skips the rebalancing request.
                    if ( !isThereALeader() ) {
                        requestElection(false);
                        Utilities.sleep(1000);
                        while ( inElection ) {
                            Utilities.sleep(500);
                        }
                        elected_leader = true;
                    }
                    if (SolarNetServer.activeServer) {
                        // don't query the assignments while we are still dormant.
                        if ( !SolarNetServer.dormant ) {
                            queryAssignments(60000);
                            if (us.active && !elected_leader) {
                                    requestRebalancing(false);
                            }               
                        } else {
                            logWithLeader(LOG_ID, "Not querying the assignments because we're dormant.");
                        }
                    }
                } else {
                    logWithLeader(LOG_ID, "aborting rejoin of SolarNet because we're not in the majority.");
                }
            } catch (Exception ex) {
                logWithLeader(LOG_ID, ex);
            }
        } else {
            logWithLeader(LOG_ID, "rejoinSolarNet called while not dormant.");
        }
    }

    /**
     * Sends the request and marks the leader object, so the main loop asks only once per leader.
     * With missingAssignments true the leader resends assignments at once; with false it brings
     * its next periodic rebalance forward (see rebalanceRequested). Does nothing when no leader is
     * known.
     */
    public void requestRebalancing(boolean missingAssignments) {
        if ( leader != null ) {
            logWithLeader(LOG_ID, "Requesting rebalancing.");
            MsgRequestRebalancing msg = new MsgRequestRebalancing();
            msg.missingAssignments = missingAssignments;
            leader.sendMessage(msg, false);
            leader.haventRequestedRebalancing = false;
        }
    }

    /**
     * Builds a 32-character lower-case hex string from 16 SecureRandom bytes. Each byte
     * contributes its low nibble and then its high nibble, so byte 0x3c yields c then 3. Masking
     * with 15 after the shift also handles negative bytes, whose sign extension would otherwise
     * spill into the index.
     */
    private String generatePassword()
    {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for(byte b : bytes) {
            s.append(HEX[b & 15]);
            s.append(HEX[(b >> 4) & 15]);
        }
        return s.toString();
    }

    /**
     * Once a minute, drops every peer whose short hostname no longer has a state document in the
     * database. Exceptions and Errors are logged and the loop continues.
     */
    private void refreshOtherServerStates()
    {
        while(true) {
            try {
                Utilities.sleep(60000);

                HashSet<String> active_servers = new HashSet<String>();
                for (ServerState state : SolarNetServer.getMorphiaDS().find(ServerState.class) ) {
                    active_servers.add(state.name);
                }

                for (ServerPoolServer server : getServers() ) {
                    if (!active_servers.contains(server.hostname)) {
                        removeServer(server);
                    }
                }

            } catch(Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }
    } // refreshOtherServerStates()

    /** hand this connection to the ServerPoolServer object of a known peer, otherwise create a new ServerPoolServer object
     *  to represent this new peer. */
    public void newConnection(ConnectionManagerConnection c)
    {
        logWithLeader(LOG_ID, "Got new peer connection from %s", c.getRemoteAddress());
        try {
            // A ten-second read timeout bounds the handshake. A connection that does not send its
            // hostname and password in time ends in the SocketTimeoutException branch and is
            // closed.
            c.setSoTimeout(10000);
            InputStream in = c.getInputStream();

            // The handshake is two strings in fixed order, hostname first and password second,
            // both read with FileUtils.readUTF.
            String hostname = FileUtils.readUTF(in);
            String password = FileUtils.readUTF(in);

            logWithLeader(LOG_ID, "Got a new peer connection from %s", hostname);

            // A wrong password closes the socket without a reply. The handshake timeout is cleared
            // only after the password matches.
            if ( !myPassword.equals(password) ) {
                c.close();
                logWithLeader(LOG_ID, "    bad password.");
                return;
            }
            c.clearSoTimeout();

            // if we already have an object for this remote host, add the channel to its remote server
            // object. Otherwise create a new ServerPoolServer object to represent this remote server.
            ServerPoolServer new_server = null;
            for (ServerPoolServer server : getServers()) {
                if ( hostname.equals( server.hostname ) ) {
                    new_server = server;
                    break;
                }
            }

            if ( new_server != null ) {
                try {
                    // processingIncomingConnection is set for the whole handoff and reset in
                    // finally, even if newConnection throws. The peer's state document is re-read
                    // by ObjectId from the primary, so the object gets the values saved at the
                    // peer's latest join.
                    new_server.processingIncomingConnection = true;
                    logWithLeader(LOG_ID, "    We already have the ServerPoolServer object for " + hostname);
                    new_server.newConnection(getServerState(new_server.serverState.id), c, false);
                } finally {
                    new_server.processingIncomingConnection = false;
                }
            } else {
                logWithLeader(LOG_ID, "Creating a new ServerPoolServer object for " + hostname);
                ServerState new_server_state = null;
                // A peer can connect before its state document is found here, so the lookup
                // retries once a second, with no limit, until the document appears.
                while ( new_server_state == null ) {
                    new_server_state = SolarNetServer.getMorphiaDS().find(ServerState.class).field("name").equal(hostname).get();
                    if ( new_server_state == null ) {
                        logWithLeader(LOG_ID, "newConnection: Didn't find the server state object, sleeping for a second and trying again.");
                        Utilities.sleep(1000);                        
                    }
                }
                new_server = new ServerPoolServer(this, new_server_state, new RemoteServer(hostname, c));
                this.addServer(new_server);
                System.out.println("@@@@@@@@@@ created a new ServerPoolServer object for " + hostname);
            }
            
            // A newly connected peer learns of our leadership at once instead of waiting for an
            // election.
            if ( weAreTheLeader ) {
                   // If we are the leader, let the other server know.
                MsgImTheLeader leader_msg = new MsgImTheLeader();
                new_server.sendMessage(leader_msg, false);
                logWithLeader(LOG_ID, "    let the new connection know that we're the leader.");
            }

            // A dormant server that just gained a peer asks for an election. requestElection
            // proceeds only if the majority check passes, and passing it also wakes the server.
            if ( SolarNetServer.dormant ) {
                requestElection(false);                
            }

        } catch(java.net.SocketTimeoutException ex) {
            Log.warn(LOG_ID, "SolarNet Server connection failed to authenticate %s", c.getRemoteAddress() );
            c.close();
        } catch(Exception ex) {
            logWithLeader(LOG_ID, ex);
        }
    } // newConnection()

    public void newWebserverConnection(ConnectionManagerConnection c)
    {
        // Authenticates a web server with the same two-string handshake and password as peers,
        // then keeps the connection in webservers. The hostname is only logged, and a wrong
        // password closes the connection silently.
        logWithLeader(LOG_ID, "Got new webserver connection from %s", c.getRemoteAddress());
        try {
            c.setSoTimeout(10000);

            InputStream in = c.getInputStream();

            String hostname = FileUtils.readUTF(in);
            String password = FileUtils.readUTF(in);

            if ( !myPassword.equals(password) ) {
                c.close();
                return;
            }

            c.clearSoTimeout();

            logWithLeader(LOG_ID, "Got webserver connection from %s", hostname);

            WebServerConnection conn = new WebServerConnection();
            conn.newConnection(c);

            webservers.add(conn);

        } catch(java.net.SocketTimeoutException ex) {
            Log.warn(LOG_ID, "Webserver connection failed to authenticate %s", c.getRemoteAddress() );
            c.close();
        } catch(Exception ex) {
            logWithLeader(LOG_ID,  ex);
        }
    }

    /** Make sure we are connected to all of our peers. */
    private void ensureConnectionsToServers()
    {
        ArrayList<ServerPoolServer> toWaitFor = new ArrayList<ServerPoolServer>();
            
        for (ServerPoolServer server : getServers()) {
            // Only peers that are neither reachable nor already connecting are touched. The old
            // connection is shut down before the new outgoing one is made, and a failure for one
            // peer is logged without affecting the others.
            if (!server.reachable() && !server.tryingToConnect()) {
                try {
                    server.shutDownConnection();
                    server.makeOutgoingConnection();
                    toWaitFor.add(server);
                } catch (Exception | Error ex) {
                    logWithLeader(LOG_ID, ex);
                }
            }
        }
        
        // Waiting starts only after every reconnect in the loop above has been started.
        for ( ServerPoolServer server : toWaitFor ) {
            server.waitUntilConnected();
        }
    }

    private void broadcast(CarrierControlPacket msg)
    {
        // Sends to every server in the list, including our own entry; sendToEveryoneElse is the
        // variant that skips us.
        for(ServerPoolServer server : getServers()) {
            server.sendMessage(msg, false);
        }
    }

    boolean isThereALeader()
    {
        // True if we hold the leadership or know any leader object, whether or not that leader is
        // reachable.
        return weAreTheLeader || (leader != null);
    }

    /** Check and see if we are part of the majority, this can be used to detect if we are in a minority partition of a split database cluster. */
    private boolean checkIfWereInTheMajority()
    {
        /* count how many known servers we can reach. */
        int reachable_count = 0;
        // Counts the reachable entries in the list. More than half must be reachable, using
        // integer division: with 5 servers 5/2 is 2, so 3 are needed; with 4 servers 3 are also
        // needed.
        for (ServerPoolServer server : getServers()) {
            if (server.reachable()) {
                reachable_count++;
            }
        }

        /* pretend that we can reach every server when running solo */
        if ( RUN_SOLO_FILE.exists() ) {
            reachable_count = Integer.MAX_VALUE;
        }

        /* if we can reach more than half of the servers, then we are in the majority */
        if ( reachable_count > getServers().size() / 2 ) {
            // Passing the check while dormant wakes the server through SolarNetServer.
            if (SolarNetServer.dormant) {
                SolarNetServer.wakeUp();
            }
            return true;

        } else { // if we're in a minority, then go dormant

            logWithLeader(LOG_ID, "checkIfWereInTheMajority: reachable_count == " + reachable_count + " out of " + getServers().size());
            // Failing the check puts an awake server to sleep. Every caller of this method,
            // requestElection included, can therefore change the server's mode as a side effect.
            if (!SolarNetServer.dormant) {
                SolarNetServer.goDormant();
            }
            return false;
        }
    } // checkIfWereInTheMajority()

    /** Go dormant: drop all organization assignments and give up any leadership. */
    public void goDormant()
    {
        // Drops every organization's assignment and every server's assignment list. Each server is
        // flagged so a rebalancing request is sent again after waking. weAreTheLeader is cleared
        // so this server stops acting as leader, while the leader field keeps its value.
        logWithLeader(LOG_ID, "Going Dormant.");
        
        for(Organization org : SolarNetServer.organizations.values()) {
            org.assign(null, null);
        }
        for(ServerPoolServer server : getServers()) {
            server.clearAssignments();
            server.haventRequestedRebalancing = true;
        }
        weAreTheLeader = false;

    }

    public void wakeUp()
    {
        // Only logs; rejoinSolarNet and the main loop's follower branch restore leadership and
        // assignments.
        logWithLeader(LOG_ID, "Waking up.");
    }

    /** Request an election to pick a group leader, if we are in the majority of the server pool.
     * @param shuttingDown if we are shutting down  */
    private void requestElection(boolean shuttingDown)
    {
        // Both steps run on the calling thread, so the caller blocks for the whole vote. The
        // shuttingDown flag travels in the stage-0 message and makes peers join even inside their
        // 30-second cool-down.
        if (checkIfWereInTheMajority()) {
            initiateElection(shuttingDown);
            electLeader();
        } else if ( RUN_SOLO_FILE.exists() ) {
            int reachable = 0;
            for( ServerPoolServer server : getServers() ) {
                if ( server.reachable() ) {
                    reachable++;
                }
            }
            if ( reachable <= 1 ) {
                electLeader(); // hold an election on our own if we can't reach a single other server.                
            }
        }
    }

    /** sets the inElection flag and sends out an election message to all peers. */
    private void initiateElection(boolean shuttingDown)
    {
        boolean initiate = false;
        
        /* if we aren't already in an election: */
        synchronized (electingLeaderLock) {
            // The check and the setting of inElection, electionID and lastElectionTime happen
            // together under electingLeaderLock. If two threads race, only one sends the opening
            // message; both still go on to electLeader with the shared electionID.
            if ( !inElection() ) {
                initiate = true;
                inElection = true;
                // Wall-clock milliseconds give an ID that peers can compare: electLeaderMessage
                // adopts an incoming ID only when it is greater than the one it holds.
                electionID = System.currentTimeMillis();
                lastElectionTime = System.nanoTime();
            }
        }

        /* initiate the election by sending out an election message with the WANT_ELECTION stage of the protocol. */
        if (initiate) {
            // Refreshing our state document first stores a fresh timestamp and current canBeLeader
            // and serversSeen values, which calculateWhoShouldBeLeader reads from the database on
            // every server.
            refreshServerStateInDatabase();
            Log.info(LOG_ID, "Sending the election message with the WANT_ELECTION stage.");
            MsgElectLeader msg = new MsgElectLeader();
            // Stage 0 opens the election; the message carries the new ID both as electionID and as
            // timestamp.
            msg.stage = 0;
            msg.electionID = electionID;
            msg.timestamp = msg.electionID;
            msg.shuttingDown = shuttingDown;
            sendToEveryoneElse(msg, false, true);
        }
    }

    /** pick the server which should be the leader and send our vote to all of our peers.
     *  if more than half of the server pool voted for us, tell them that we accept and take over as leader. */
    private void electLeader()
    {
        try {
            
            if (debug) logWithLeader(LOG_ID, "electLeader()");

            /* Wait for a second to try and make sure everyone is on the same page. */
            Utilities.sleep(1000);

            /* Work out who we think should be the leader. */
            ServerPoolServer preferredCandidate = calculateWhoShouldBeLeader(null);
            if (preferredCandidate == null) {
                logWithLeader(LOG_ID, "We do not have a viable candidate for leader, aborting election.");
                return;
            }
            
            if (debug) logWithLeader(LOG_ID, "Our preferred candidate is %s", preferredCandidate.hostname);
            // Our vote is a stage-2 message that names a candidate by hostname under the current
            // electionID. A peer stores it only if its own electionID matches, and each server's
            // electLeader counts only the votes that name itself.
            MsgElectLeader msg = new MsgElectLeader();
            msg.electionID = electionID;
            msg.leaderName = preferredCandidate.hostname;
            msg.timestamp = System.currentTimeMillis();
            msg.stage = 2;
            msg.shuttingDown = leavingServerPool;
            sendToEveryoneElse(msg, false, true);
            
            long wait_start = System.nanoTime();
            synchronized (electingLeaderLock) {
                // Waits in half-second slices until at least half of the other servers have voted
                // in this election, or ten seconds have passed; the votes are counted either way.
                // wait releases the monitor, so electLeaderMessage can store incoming votes and
                // wake this loop early with notifyAll.
                while ( dontHaveConcensusInElection() && System.nanoTime() - wait_start < 10000000000L ) { // don't wait if we've already waited for too long
                    try {
                        electingLeaderLock.wait(500);
                    } catch (Exception ex) {
                        logWithLeader(LOG_ID, ex);
                    }
                }
            }
            if (debug) logWithLeader(LOG_ID, "Done waiting for other servers to vote.");

            // count the recent votes for us, including our own. 
            int count = 0;

            // A peer's vote counts for us when its latest stored message is stage 2, is at most 20
            // seconds old by wall clock and names our hostname. Votes from earlier elections fall
            // out through that window. Our own vote counts when our preferred candidate is us.
            long now = System.currentTimeMillis();
            for (ServerPoolServer server : getServers()) {
                if (server == us) {
                    if (preferredCandidate == us) {
                        count++;
                    }
                } else {
                    MsgElectLeader m;
                    synchronized(electingLeaderLock) {
                        m = lastElectLeaderMessage.get(server.hostname);
                    }
                    if ((m != null) && (m.stage == 2) && Utilities.between(now - m.timestamp, 0, ELECTION_WINDOW ) ) {
                        if ( us.hostname.equals(m.leaderName) ) {
                            count++;
                            if (debug) logWithLeader(LOG_ID, "    %s has voted for us as leader", server.hostname);
                        } else {
                            if (debug) logWithLeader(LOG_ID, "    %s's vote is %s", server.hostname, m);
                        }
                    } else {
                        if (debug) logWithLeader(LOG_ID, "    %s hasn't voted! (%s)", server.hostname, m);
                    }
                }
            }

            // Leadership needs a strict majority of the whole list, us included: with 5 servers
            // 5/2 is 2, so 3 votes are needed, for example our own plus two peers. The winner
            // announces itself with MsgAcceptNomination before taking over; a server without a
            // majority leaves leader unchanged.
            if ( count > getServers().size() / 2 ) {
               if (debug) logWithLeader(LOG_ID, "The other servers agreed that we should be the leader.");
                MsgAcceptNomination msg_accept = new MsgAcceptNomination();
                msg_accept.host = this.myHostname;
                sendToEveryoneElse(msg_accept, false, true);
                leader = us;
                takeOverAsLeader();
            }
            
        } catch (Exception | Error ex) {
            logWithLeader(LOG_ID, "Error during election: ", ex);
        } finally {
            /* the election is over. */
            inElection = false;
            if (debug) logWithLeader(LOG_ID, "election finished.");
        }
    } // electLeader()

    /** return true if fewer than half of the other servers have sent a recent vote in the current election. */
    private boolean dontHaveConcensusInElection()
    {
        // Counts the other servers whose stored stage-2 vote carries the current electionID and is
        // under 20 seconds old. Returns true while that count is below half the other servers, by
        // integer division. With 5 servers there are 4 others and 4/2 is 2, so waiting stops after
        // 2 votes. With 2 servers there is 1 other, 1/2 is 0, and waiting stops at once.
        int count = 0;
        for (ServerPoolServer server : getServers() ) {
            if (server == us) continue;
            synchronized(electingLeaderLock) {
                MsgElectLeader msg = lastElectLeaderMessage.get(server.hostname);
                if (    (msg != null) && 
                        (msg.electionID == electionID) && 
                        Utilities.between(System.currentTimeMillis() - msg.timestamp, 0, ELECTION_WINDOW ) &&
                        (msg.stage == 2) ) {
                    count++;
                }
            }
        }
        return count < (getServers().size()-1) / 2;
    }

    private void refreshServerStateInDatabase()
    {
        // try to update our server state in the mongodb cluster but don't throw an exception if we fail.
        try {
            // Updates and saves the same ServerState object that us holds, so the in-memory entry
            // and the stored document match.
            ServerState my_state = us.serverState;
            my_state.active = SolarNetServer.activeServer;
            my_state.timestamp = System.currentTimeMillis();
            my_state.password = myPassword;

            my_state.maxRAM = Runtime.getRuntime().maxMemory();
            my_state.cpuCores = Runtime.getRuntime().availableProcessors();
            // canBeLeader becomes false once leaveServerPool has started, which removes this
            // server from every later candidate ranking.
            my_state.canBeLeader = !leavingServerPool;

            // serversSeen counts all reachable entries in our list and is the second ranking key
            // in calculateWhoShouldBeLeader.
            int servers_we_can_reach = 0;
            for(ServerPoolServer server : getServers() ) {
                if (server.reachable()) {
                    servers_we_can_reach++;
                }
            }

            my_state.serversSeen = servers_we_can_reach;

            SolarNetServer.getMorphiaDS().save(my_state);
        } catch (Exception | Error ex) {
            logWithLeader(LOG_ID, "exception encountered while refreshing our server state in the database: ", ex);
        }
        // Set even when the save failed, so a failing database is retried on the main loop's
        // normal ten-second schedule rather than on every pass.
        lastRefreshedOurServerState = System.nanoTime();
    }

    private boolean didEveryoneVoteForUs()
    {
        boolean agree = true;
        for (ServerPoolServer server : getServers()) {
            if (server.didntVoteForUs()) {
                agree = false;
            }
        }
        return agree;
    }

    private void giveUpLeadership()
    {
        if ( !weAreTheLeader ) return;
        logWithLeader(LOG_ID, "Giving up the leadership.");
        weAreTheLeader = false;
    }

    private void takeOverAsLeader()
    {
        // Runs only on the change into leadership. Current assignments are queried from active
        // reachable servers, with an acceptable delay of 500, before any organization is
        // reassigned.
        if ( !weAreTheLeader ) {
            weAreTheLeader = true;
            logWithLeader(LOG_ID, "We were just elected leader.");
            System.out.println("######## Taking over as the leader.");
            queryAssignments(500);
            try {
                // record in the database that we are the leader.
                LeaderRecord r = new LeaderRecord();
                r.hostname = this.myHostname;
                r.timestamp = System.currentTimeMillis();
                SolarNetServer.getMorphiaDS().save(r);
            } catch (Exception | Error ex) {
                logWithLeader(LOG_ID, ex);
            }

            /* Clear the assigned server of any organization whose server cannot be reached. */
            try {
                // Organizations held by an unreachable server are detached, so
                // assignUnassignedOrganizations below treats them as unassigned. Each organization
                // is guarded separately, so one failure does not stop the rest.
                for (Organization org : SolarNetServer.organizations.values()) {
                    try {
                        if ((org.assignedServer != null) && !org.assignedServer.reachable()) {
                            org.assignedServer = null;
                        }
                    } catch (Exception ex) {
                        logWithLeader(LOG_ID, ex);
                    }
                }
            } catch (Exception ex) {
                logWithLeader(LOG_ID, ex);
            }

            assignUnassignedOrganizations();

            System.out.println("######## Done taking over as the leader.");
        }
    }

    private void queryAssignments(int acceptableDelay)
    {
        // queriedAssignments is set first, which keeps the main loop from querying again. Only
        // active reachable servers are asked. The loop waits on the shared checkpoint until
        // allServersAssigned holds or the checkpoint reports it has expired, so acceptableDelay
        // bounds how long the caller is held.
        SolarNetServer.queriedAssignments = true;
        Checkpoint checkpoint = new Checkpoint(acceptableDelay);
        for (ServerPoolServer server : getServers()) {
            if ( server.active && server.reachable() ) {
                server.requestOrganizationAssignments(checkpoint);
            }
        }
        while ((!allServersAssigned()) && !checkpoint.expired()) {
            checkpoint.waitForCompletion();
        }
    }

    private boolean haveAssignments()
    {
        synchronized(us.assignments) {
            return us.assignments.size() > 0;
        }
    }

    private boolean allServersAssigned()
    {
        // True when every active reachable server has set receivedAssignments; inactive or
        // unreachable servers are ignored, and an empty list yields true.
        boolean result = true;
        for (ServerPoolServer server : getServers()) {
            if ((server.active && server.reachable()) && !server.receivedAssignments) {
                result = false;
            }
        }
        return result;
    }

    /** find any enabled organizations that do not have an assigned server and assign them to the server which is
     *  currently most under-loaded. */
    private void assignUnassignedOrganizations()
    {
        // The candidates are enabled organizations with no assignedServer; disabled organizations
        // are never assigned here.
        ArrayList<Organization> unassigned = new ArrayList<Organization>();
        for (Organization org : SolarNetServer.organizations.values()) {
            if (org.enabled && (org.assignedServer == null)) {
                unassigned.add(org);
            }
        }
        /* drop any organization that a server already has in its assignments. */
        for (Organization org : new ArrayList<Organization>(unassigned)) {
            for (ServerPoolServer server : getServers()) {
                synchronized(server.assignments) {
                    if (server.assignments.contains(org)) {
                        unassigned.remove(org);
                    }
                }
            }
        }
        logWithLeader(LOG_ID, "Assigning unassigned organizations %s", unassigned);
        // assignOrganizations takes assigningLock itself, so this caller does not need to.
        assignOrganizations(unassigned);
    }
    
    private void balanceAssignedOrganizations()
    {
        // Stamped at the start, so run's five-minute timer restarts even if this pass throws.
        lastRebalancedTime = System.nanoTime();
            
        ArrayList<Organization> orgs_to_reassign = new ArrayList<Organization>();

        /* calcuate the total score for all the reachable servers */
        int total_capacity = calculateTotalServerPoolCapacityScore();

        /* calculate the relative capacity of the servers. */
        double maximum_capacity = 0.0;
        // Relative capacity is each reachable active server's share of the total capacityScore,
        // divided by the largest share. For example, scores 30, 20 and 10 give shares 0.5, 0.333
        // and 0.167, which normalise to 1.0, 0.667 and 0.333.
        for (ServerPoolServer server : getServers()) {
            if (server.reachable() && server.active) {
                double relative_capacity = (double) server.capacityScore / (double) total_capacity;
                server.relativeCapacity = relative_capacity;
                maximum_capacity = Math.max( maximum_capacity, relative_capacity );
            }
        }
        /* now normalize the relative capacities so that the server with the most capacity has a capacity score of 1.0.
                           1 point == the capacity of the biggest server. */
        for (ServerPoolServer server : getServers()) {
            if (server.reachable() && server.active) {
                server.relativeCapacity /= maximum_capacity;
            }
        }


        // Refreshes currentLoad on every reachable active server before the ratios are taken.
        calculateEachServersCurrentLoad();


        double min_load_to_capacity = Double.MAX_VALUE;
        int reachable_active_count = 0;


        /* calculate the average load to capacity ratio */
        double total_load_to_capacity = 0;
        for ( ServerPoolServer server : getServers() ) {
            if (server.reachable() && server.active) {
                // load_to_capacity is currentLoad divided by relative capacity, so a server with
                // half the largest server's capacity looks twice as loaded for the same work: load
                // 0.2 on capacity 0.5 gives 0.4.
                server.load_to_capacity = server.currentLoad / server.relativeCapacity;
                total_load_to_capacity += server.load_to_capacity;
                reachable_active_count++;

                min_load_to_capacity = Math.min(min_load_to_capacity, server.load_to_capacity);

                if (debug) logWithLeader(LOG_ID, "    " + server.hostname + "'s load-to-capacity == " + server.load_to_capacity );
            }
        }

        // Averaged over reachable active servers only.
        double average_load_to_capacity = total_load_to_capacity / reachable_active_count;

        if (debug) logWithLeader(LOG_ID, "average load-to-capacity == %f", average_load_to_capacity);


        /* take organizations away from servers whose load-to-capacity is more than 1.3 times the average */
        for ( ServerPoolServer server : getServers()) {
            // Only servers above 1.3 times the average give up organizations. The number taken is
            // the organization total times the excess, rounded down and capped at the server's
            // list size. With 40 organizations, a ratio of 0.5 and an average of 0.35, 0.5 exceeds
            // 0.455, so floor(40 × 0.15) = 6 organizations are taken.
            if ((server.reachable() && server.active) && (server.load_to_capacity > (1.3 * average_load_to_capacity)) ) {
                int unit_count_to_reassign = Math.min( server.assignments.size(), (int)Math.floor( SolarNetServer.organizations.size() * (server.load_to_capacity - average_load_to_capacity) ) );

                logWithLeader(LOG_ID, "server %s has a load-to-capacity of %.4f which is %.4f more than the average of %.4f which means that we are going to rebalance %d organizations",
                           server.hostname,
                           server.load_to_capacity,
                           server.load_to_capacity - average_load_to_capacity,
                           average_load_to_capacity,
                           unit_count_to_reassign);

                // Organizations are taken from the front of the server's list; assignOrganizations
                // appends new ones at the end.
                for(int i=0; i<unit_count_to_reassign; i++) {
                    orgs_to_reassign.add( server.assignments.remove(0) );
                }
            }
        }

        /* also pick up organizations that aren't in their assigned server's assignments */
        for (Organization organization : SolarNetServer.organizations.values()) {
            // An organization whose assignedServer is null, or whose server does not list it, is
            // also added once, so this pass also repairs mismatched assignments.
            // assignOrganizations then places all of them by lowest load-to-capacity.
            if ((organization.assignedServer == null) || !organization.assignedServer.assignments.contains(organization)) { 
                if (!orgs_to_reassign.contains(organization) ) {
                    orgs_to_reassign.add(organization);
                }
            }
        }

        logWithLeader(LOG_ID, "Rebalancing %s", orgs_to_reassign);
        
        assignOrganizations(orgs_to_reassign);
    }

    /** assigns the list of organizations to the various ServerPoolServer objects and then sends out our current assignments
     *  to the peers in the server pool. */ 
    private void assignOrganizations(List<Organization> listOfOrgsToAssign)
    {
        List<Organization> organizationsToAssign;
        // The caller's list is copied under its own monitor, so later changes to that list do not
        // affect this pass.
        synchronized ( listOfOrgsToAssign ) {
            organizationsToAssign = new ArrayList<Organization>(listOfOrgsToAssign);
        }
        ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
        // Java monitors are reentrant, so callers that already hold assigningLock, such as run,
        // serverWantsToLeave and weCreatedAnOrganization, can call in without deadlocking. All
        // assignment changes pass through this lock.
        synchronized(assigningLock) {
            logWithLeader(LOG_ID, "assignOrganizations(" + Arrays.toString(organizationsToAssign.toArray()) + ")");

            /* calcuate the total score for all the reachable servers */
            int total_capacity = calculateTotalServerPoolCapacityScore();

            /* calculate the relative capacity of the servers. */
            double maximum_capacity = 0.0;
            // Same capacity normalisation as in balanceAssignedOrganizations, redone here so the
            // current reachable active servers are used.
            for (ServerPoolServer server : getServers()) {
                if (server.reachable() && server.active) {
                    double relative_capacity = (double) server.capacityScore / (double) total_capacity;
                    server.relativeCapacity = relative_capacity;
                    maximum_capacity = Math.max( maximum_capacity, relative_capacity );
                }
            }
            /* now normalize the relative capacities so that the server with the most capacity has a capacity score of 1.0.
                           1 point == the capacity of the biggest server. */
            for (ServerPoolServer server : getServers()) {
                if (server.reachable() && server.active) {
                    server.relativeCapacity /= maximum_capacity;
                }
            }

            calculateEachServersCurrentLoad();


            // Greedy placement: each organization goes to the reachable active server with the
            // lowest currentLoad divided by relative capacity, and the first server in list order
            // wins a tie. That server's load is recalculated straight after, so the next
            // organization sees it. For example, loads 0.4 and 0.3 on capacities 1.0 and 0.5 give
            // 0.4 and 0.6, so the first server is chosen.
            for (Organization org : organizationsToAssign) {
                double lowest_load_to_capacity = Double.MAX_VALUE;
                ServerPoolServer assignee = null;

                for ( ServerPoolServer server : getServers() ) {
                    if (server.reachable() && server.active ) {
                        double load_to_capacity = server.currentLoad / server.relativeCapacity;
                        if ( load_to_capacity < lowest_load_to_capacity ) {
                            lowest_load_to_capacity = load_to_capacity;
                            assignee = server;
                        }
                    }
                }
                if (assignee != null) {

                    // A WaitLock is created for each placed organization and passed to org.assign;
                    // the method waits on all of them after the assignments are sent.
                    WaitLock lock = new WaitLock();
                    locks.add(lock);

                    if (assignee.assignments == null) assignee.assignments = new ArrayList<Organization>();
                    synchronized (assignee.assignments) {
                        if (!assignee.assignments.contains(org)) {
                            assignee.assignments.add(org);
                        }
                    }

                    // The organization is removed from its previous server's list, so it is listed
                    // only under its new server.
                    if ((org.assignedServer != null) && (org.assignedServer != assignee)) {
                        org.assignedServer.assignments.remove(org);
                    }

                    org.assign(assignee, lock);
                    assignee.calculateCurrentLoad();

                    if ( debug ) logWithLeader(LOG_ID, "assigned " + org + " to " + assignee);
                } else {
                    logWithLeader(LOG_ID, "Unable to find a server to which to assign the organization %s", org);
                }
            }

            try {
                // make sure that no organization is assigned to multiple servers.
                IdentityHashMap<Organization, Boolean> seen = new IdentityHashMap<Organization, Boolean>(SolarNetServer.organizations.size() + 10);
                for ( ServerPoolServer server : getServers() ) {
                    for (Organization org : new ArrayList<Organization>(server.assignments)) {
                        if ( seen.containsKey(org) ) {
                            logWithLeader(LOG_ID, "assignOrganizations: Removing duplicate organization %s from %s", org.name, server.hostname);
                            server.assignments.remove(org);
                        } else {
                            seen.put(org, true);
                        }
                    }
                }
            } catch (Exception | Error ex) {
                logWithLeader(LOG_ID, "Error while removing duplicates: ", ex);
            }
        }

        // Sent after assigningLock is released. Each lock is then waited on in turn for up to 30
        // seconds.
        sendOrganizationAssignments();
        
        for(WaitLock lock : locks) {
            lock.waitUntilFinished(30000);
        }
        logWithLeader(LOG_ID, "finished assigning organizations.");
    }

    private void sendOrganizationAssignments()
    {
        // Sends every server, us included, its full list of organization ids with assignment set
        // to true; an inactive server is sent an empty list. The log line maps ids back to names
        // and prints [unknown?] for ids missing from SolarNetServer.organizations.
        if (debug) logWithLeader(LOG_ID, "Sending assignments to the server pool.");
        for(ServerPoolServer server : getServers()) {
            MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
            msg.host = server.hostname;
            msg.assignment = true;
            ArrayList<String> list = new ArrayList<String>();
            if (server.active) {
                synchronized(server.assignments) {
                    for (Organization org : server.assignments) {
                        list.add(org.id.toString());
                    }
                }
            }
            msg.assignments = list;

            server.sendMessage(msg, false);
            StringBuilder sb = new StringBuilder();
            for(String org_id : msg.assignments) {
                if (SolarNetServer.organizations.get(org_id) != null) {
                    sb.append(SolarNetServer.organizations.get(org_id).name).append(", ");
                } else {
                    sb.append("[unknown?], ");
                }
            }
            if (debug) logWithLeader(LOG_ID, "    sending %s assignments: [%s]", server.hostname, sb);
        }
    }

    private int calculateTotalServerPoolCapacityScore()
    {
        // Sums capacityScore over reachable active servers; both capacity normalisations divide
        // each server's score by this total.
        int total = 0;
        for (ServerPoolServer server : getServers()) {
            if ( server.reachable() && server.active ) {
                total += server.capacityScore;
            }
        }
        return total;
    }

    private void calculateEachServersCurrentLoad()
    {
        for (ServerPoolServer server : getServers()) {
            if (server.reachable() && server.active) {
                server.calculateCurrentLoad();
            }
        }
    }

    public void electLeaderMessage(String hostname, MsgElectLeader msgElectLeader)
    {
        if (debug) logWithLeader(LOG_ID, "Received election message from %s: %s", hostname, msgElectLeader);
        // Stage-2 votes for the current election are stored under the sender's hostname, so only
        // each host's latest vote is kept, and notifyAll wakes electLeader's wait loop. A stage-2
        // vote for another election is logged and then falls through to the join test below.
        if (msgElectLeader.stage == 2) {
            if (msgElectLeader.electionID == electionID) {
                if (debug) logWithLeader(LOG_ID, "Received leader election from %s: %s", hostname, msgElectLeader);
                synchronized (electingLeaderLock) {
                    lastElectLeaderMessage.put( hostname, msgElectLeader );
                    electingLeaderLock.notifyAll();
                }
                return;
            } else {
                Log.warn(LOG_ID, "Election ID is %d but got an election message with ID %d", electionID, msgElectLeader.electionID);
            }
        }
        synchronized(electingLeaderLock) {
            // Operator precedence groups this as (stage 0 or 1, and more than 30 seconds since our
            // last election, and a higher election ID) or shuttingDown. A message from a leaving
            // peer therefore always starts an election here, even a stage-2 one.
            boolean enter_election = ((msgElectLeader.stage == 0) || (msgElectLeader.stage == 1)) &&
                                ((System.nanoTime() - lastElectionTime) > MIN_TIME_BETWEEN_ELECTIONS * 1000000L) &&
                                (msgElectLeader.electionID > electionID) ||
                                (msgElectLeader.shuttingDown);
            if ( enter_election ) {
                if (debug && msgElectLeader.shuttingDown) {
                    logWithLeader(LOG_ID, "Peer %s is shutting down and needs us to do an election.", hostname);
                } else if (debug) {
                    logWithLeader(LOG_ID, "Peer %s requested an election, going with it. (%d > %d)", hostname, (System.nanoTime() - lastElectionTime) / 1000000L, MIN_TIME_BETWEEN_ELECTIONS );
                }
                // Adopting the peer's electionID lets our stage-2 vote match theirs. electLeader
                // runs on a new thread because it sleeps and waits for votes for up to about
                // eleven seconds.
                inElection = true;
                electionID = msgElectLeader.electionID;
                lastElectionTime = System.nanoTime();
                new Thread() {
                    @Override
                    public void run() {
                        electLeader();
                    }
                }.start();
            } else {
                if (debug) logWithLeader(LOG_ID, "Ignoring peer %s's request for an election. inElection = %b, stage == %s, %dms",
                                                            hostname,
                                                            inElection,
                                                            msgElectLeader.getStageName(),
                                                            ( (System.nanoTime() - lastElectionTime) / 1000000L ) 
                                        );
                // A refused request still refreshes our state document, which keeps our timestamp
                // current for the requester's ranking.
                this.refreshServerStateInDatabase();
            }
        }
    }


    private boolean inElection()
    {
        // The flag counts only for 20 seconds after lastElectionTime, so an election flag that was
        // never cleared stops blocking new elections.
        synchronized(electingLeaderLock) {
            return inElection && ((System.nanoTime() - lastElectionTime) / 1000000L) < ELECTION_WINDOW;
        }
    }

    public void acceptNomination(ServerPoolServer remoteHost, MsgAcceptNomination msgAcceptNomination)
    {
        // The sender of the acceptance becomes leader even if the host named in the message is
        // different; that case is only logged. The checkpoint, when one is set, is told it might
        // be done.
        logWithLeader(LOG_ID, "We got a leadership acceptance from " + remoteHost);
        this.noLeader = false;
        if (!remoteHost.hostname.equals(msgAcceptNomination.host)) {
            logWithLeader(LOG_ID, "We got a leadership acceptance from %s for %s. WTF?", remoteHost.hostname, msgAcceptNomination.host);
        }
        leader = remoteHost;
        if ( leader != us ) {
            weAreTheLeader = false;
        }
        if (electionCheckpoint != null) {
            electionCheckpoint.mightBeDone();
        }
    }

    private ServerPoolServer calculateWhoShouldBeLeader(String exclude)
    {
        Query<ServerState> query = SolarNetServer.getMorphiaDS().createQuery(ServerState.class);
        // Reads from the primary rather than a possibly lagging secondary, so the freshest state
        // documents are ranked.
        query.useReadPreference(ReadPreference.primary());
        ServerState leadingCandidate = null;
        for(ServerState candidate: query.fetch()) {
            // Only documents refreshed in the last 30 seconds with canBeLeader set are considered.
            // The ranking keys, in order: active beats inactive, then more serversSeen, more
            // cpuCores, more maxRAM, and last the name that sorts first ignoring case. For two
            // active servers that both see 3 servers and have 8 cores, the one with more maxRAM
            // wins; if that is equal too, alpha beats beta.
            if (((System.currentTimeMillis() - candidate.timestamp) < SERVER_STATE_WINDOW) && (candidate.canBeLeader)) {
                if (debug) logWithLeader(LOG_ID, "Considering %s as leader.", leadingCandidate != null ? leadingCandidate.name : "[host is null]");
                if (leadingCandidate == null) {
                    leadingCandidate = candidate;
                    if (debug) logWithLeader(LOG_ID, "    defaulting to %s", leadingCandidate.name);
                    continue;
                } else if (candidate.active && !leadingCandidate.active) {
                    if (debug) logWithLeader(LOG_ID, "    switching to %s because it is active.", candidate.name);
                    leadingCandidate = candidate;
                } else if (candidate.active != leadingCandidate.active) {
                    continue;
                } else if (candidate.serversSeen > leadingCandidate.serversSeen) {
                    if (debug) logWithLeader(LOG_ID, "    switching to %s because it sees %d servers.", candidate.name, candidate.serversSeen);
                    leadingCandidate = candidate;
                } else if (candidate.serversSeen != leadingCandidate.serversSeen) {
                    continue;
                } else if (candidate.cpuCores > leadingCandidate.cpuCores) {
                    if (debug) logWithLeader(LOG_ID, "    switching to %s because it has %d CPU cores", candidate.name, candidate.cpuCores);
                    leadingCandidate = candidate;
                } else if (candidate.cpuCores != leadingCandidate.cpuCores) {
                    continue;
                } else if (candidate.maxRAM > leadingCandidate.maxRAM) {
                    if (debug) logWithLeader(LOG_ID, "    switching to %s because it has %d max RAM", candidate.name, candidate.maxRAM);
                    leadingCandidate = candidate;
                } else if (candidate.maxRAM != leadingCandidate.maxRAM) {
                    continue;
                } else if (candidate.name.compareToIgnoreCase(leadingCandidate.name) < 0) {
                    if (debug) logWithLeader(LOG_ID, "    switching to %s alphabetically", candidate.name);
                    leadingCandidate = candidate;
                }
                if (debug) logWithLeader(LOG_ID, "    leading candidate is now %s", leadingCandidate.name);
           } else {
                if (debug) logWithLeader(LOG_ID, "Rejecting %s as leader. timestamp == %d (-%d), canBeLeader == %b", candidate.name, candidate.timestamp, (System.currentTimeMillis() - candidate.timestamp), candidate.canBeLeader);
            }
        }
        // If no candidate is eligible, or the winner is missing from our server list, the method
        // falls back to us.
        if ( leadingCandidate == null ) {
            logWithLeader(LOG_ID, "This is impossible! No one is elligible to be the leader in the end of calculateWhoShouldBeLeader!");
            return us;
        }
        for (ServerPoolServer server : getServers()) {
            if ( server.hostname.equals(leadingCandidate.name) ) {
                return server;
            }
        }

        logWithLeader(LOG_ID, "This is impossible! %s should be the leader but we can't find it!", leadingCandidate.name);
        return us;
    }

    /* Get a communicator for the given unit: a direct one if its organization is assigned to us, otherwise
               an indirect one through the assigned server. */
    public MessageBoardCommunicator getCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences)
    {
        ServerPoolServer server = org.assignedServer;
        // Without a usable assignment no communicator is returned. The leader is asked for missing
        // assignments, which makes rebalanceRequested resend every server's list.
        if ( (server == null) || !server.reachable() ) {
            Log.warn(LOG_ID, "There is no server assigned for the organization " + org + "'s unit " + unit + " (server == " + server + ")");
            try {
                requestRebalancing(true);
            } catch (Exception | Error ex) {
                logWithLeader(LOG_ID, ex);
            }
            return null;
        } else {
            try {
                // Organizations assigned to another server are reached through that server; our
                // own are reached directly.
                if (server != us) {
                    return getIndirectCommunicator(server, unit, null);
                }
                return getDirectCommunicator(org, unit, preferences);
            } catch (Exception ex) {
                logWithLeader(LOG_ID, ex);
                return null;
            }
        }
    }

    public MessageBoardCommunicator getDirectCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences)
    {
        try {
            // log unexpected connection types
            if ( !"secure".equals(unit.connectionType) &&
                                !"ntcip".equals(unit.connectionType) &&
                                !"SolarNet".equals(unit.connectionType) ) {
                logWithLeader(LOG_ID, "WTF? %s.%s is using connection type %s", org.name, unit.id, unit.connectionType);
            }
            // Unexpected connection types are only logged and the communicator is built anyway. It
            // is marked direct with us as its authoritative server, which is what
            // isCommunicatorDirect tests.
            MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(org, unit, preferences);
            comm.authoritativeServer = us;
            comm.solarnetID = unit.solarnetID;
            comm.directConnection = true;
            return comm;
        } catch (UnknownHostException ex) {
            Log.warn(LOG_ID, "%s.%s: Unknown host: %s", org.name, unit.id, unit.connectionAddress);
            return null;
        } catch (Exception ex) {
            Log.warn(LOG_ID, ex);
            return null;
        }
    }

    /* Get a communicator for a unit whose organization is assigned to another server in the pool;
           the result is routed over the server pool network. */
    public MessageBoardCommunicator getIndirectCommunicator(ServerPoolServer server, UnitData unit , CommunicatorPreferences preferences)
    {
        // Routing to ourselves is refused with IllegalArgumentException.
        if (server == us) {
            logWithLeader(LOG_ID, "getIndirectCommunicator called with the server being ourselves for unit " + unit);
            throw new IllegalArgumentException("server must be remote");
        }

        MessageBoardCommunicator comm;

        // The server's stateless communicator is preferred; only when it is null is a
        // SolartechCommunicator built over the peer's control channel. Either way
        // authoritativeServer is that peer, so isServerConnectedToUnit and remoteCanDisconnect
        // send their messages there.
        comm = server.getStatelessCommunicator( unit );
        if (  comm != null ) {
            comm.authoritativeServer = server;
            comm.solarnetID = unit.solarnetID;
            comm.directConnection = false;
            return comm;
        }

        try {
            comm = new SolartechCommunicator(server.remoteServer.getControlChannel(), unit);
            comm.authoritativeServer = server;
            comm.solarnetID = unit.solarnetID;
            comm.directConnection = false;
            return comm;
        } catch (Exception ex) {
            Log.warn(LOG_ID,  unit.id + " to " + server.hostname + ": ", ex);
            return null;
        }
    }
    
    /** get the server-pool member with a hostname equal to the provided string. */
    ServerPoolServer getServer(String assignedServer)
    {
        // Linear search by exact hostname over the current list; returns null when the name is not
        // present.
        for( ServerPoolServer server : getServers()) {
            if (server.hostname.equals(assignedServer) ) {
                return server;
            }
        }
        return null;
    }

    
    /* Defines the format of the server-state metadata document that is kept in the mongodb 
       cluster database. */
    @Entity(value="server_state", noClassnameStored = true)
    public static class ServerState
    {
        /**
         * Stored in the server_state collection without a class-name field. timestamp holds
         * wall-clock milliseconds and drives the 30-second freshness test; name holds the short
         * hostname used to match peers.
         */
        @Id
        public ObjectId id;
        /** the hostname portion of the hostname.domain.tld of the server */
        public String name;
        
        /** hostname of the server */
        public String address;
        
        /** the time at which we last refreshed this state */
        public long timestamp;
        
        /** if the server is an active server */
        public boolean active;
        
        /** password needed to authenticate to the server pool */
        public String password;
        
        /** maximum amount of ram the server will be able to use */
        public long maxRAM;
        
        /** the number of CPU cores available to the server */
        public int cpuCores;
        
        /** if the server is able to be elected as the leader of the server pool */
        public boolean canBeLeader;
        
        /** the quantity of servers the server can reach */
        public int serversSeen;
    }
    
    /** One of the servers seems to have decided that it no longer wants to be
     *  in the server pool. */
    public void serverWantsToLeave(final ServerPoolServer server)
    {
        logWithLeader(LOG_ID, "serverWantsToLeave(%s)", server.hostname);
        // The connection id is captured now, so the steps below can log when the peer reconnected
        // while its organizations were being reassigned.
        final int starting_connection_id = server.remoteServer.connectionID;
        // Only the leader acts. The work runs on a new thread because assignOrganizations can wait
        // up to 30 seconds for each organization it places.
        if (weAreTheLeader) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    logWithLeader(LOG_ID, "%s is leaving the server pool.", server.hostname);
                    // Marking the server inactive first removes it from assignOrganizations'
                    // candidate servers, so none of its own organizations is placed back on it.
                    server.active = false;
                    synchronized (assigningLock) {
                        logWithLeader(LOG_ID, "Reassigning %s's assignments.", server.hostname);
                        assignOrganizations(server.getCurrentAssignments());
                    }
                    if (starting_connection_id != server.remoteServer.connectionID) {
                        Log.warn(LOG_ID, "serverWantsToLeave: The connection to %s changed out from under us, aborting.", server.hostname);
                    }
                    logWithLeader(LOG_ID, "clearing out %s's old assignments.", server.hostname);
                    // Cleared only after reassignment, so getCurrentAssignments above still saw
                    // the full list. The go-ahead is sent last, once the organizations are placed
                    // elsewhere.
                    server.clearAssignments();

                    if (starting_connection_id != server.remoteServer.connectionID) {
                        Log.warn(LOG_ID, "serverWantsToLeave: The connection to %s changed out from under us, aborting.", server.hostname);
                    }
                    logWithLeader(LOG_ID, "Let %s know he can leave.", server.hostname);
                    MsgGoAheadAndLeave r = new MsgGoAheadAndLeave();
                    r.hostname = server.hostname;
                    server.sendMessage(r, false);
                }
            };
            new Thread(r).start();
        } else {
            logWithLeader(LOG_ID, "    Not doing anything about that because we're not the leader. %s is the leader", leader == null ? "null" : leader.hostname );
        }
    }


    public void leaveServerPool()
    {
        logWithLeader(LOG_ID, "Beginning shutdown sequence.");
        synchronized(us.assignments) {
            System.out.println("Assignments at start of shutdown: "+us.assignments);
        }
        leavingServerPool = true;  // make sure election messages indicate that we shouldn't be elected.
        SolarNetServer.connectionThreadPool.shutdown();

        // Counts active reachable servers, our own entry included if it qualifies. A handoff is
        // attempted only with more than one; otherwise the method goes straight to shutting down
        // the notifier.
        int viable_count = 0;
        for ( ServerPoolServer server : getServers() ) {
            if (server.active && server.reachable()) {
                logWithLeader(LOG_ID, "       %s is viable", server.hostname);
                viable_count++;
            } else {
                logWithLeader(LOG_ID, "       %s is not viable", server.hostname);
            }
        }
        if (viable_count > 1) {
            logWithLeader(LOG_ID, "Leaving the server pool.");
            if (leader == us) {
                // As leader we first start an election with shuttingDown set, which peers accept
                // even inside their cool-down. initiateElection has already stored canBeLeader
                // false in our state document. We then poll every 200 ms, for up to 600 rounds
                // (120 seconds), until another server becomes leader.
                requestElection(true);
                for (int i = 0; i < 600 && leader == us; i++) {
                    Utilities.sleep(200);
                }
            }


            if ((leader != null) && leader.reachable()) {
                logWithLeader(LOG_ID, "Waiting on %s to let us know we can leave.", leader.hostname);
                // A new wait lock is stored on the leader object before the request goes out. The
                // method then waits up to four minutes while the leader handles the request
                // through serverWantsToLeave, which ends by sending MsgGoAheadAndLeave.
                leader.leavingServerPoolWaitLock = new WaitLock();
                MsgImLeavingTheServerPool msg = new MsgImLeavingTheServerPool();
                msg.hostname = this.myHostname;
                leader.sendMessage(msg, false);
                leader.leavingServerPoolWaitLock.waitUntilFinished(4 * 60000);
            }
            logWithLeader(LOG_ID, "Finished leaving the server pool.");

            // Only after that wait does the server stop accepting connections and shut down each
            // peer connection.
            SolarNetServer.stopAcceptingConnections();
            for ( ServerPoolServer server : getServers() ) {
                server.shutDownConnection();
            }
        } else {
            logWithLeader(LOG_ID, "There are no active servers to replace us, so we terminated immediately. (viable_count == %d)", viable_count);
        }
        
        // The notifier is shut down on both paths.
        SolarNetNotifier.shutDown();
    }

    public void serverDown(MsgServerIsDown msgServerIsDown)
    {
        ServerPoolServer server = getServer(msgServerIsDown.hostname);
        logWithLeader(LOG_ID, msgServerIsDown.hostname + " is down.");
        // Clears the down server's organizations locally with assign(null, null) and empties its
        // list. The null check covers a server whose assignments list was never created.
        if ( server.assignments != null ) {
            for (Organization org : server.getCurrentAssignments()) {
                org.assign(null, null);
            }
            server.clearAssignments();
        }
        server.disconnect();
    }

    public boolean isOrganizationLocal(Organization organization)
    {
        // An organization is local when its assignedServer is our own object; a null organization,
        // which includes an unknown id passed to the overload below, is not local.
        return (organization != null) && (organization.assignedServer == us);
    }

    public boolean isOrganizationLocal(String organizationID)
    {
        return isOrganizationLocal( SolarNetServer.organizations.get(organizationID) );
    }

    public void weveBeenAssignedOrganizations(ArrayList<Organization> assignments)
    {
        // Announces our assignments, with assignment false, to every server except us and the
        // leader.
        ArrayList<String> list = new ArrayList<String>();
        for (Organization assignment : assignments) {
            list.add(assignment.id.toString());
        }
        MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
        msg.host = this.myHostname;
        msg.assignment = false;
        msg.assignments = list;
        for (ServerPoolServer server : getServers()) {
            if ((server != us) && (server != leader)) {
                server.sendMessage(msg, false);
            }
        }
    }

    private void sendToEveryoneElse(CarrierControlPacket message, boolean activeOnly, boolean flush)
    {
        // Skips our own object by identity. activeOnly further limits the targets to active
        // servers, and flush is passed through to sendMessage.
        for(ServerPoolServer server : getServers()) {
            if (server != us && (!activeOnly || server.active)) {
                server.sendMessage(message, flush);
            }
        }
    }

    private void sendToLeader(CarrierControlPacket message)
    {
        if ( leader != null ) {
            leader.sendMessage(message, true);
        }
    }
    
    
    
    /** let our peers know that we created an organization */
    public void weCreatedAnOrganization(Organization org)
    {
        logWithLeader(LOG_ID, "Letting peers know that we created the organization %s", org.name);
        MsgNewOrganization msg = new MsgNewOrganization();
        msg.orgID = org.id.toString();
        msg.update = false;

        sendToEveryoneElse(msg, false, false);

        // The leader also places the new organization after a 200 ms pause. A leader that receives
        // MsgNewOrganization with update false does the same through peerUpdatedOrganization.
        if ( weAreTheLeader ) {
            Utilities.sleep(200);
            synchronized(assigningLock) {
                ArrayList<Organization> orgs = new ArrayList<Organization>();
                orgs.add(org);
                assignOrganizations(orgs);
            }
        }
    }

    /** let our peers know that we updated an organization. */
    public void weUpdatedAnOrganization(Organization org)
    {
        MsgNewOrganization msg = new MsgNewOrganization();
        msg.orgID = org.id.toString();
        msg.update = true;

        sendToEveryoneElse(msg, false, false);
    }

    public void weCreatedAnAccount(Organization org, UserAccount account)
    {
        MsgUserAccountChanged msg = new MsgUserAccountChanged();
        msg.orgID = org.id.toString();
        msg.accountID = account.id.toString();
        msg.update = false;

        sendToEveryoneElse(msg, false, false);
    }

    public void weUpdatedAnAccount(Organization org, UserAccount account)
    {
        MsgUserAccountChanged msg = new MsgUserAccountChanged();
        msg.orgID = org.id.toString();
        msg.accountID = account.id.toString();
        msg.update = true;

        sendToEveryoneElse(msg, false, false);
    }

    public void weUpdatedAUnit(Asset unit)
    {
        try {
            MsgUnitChanged msg = new MsgUnitChanged();
            msg.update = true;
            msg.orgID = unit.organization.id.toString();
            msg.unitID = unit.getMongoID();
            msg.assetType = unit.getAssetTypeID();
            // Unit updates go only to active servers, while unit creation below goes to all
            // servers. A failure here is logged, not thrown.
            sendToEveryoneElse(msg, true, false);
        } catch (Exception ex) {
            logWithLeader(LOG_ID, ex);
        }
    }

    public void weCreatedAUnit(Asset unit)
    {
        logWithLeader(LOG_ID, "Letting our peers know that we created a unit (%s.%s).", unit.organization.name, unit.getName());
        MsgUnitChanged msg = new MsgUnitChanged();
        msg.update = false;
        msg.orgID = unit.organization.id.toString();
        msg.unitID = unit.getMongoID();
        msg.assetType = unit.getAssetTypeID();

        sendToEveryoneElse(msg, false, false);
        logWithLeader(LOG_ID, "Let our peers know that we created a unit.");
    }

    /** @param unitIDs a list of solarnet ids of units that have had their notifications changed */
    public void changedNotifications(String[] unitIDs)
    {
        // Carries the solarnet ids of the changed units to every other server.
        MsgChangedNotifications msg = new MsgChangedNotifications();
        msg.unitIDs = unitIDs;

        sendToEveryoneElse(msg, false, false);
    }

    public void modifiedMessage(Organization organization, Sequence message)
    {
        // This variant sends the organization id together with its library's id; the library-only
        // variant below leaves orgID unset.
        MsgMessageChanged msg = new MsgMessageChanged();
        msg.orgID = organization.id.toString();
        msg.libraryID = organization.library.id.toString();
        msg.messageID = message.mongoID.toString();
        msg.messageName = message.getTitle();

        sendToEveryoneElse(msg, false, false);
    }

    public void modifiedMessage(SolarNetLibrary library, Sequence message)
    {
        MsgMessageChanged msg = new MsgMessageChanged();
        msg.libraryID = library.id.toString();
        msg.messageID = message.mongoID.toString();
        msg.messageName = message.getTitle();
        
        sendToEveryoneElse(msg, false, false);
    }

    /** get a ServerState object for the ServerPoolServer with the provided hostname */
    public ServerState getServerState(String hostname)
    {
        // Looks up a state document by short hostname on the primary; get returns the first match,
        // or null.
        Query<ServerState> query = SolarNetServer.getMorphiaDS().find(ServerState.class).filter("name =", hostname);
        query.queryPrimaryOnly();
        return query.get();
    }

    /** get a ServerState object based on its ObjectId */
    public ServerState getServerState(ObjectId id)
    {
        // Same lookup keyed by ObjectId; newConnection uses it to reload a known peer's state.
        Query<ServerState> query = SolarNetServer.getMorphiaDS().find(ServerState.class).filter("id =", id);
        query.queryPrimaryOnly();
        return query.get();
    }

    /* Ask the unit's authoritative server whether it is connected to the unit. */
    public boolean isServerConnectedToUnit(MessageBoardCommunicator comm)
    {
        if ((comm == null) || (comm.authoritativeServer == null)) return false;

        String unitID = comm.solarnetID;

        // Any earlier reply for this unit is discarded before the query, so a leftover reply is
        // not mistaken for this one.
        synchronized(unitStatusMessages) {
            unitStatusMessages.remove( unitID );
        }

        /* Create a fresh wait lock and put it in unitConnectedLocks */
        WaitLock lock = new WaitLock();
        synchronized(unitConnectedLocks) {
            // The lock is registered before the query is sent, so even a fast reply finds it. A
            // second query for the same unit replaces this entry.
            unitConnectedLocks.put( unitID, lock );
        }
        
        /* Ask the remote server for the connectivity status. */
        MsgUnitStatus msg = new MsgUnitStatus();
        msg.unitID = unitID;
        msg.query = true;
        msg.connected = true;
        msg.canDisconnect = false;

        comm.authoritativeServer.sendMessage(msg, false);

        /* Wait for the remote server to reply with the status. */
        lock.waitUntilFinished(20000);

        synchronized(unitConnectedLocks) {
            // Removed only if it is still our lock, so a concurrent query for the same unit keeps
            // its own registration.
            if (unitConnectedLocks.get(unitID) == lock) {
                unitConnectedLocks.remove(unitID);
            }
        }

        MsgUnitStatus response;
        synchronized(unitStatusMessages) {
            response = unitStatusMessages.get(unitID);
        }

        // With no reply within 20 seconds, the unit counts as not connected.
        if (response != null) {
            return response.connected;
        } else {
            return false;
        }
    }

    /* Record a unit status reply and wake up whoever is waiting for it. */
    public void unitStatus(Asset unit, MsgUnitStatus msg)
    {
        // The reply is stored before the lock is finished, so the woken waiter always finds it. A
        // reply with no waiting query is still stored.
        synchronized(unitStatusMessages) {
            unitStatusMessages.put(msg.unitID, msg);
        }
        WaitLock foo;
        synchronized(unitConnectedLocks) {
            foo = unitConnectedLocks.get(msg.unitID);
        }
        if (foo != null) {
            foo.finish(true);
        }
    }

    /* Tell the unit's authoritative server that it can disconnect from the unit. */
    public void remoteCanDisconnect(MessageBoardCommunicator comm)
    {
        if ( comm == null ) {
            return;
        }

        // A non-query status with canDisconnect true tells the authoritative server it may drop
        // the unit connection. Nothing is sent when the communicator has no authoritative server.
        final MsgUnitStatus msg = new MsgUnitStatus();
        msg.unitID = comm.solarnetID;
        msg.query = false;
        msg.canDisconnect = true;
        msg.connected = false;

        if ( comm.authoritativeServer != null ) {
            comm.authoritativeServer.sendMessage(msg, false);
        }
    }

    public boolean isCommunicatorDirect(MessageBoardCommunicator comm)
    {
        // Direct means the authoritative server is our own object, which getDirectCommunicator
        // sets.
        return (comm != null) && (comm.authoritativeServer == us);
    }

    /* Is the unit's organization assigned to our server? */
    public boolean isUnitAuthoritative( Asset unit )
    {
        // A unit without an organization is logged and treated as not ours.
        if ( unit.organization != null ) {
            return ( unit.organization.assignedServer ==  us );
        } else {
            logWithLeader(LOG_ID, "For the unit %s (%s), the organization is null", unit.getMongoID(), unit.getName());
            return false;
        }
    }

    public void rebalanceRequested(ServerPoolServer who, MsgRequestRebalancing msg)
    {
        // Missing assignments are answered at once by resending every server's list. A plain
        // request subtracts 150 seconds from lastRebalancedTime, so if the last rebalance was more
        // than 150 seconds ago, the next main-loop pass rebalances.
        if (msg.missingAssignments) {
            logWithLeader(LOG_ID, "%s does not have assignments for all organizations.", who.hostname);
            sendOrganizationAssignments();
        } else {
            logWithLeader(LOG_ID, "%s requested rebalancing.", who.hostname);
            lastRebalancedTime -= 150000000000L;
        }
    }
    
    
/*=================================================================================*\
*                          Sync fonts with peers                                    *
\*=================================================================================*/

    public void newFont(byte[] identifier, ObjectId mongoID)
    {
        // Sends every other server the font identifier and its ObjectId as a string.
        MsgFontChanged msg = new MsgFontChanged();
        msg.identifier = identifier;
        msg.fontID = mongoID.toString();
        sendToEveryoneElse(msg, false, false);
    }

    public void fontChanged(MsgFontChanged msg)
    {
        // Inactive servers ignore font, library, arrowboard and status-message changes; active
        // ones reload the changed item.
        if (!SolarNetServer.activeServer) return;
        SolarNetServer.fontArchive.fontHasChanged(msg.identifier, new ObjectId(msg.fontID));
    }

/*=================================================================================*\
*                          Sync libraries with peers                                *
\*=================================================================================*/

    public void changedLibrary(Organization organization, ObjectId id)
    {
        MsgLibraryChanged msg = new MsgLibraryChanged();
        msg.orgID = organization.id.toString();
        msg.libraryID = id.toString();
        sendToEveryoneElse(msg, false, false);
    }

    public void libraryChanged(Organization org, ObjectId id)
    {
        if (!SolarNetServer.activeServer) return;
        SolarNetLibrary lib = org.getLibrary(id);
        lib.reload();
    }


/*=================================================================================*\
*                          Sync arrowboards with peers                              *
\*=================================================================================*/

    /* Let the other peers know that arrowboard id changed, so that they can reload it. */
    public void notifyPeersOfArrowboardChange(String id)
    {
        // Sent only to active servers, which are the only ones that reload arrowboards.
        MsgArrowBoardChanged msg = new MsgArrowBoardChanged();
        msg.id = id;
        sendToEveryoneElse(msg, true, false);
    }

    public void arrowboardChanged(MsgArrowBoardChanged msg)
    {
        if ( !SolarNetServer.activeServer ) return;
        // Looked up by id in SolarNetServer.units. Anything that is not an ArrowBoard, including a
        // missing unit, is only logged.
        Asset asset = SolarNetServer.units.get(msg.id);
        if ( asset instanceof ArrowBoard) {
            ((ArrowBoard)asset).reloadFromDisk();
        } else {
            logWithLeader(LOG_ID, "Got ArrowboardChanged message for unit %s, but it is not an arrowboard!", msg.id);
        }
    }
    
    
/*=================================================================================*\
*                          Sync the status message with peers                       *
\*=================================================================================*/

    /** Let the other peers know that the status message changed, so that they can reload it. */
    public void notifyPeersOfstatusMessageChange()
    {
        try {
            // The current status message itself travels in MsgSetStatusMessage, but
            // statusMessageChanged on the receiving side reloads the current status instead of
            // reading the message.
            SolarNetStatusMessageCenter.StatusMessage message = SolarNetStatusMessageCenter.getCurrentMessage();
            MsgSetStatusMessage msg = new MsgSetStatusMessage(message);
            sendToEveryoneElse(msg, false, false);
        } catch (Exception ex) {
            logWithLeader(LOG_ID, ex);
        }
    }

    public void statusMessageChanged(MsgSetStatusMessage msg)
    {
        if ( !SolarNetServer.activeServer ) return;
        SolarNetStatusMessageCenter.reloadCurrentStatus();
    }
    
    
/*=================================================================================*\
*                          Sync organizations with peers                            *
\*=================================================================================*/

    public void peerUpdatedOrganization(MsgNewOrganization msg)
    {
        try {
            // update true reloads an existing organization and false loads a new one. The name is
            // looked up afterwards for the log, and any failure in the load or the lookup is
            // logged.
            if (msg.update) {
                SolarNetServer.organizationUpdated(new ObjectId(msg.orgID));
                logWithLeader(LOG_ID, "Notified about updates to %s", SolarNetServer.organizations.get(msg.orgID.toString()).name);
            } else {
                SolarNetServer.organizationCreated(new ObjectId(msg.orgID));
                logWithLeader(LOG_ID, "Notified about creation of %s", SolarNetServer.organizations.get(msg.orgID.toString()).name);
                // A leader then assigns unassigned organizations after a 100 ms pause.
                if ( weAreTheLeader ) {
                    Utilities.sleep(100); // give stuff some time to settle
                    assignUnassignedOrganizations();
                }
            }
        } catch (Exception ex) {
            logWithLeader(LOG_ID, "Peer created an organization, but we couldn't handle it:", ex);
        }
    }

    public void connectionClosed(ServerPoolServer serverPoolServer)
    {
    }

    public static void killSolarNetConnections() {}

    public ServerPoolServer getRandomServer()
    {
        // Tries up to 32 random picks for a reachable active server, then falls back to the first
        // such server in list order, and returns null if none qualifies. Each pick takes a new
        // copy of the list, and the list must not be empty, since Random.nextInt rejects a bound
        // of zero.
        for (int i=0; i<32; i++) {
            ServerPoolServer s = getServers().get(random.nextInt(getServers().size()));
            if (s.reachable() && s.active) {
                return s;
            }
        }
        for (ServerPoolServer s : getServers()) {
            if (s.reachable() && s.active) {
                return s;
            }
        }
        return null;
    }

    /** a remote host told us that it is the leader */
    public void leaderAcceptance(ServerPoolServer serverPoolServer, MsgImTheLeader msgImTheLeader)
    {
        setCurrentLeader( serverPoolServer );
    }

    private void setCurrentLeader(ServerPoolServer serverPoolServer)
    {
        // Ignored when the leader is unchanged. Otherwise weAreTheLeader is set by whether the new
        // leader is us, and the new leader is asked for assignments with no checkpoint to wait on.
        if ( leader == serverPoolServer ) return;
        leader = serverPoolServer;
        weAreTheLeader = ( serverPoolServer == us );

        // ask the new leader for the organization assignments.
        leader.requestOrganizationAssignments(null);
    }

    public void setDebug(boolean debugServerConnections)
    {
        logWithLeader(LOG_ID, "Setting debug to %b", debugServerConnections);
        this.debug = debugServerConnections;
        // Sends the new flag to each server in the current list.
        for ( ServerPoolServer server : getServers() ) {
            server.setDebug(debug);
        }
    }

    /** a document which points to the server pool leader */
    @Entity
    public static class LeaderRecord
    {
        /**
         * Wall-clock milliseconds at which the leader saved this record in takeOverAsLeader.
         */
        public long timestamp;
        /** The mongodb _id field of the document, it is always "leader" so there is only one such document. */
        @Id
        public String id = "leader";
        /** the hostname of the server which the server pool has elected as the leader */
        public String hostname;
        public static LeaderRecord getRecord()
        {
            // Reads the single record from the primary; returns null until some server has taken
            // over as leader.
            Query<LeaderRecord> query = SolarNetServer.getMorphiaDS().createQuery(LeaderRecord.class);
            query.useReadPreference(ReadPreference.primary());
            query.filter("_id =", "leader");
            return query.get();
        }
    } // class LeaderRecord


    /**
     * The three overloads forward to Log: formatted messages at info level, and throwables, with
     * or without a prefix, at error level.
     */
    private void logWithLeader(String tag, String message, Object... args)
    {
        Log.info(tag, message, args);
    }
    private void logWithLeader(String tag, String prefix, Throwable exception)
    {
        Log.error(tag, prefix, exception);
    }
    private void logWithLeader(String tag, Throwable exception)
    {
        Log.error(tag, exception);
    }

} // class SolarNetCollaborator
