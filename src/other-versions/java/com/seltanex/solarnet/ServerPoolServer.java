/*
 * Represents one member of the server pool as seen from this process and handles the carrier
 * control traffic exchanged with it. A null remoteServer means the entry stands for this process
 * itself; in that case messages are applied locally instead of being sent. Incoming packets reach
 * MyCarrierControlPacketHandler, which forwards leader-election messages straight to the
 * collaborator and queues most other work on collaboratorThreadPool. Organization assignments run
 * as a round trip: requestOrganizationAssignments queues a checkpoint and sends a request, and the
 * reply handled by organizationAssignments replaces the assignment list, assigns each organization
 * and then releases the checkpoints from organizationThreadPool. Per-unit PeerConnections created
 * over the stateless multiplexer channel are kept in establishedConnections, and any connection
 * that gets replaced is disposed.
 */
package com.seltanex.solarnet;

import static com.seltanex.solarnet.SolarNetServer.activeServer;
import static com.seltanex.solarnet.SolarNetServer.collaboratorThreadPool;
import static com.seltanex.solarnet.SolarNetServer.getAsset;
import static com.seltanex.solarnet.SolarNetServer.messageboards;
import static com.seltanex.solarnet.SolarNetServer.organizationThreadPool;
import static com.seltanex.solarnet.SolarNetServer.organizations;
import static com.seltanex.solarnet.SolarNetServer.referenceLibrary;
import static com.seltanex.solarnet.SolarNetServer.solarnetCollaborator;
import static com.seltanex.solarnet.SolarNetServer.unitCreated;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierControlPacket;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.carrier.MsgAcceptNomination;
import com.seltanex.protocols.carrier.MsgArrowBoardChanged;
import com.seltanex.protocols.carrier.MsgChangedNotifications;
import com.seltanex.protocols.carrier.MsgConnectedToUnit;
import com.seltanex.protocols.carrier.MsgElectLeader;
import com.seltanex.protocols.carrier.MsgFontChanged;
import com.seltanex.protocols.carrier.MsgGoAheadAndLeave;
import com.seltanex.protocols.carrier.MsgImLeavingTheServerPool;
import com.seltanex.protocols.carrier.MsgImTheLeader;
import com.seltanex.protocols.carrier.MsgLibraryChanged;
import com.seltanex.protocols.carrier.MsgMessageChanged;
import com.seltanex.protocols.carrier.MsgNewOrganization;
import com.seltanex.protocols.carrier.MsgOrganizationAssignments;
import com.seltanex.protocols.carrier.MsgRequestOrganizationAssignments;
import com.seltanex.protocols.carrier.MsgRequestRebalancing;
import com.seltanex.protocols.carrier.MsgServerIsDown;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.protocols.carrier.MsgUnitStatus;
import com.seltanex.protocols.carrier.MsgUserAccountChanged;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexerProtocol;
import com.seltanex.util.Checkpoint;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.bson.types.ObjectId;
import org.mongodb.morphia.query.Query;

/**
 * One instance exists per pool member, and every method that needs the peer first checks
 * remoteServer for null.
 */
public final class ServerPoolServer
{
    public static final String LOG_ID = "ServerPoolServer";

    /**
     * Copied from state.name at construction, pushed into remoteServer.hostname, and returned by
     * toString.
     */
    public String hostname;

    /**
     * Mirrors ServerState.active; set in the constructor and again by initFromState whenever a new
     * connection arrives.
     */
    public boolean active;

    /**
     * Replaced by the copy read from the database in makeOutgoingConnection and by the state
     * passed to newConnection.
     */
    SolarNetCollaborator.ServerState serverState;

    /**
     * Null when this entry is this process itself; connectToUnit treats a request on a null remote
     * as coming from ourselves, and sendMessage applies assignment messages locally.
     */
    RemoteServer remoteServer;

    /**
     * Organizations assigned to this server. Writers and copiers synchronize on the list itself,
     * and organizationAssignments replaces its contents wholesale.
     */
    public ArrayList<Organization> assignments = new ArrayList<>();

    /**
     * Cleared when a request is sent to the peer; set once the completion task in
     * organizationAssignments finishes, or at once for the local entry.
     */
    public boolean receivedAssignments = false;

    /**
     * Checkpoints waiting for an organization assignment message from this server.
     * They are released once such a message has been processed.
     */
    private final ArrayList<Checkpoint> organizationCheckpoints = new ArrayList<>();

    /**
     * Set only in the constructor and only for an active server; an inactive one keeps 0.
     */
    public int capacityScore = 0;

    public double relativeCapacity = 0;

    /**
     * Fraction of all known organizations held by this server, computed by calculateCurrentLoad.
     */
    public double currentLoad = 0;

    /**
     * Finished by leaveServerPoolAfterGoAheadFromTheLeader once the organizations allow leaving or
     * the wait times out.
     */
    public volatile WaitLock leavingServerPoolWaitLock;

    private final SolarNetCollaborator collaborator;

    /**
     * The single handler instance registered with remoteServer in the constructor, in
     * makeOutgoingConnection and in newConnection.
     */
    private final CarrierControlPacketHandler controlPacketHandler = new MyCarrierControlPacketHandler();

    public double load_to_capacity;
    
    /**
     * Maps a unit ID to its live PeerConnection. Guarded by synchronizing on the map; displaced
     * entries are disposed outside the lock.
     */
    final HashMap<String, PeerConnection> establishedConnections = new HashMap<>();

    public boolean haventRequestedRebalancing = true;

    volatile boolean debug = false;

    /**
     * Read by tryingToConnect so that an incoming connection still being set up counts as a
     * connection attempt.
     */
    public volatile boolean processingIncomingConnection = false;
    
    /**
     * Set only after a carrier channel registration succeeds, so a non-null value means the
     * multiplexer is usable; getStatelessCommunicator returns null until then.
     */
    public volatile StatelessUnitMultiplexerProtocol statelessUnitMultiplexerProtocol = null;


    /**
     * Links the RemoteServer back to this object and subscribes the control handler, so packets
     * from the peer reach this server's handler.
     */
    public ServerPoolServer(SolarNetCollaborator c, SolarNetCollaborator.ServerState state, RemoteServer remote)
    {
        this.collaborator = c;
        this.hostname = state.name;
        this.serverState = state;
        this.remoteServer = remote;
        this.active = state.active;

        if(remoteServer != null)
        {
            remoteServer.server = this;
            remoteServer.hostname = this.hostname;
            remoteServer.addCarrierControlListener(controlPacketHandler);
        }

        // Adds the core count to maxRAM divided by 1073741824 using integer division. For example,
        // 8 cores and maxRAM 17179869184 give 8 + 16 = 24.
        if(state.active)
            capacityScore = (int)(state.cpuCores + (state.maxRAM/1073741824L));
    }

    /**
     * Re-reads this server's state, then dials the peer. The callback announces leadership and
     * opens the stateless multiplexer channel once the connection exists.
     */
    public void makeOutgoingConnection()
    {
        if(remoteServer != null)
        {
            if(debug)
                Log.info(LOG_ID, "Attempting to make outgoing connection to %s", hostname);
            // A failed lookup is only logged, and the connection attempt goes ahead with the
            // previously held serverState.
            try
            {
                // Get the most recent serverState for this server.
                SolarNetCollaborator.ServerState new_server_state = SolarNetServer
                    .getMorphiaDS()
                    .find(SolarNetCollaborator.ServerState.class)
                    .field("name").equal(hostname)
                    .get();
                if(new_server_state != null)
                    this.serverState = new_server_state;
            }
            catch(Exception | Error ex)
            {
                Log.warn(LOG_ID, ex);
            }

            // Tell the remote server that it should have us as a listener for the carrier control protocol.
            // Said carrier control protocol is what we use to figure out organization assignments for
            // servers and such (at least for now).
            remoteServer.makeOutgoingConnection(serverState, true, () -> {
                    // Only the current leader announces itself to the newly connected peer, so the
                    // peer learns who the leader is without starting an election.
                    if(collaborator.weAreTheLeader)
                    {
                        MsgImTheLeader leader_msg = new MsgImTheLeader();
                        remoteServer.sendMessage(leader_msg, false);
                        Log.info(LOG_ID, "    let the new connection know that we're the leader.");
                    }
                    
                    try
                    {
                        // Reuses an existing protocol instance if there is one. The field is only
                        // updated when registration on the new control channel succeeds, so a
                        // failed registration leaves any previous instance untouched.
                        StatelessUnitMultiplexerProtocol p =  statelessUnitMultiplexerProtocol;
                        if(p == null)
                            p = new StatelessUnitMultiplexerProtocol(this::unitMultiplexProvider);
                        if(remoteServer.getControlChannel().registerChannel(p))
                        {
                            statelessUnitMultiplexerProtocol = p;
                            Log.info(LOG_ID, "Made Stateless Multiplexer Connection");
                            
                        }
                    }
                    catch (Exception | Error ex)
                    {
                        Log.error(LOG_ID, "Unable to register the stateless unit multiplexer protocol: ", ex);
                    }                    
                });        
            // Registers the handler again after dialing, so control packets on the new connection
            // are delivered to this server.
            remoteServer.addCarrierControlListener(controlPacketHandler);
        }
    }
    
    /**
     * Callback given to the multiplexer when the peer opens a unit stream. It builds a secure
     * protocol for the unit, wraps it in a responder PeerConnection and records it as the unit's
     * only established connection.
     */
    private StatelessUnitMultiplexedSecureProtocol unitMultiplexProvider(String unitID, StatelessUnitMultiplexerProtocol protocol)
    {
        Asset unit = SolarNetServer.getAsset(unitID);
        StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitID);
        protocol.registerUnit(sp);
        PeerConnection c = new PeerConnection(this, unit.organization, unit, sp);
        Log.info(LOG_ID, "Initialized peer connection for %s to unit %s=%s (%s)", hostname, unitID, unit.getLoggingID(),  unit.isActive() ? "active" : "inactive");   
        
        // The stream is connected before c.init, so the PeerConnection starts on a stream that is
        // already connected.
        sp.connect(-1);
        c.init(false); // responder
        
        // See if we already have an old connection, and dispose it if we do.
        PeerConnection old;
        // put returns any earlier connection for the same unit. That connection is disposed after
        // the lock is released, so dispose never runs while the map is locked.
        synchronized(establishedConnections)
        {
            old = establishedConnections.put(unitID, c);
        }
        if(old != null)
            old.dispose();
        
        return sp;
    }

    /**
     * Called from newConnection so a reconnecting peer's latest state and active flag take effect
     * before the connection is handed over.
     */
    private void initFromState(SolarNetCollaborator.ServerState state)
    {
        this.serverState = state;
        this.active = state.active;
    }

    public int getAssignmentCount()
    {
        synchronized(assignments)
        {
            return assignments.size();
        }
    }

    /**
     * Returns a snapshot copied under the lock, so callers can iterate it while
     * organizationAssignments replaces the live list.
     */
    public ArrayList<Organization> getCurrentAssignments()
    {
        ArrayList<Organization> list;
        synchronized(assignments)
        {
            list = new ArrayList<>(assignments);
        }
        return list;
    }

    public void clearAssignments()
    {
        synchronized(assignments) {
            assignments.clear();
        }
    }

    /**
     * The local entry (null remote) always counts as reachable.
     */
    public boolean reachable()
    {
        return remoteServer == null || remoteServer.isReachable();
    }

    /**
     * With a peer, the checkpoint waits until the peer's MsgOrganizationAssignments reply has been
     * fully processed. For the local entry there is nothing to wait for, so the flag is set and
     * the checkpoint is nudged at once.
     */
    public void requestOrganizationAssignments(Checkpoint checkpoint)
    {
        if(remoteServer != null)
        {
            if(checkpoint != null)
            {
                synchronized(organizationCheckpoints) {
                    this.organizationCheckpoints.add(checkpoint);
                }
            }
            // Cleared before sending, so a reply that arrives quickly still sets the flag
            // afterwards instead of being overwritten.
            receivedAssignments = false;
            MsgRequestOrganizationAssignments req = new MsgRequestOrganizationAssignments();
            remoteServer.sendMessage(req, true);
        }
        else
        {
            receivedAssignments = true;
            if(checkpoint != null)
            checkpoint.mightBeDone();
        }
    }

    /**
     * Example: 3 assignments out of 12 organizations give 0.25. An empty organizations map divides
     * by zero in double arithmetic, which gives NaN for 0 assignments and Infinity otherwise.
     */
    public void calculateCurrentLoad()
    {
        currentLoad = ((double)assignments.size()) / (double)organizations.size();
    }

    /**
     * Receives the carrier control packets from this peer. Leader-election messages and
     * newOrganization call the collaborator directly, while handlers that touch the database,
     * organizations or units queue a Runnable on collaboratorThreadPool.
     */
    final class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
    {
        private MyCarrierControlPacketHandler() {}

        public void imTheLeader(MsgImTheLeader msgImTheLeader)
        {
            // Passes this server object as the sender so the collaborator knows which peer claimed
            // leadership.
            solarnetCollaborator.leaderAcceptance(ServerPoolServer.this, msgImTheLeader);
        }

        public void acceptNomination(MsgAcceptNomination msgAcceptNomination)
        {
            solarnetCollaborator.acceptNomination(ServerPoolServer.this, msgAcceptNomination);
        }

        public void electLeader(MsgElectLeader msgElectLeader) {
            // Unlike the two handlers above, this one passes only the peer's hostname.
            solarnetCollaborator.electLeaderMessage(ServerPoolServer.this.hostname, msgElectLeader);
        }

        public void fontChanged(MsgFontChanged msgFontChanged) {
            ServerPoolServer.this.collaborator.fontChanged(msgFontChanged);
        }

        /**
         * Ignored while the local server is not active. Otherwise the changed message is fetched
         * again and pushed into the matching library's cache.
         */
        public void messageChanged(MsgMessageChanged msg)
        {
            if(!activeServer)
                return;

            Runnable r = new Runnable() {
                    public void run() {
                        SolarNetLibrary library;
                        // A message with an orgID belongs to that organization's library. One
                        // without an orgID must belong to the reference library, and any other
                        // library ID is rejected.
                        if(msg.orgID != null)
                        {
                            Organization org = organizations.get(msg.orgID.toString());
                            if(org == null) 
                            {
                                Log.error(LOG_ID, "messageChanged: There is no organization " + msg.orgID);
                                return;
                            }
                            library = org.getLibrary(new ObjectId(msg.libraryID));
                        }
                        else
                        {
                            if(!referenceLibrary.id.equals(msg.libraryID))
                            {
                                Log.error(LOG_ID, "Got an update for a message in an unknown library.");
                                return;
                            }
                            library = referenceLibrary;
                        }

                        Query<Sequence> query = SolarNetServer.getMorphiaDS().find(Sequence.class)
                          .filter("libraryID =", library.id).filter("_id =", new ObjectId(msg.messageID));
                        // Reads from the primary so the document the peer just wrote is seen even
                        // if secondaries lag behind.
                        query.queryPrimaryOnly();
                        Sequence new_message = query.get();

                        // If the document is missing, the change is taken to be a deletion, and it
                        // is removed by the name carried in the message because there is no
                        // document to read it from.
                        if(new_message != null)
                        {
                            library.notifyOfMessageChange(new_message);
                        }
                        else
                        {
                            Log.info(LOG_ID, "messageChanged: There is no message with the ID " + msg.messageID + ", so it must be a deletion.");
                            library.notifyOfMessageRemoval(msg.messageName);
                        }
                    }
                };
            collaboratorThreadPool.execute(r);
        }

        /**
         * Ignored when inactive or when the request comes from the local entry. The reserved unit
         * ID "StatelessUnitMultiplexerProtocol" asks for the multiplexer channel; any other ID is
         * a request for a direct unit connection.
         */
        public void connectToUnit(CarrierConnectToUnit msg) 
        {
            if(!SolarNetServer.activeServer)
            {
                Log.info(LOG_ID, "Ignoring request to connect to unit %s because we are not active.", msg.unitID);
                return;
            }
            
            if(remoteServer == null) 
            {
                Log.warn(LOG_ID, "We got a request for a peer connection to a unit from ourselves (%s)", hostname);
                return;
            }
            
            if("StatelessUnitMultiplexerProtocol".equals(msg.unitID))
            {
                StatelessUnitMultiplexerProtocol p;

                // Reuses the existing multiplexer so that units already registered on it keep
                // working on the new channel.
                if(statelessUnitMultiplexerProtocol != null)
                    p = statelessUnitMultiplexerProtocol;
                else
                {
                    ServerPoolServer server = ServerPoolServer.this;
                    p = new StatelessUnitMultiplexerProtocol((unitID, protocol) -> server.unitMultiplexProvider(unitID, protocol));
                }
                
                // Registers on the channel number the peer picked and answers with success or with
                // CarrierChannelInUse carrying that number, so the peer always gets a reply.
                if(remoteServer.registerChannel(p, msg.channelID))
                {
                                                
                    CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
                    sendMessage(ret, false);
                
                    // Stored only after a successful registration, which keeps the field's meaning
                    // of a usable multiplexer.
                    statelessUnitMultiplexerProtocol = p;
                                           
                }
                else
                {
                    Log.warn(LOG_ID, "Unable to connect %s to StatelessUnitMultiplexer on channel %d because the channel is in use",
                                hostname, msg.channelID);
                    CarrierChannelInUse r = new CarrierChannelInUse();
                    r.channel = msg.channelID;
                    sendMessage(r, false);
                }
                
                return;
            }
            
            Log.info(LOG_ID, "connectToUnit(%s)", msg);
            // Ordinary unit IDs are handled off the receive path by CarrierConnectToUnitTask on
            // the collaborator pool.
            Runnable r = new CarrierConnectToUnitTask(this, msg);

            collaboratorThreadPool.execute(r);
        }
        
        /**
         * Looks up, disposes and then removes the unit's connection, taking the lock separately
         * for the lookup and the removal so dispose runs without holding the map.
         */
        final void ensureOldConnectionIsDisposed(String unitID) 
        {
            PeerConnection old;
            synchronized(establishedConnections)
            {
                old = establishedConnections.get(unitID);
            }
            if(old != null)
            {
                old.dispose();
                synchronized(establishedConnections) 
                {
                    establishedConnections.remove(unitID);
                }
            }                
        }

        /**
         * Records when the peer reported connecting to the unit, using the local clock, and nudges
         * the organization's departure checkpoint, which may be waiting for this report.
         */
        @Override
        public void connectedToUnit(MsgConnectedToUnit msg)
        {
            if(!activeServer)
                return;

            Runnable r = new Runnable() {
                    public void run() {
                        MessageBoard unit = messageboards.get(msg.unitID);
                        if(unit == null)
                        {
                            Log.error(LOG_ID, "Received a MsgConnectedToUnit for non-existent unit %s", msg.unitID);
                        }
                        else
                        {
                            msg.timestamp = System.currentTimeMillis();
                            unit.lastRemoteConnect = msg;
                            if(unit.organization.departureCheckpoint != null)
                            {
                                unit.organization.departureCheckpoint.mightBeDone();
                            }
                        }
                    }
                };

            collaboratorThreadPool.execute(r);
        }

        /**
         * Runs the collaborator's handling on the pool instead of on the thread that delivered the
         * packet.
         */
        public void serverDown(MsgServerIsDown msgServerIsDown)
        {
            Runnable r = new Runnable() {
                    public void run() {
                        collaborator.serverDown(msgServerIsDown);
                    }
                };

            collaboratorThreadPool.execute(r);
        }

        public void leaving(MsgImLeavingTheServerPool msgImLeavingTheServerPool)
        {
            collaboratorThreadPool.execute(() -> {
                collaborator.serverWantsToLeave(ServerPoolServer.this);
            });
        }

        /**
         * The wait can last up to two minutes, so it runs on its own thread instead of blocking
         * packet delivery.
         */
        public void goAheadAndLeave(MsgGoAheadAndLeave msgGoAheadAndLeave)
        {
            Log.info(LOG_ID, "The leader (%s) said that we can go ahead and leave.", remoteServer.hostname);
            new Thread(this::leaveServerPoolAfterGoAheadFromTheLeader, "leaveServerPoolAfterGoAheadFromTheLeader").start();
        }

        /**
         * Polls every organization once per second, for at most 120 seconds of System.nanoTime. If
         * one organization still refuses after that, the loop ends anyway and the wait lock is
         * still finished.
         */
        private void leaveServerPoolAfterGoAheadFromTheLeader()
        {
            boolean weCantLeave = true;
            final long start_time = System.nanoTime();
            while(weCantLeave && System.nanoTime() - start_time < 120000000000l)
            {
                // Reset on each pass, so one refusal from any organization forces another
                // one-second wait.
                weCantLeave = false;
                for(Organization org : organizations.values())
                {
                    if(!org.canWeLeaveTheServerPool())
                    {
                        weCantLeave = true;
                        System.out.println("        Can't leave the server pool because of: " + org.name);
                    }
                }
                
                if(weCantLeave)
                {
                    Utilities.sleep(1000);
                }
            }

            if(leavingServerPoolWaitLock != null)
            {
                leavingServerPoolWaitLock.finish();
            }

            Log.info(LOG_ID, "Let the collaborator know we were done.");
        }

        /**
         * Something on the other side has sent us an MsgOrganizationAssignments.
         * This means we are getting assignments or some sort of information.  If
         * assigned organizations are in the list, we look for equivalent Organization
         * objects and affiliate the server with them.
         */
        public void organizationAssignments(MsgOrganizationAssignments msgOrganizationAssignments)
        {
            // The assignment flag separates real assignments from informational copies of another
            // server's list; only real assignments trigger weveBeenAssignedOrganizations at the
            // end.
            if(msgOrganizationAssignments.assignment && debug)
                Log.info(LOG_ID, "Received new organization assignments from the leader for us.");
            // The list belongs to the host named in the message, which need not be this peer. Its
            // assignments are updated, while the checkpoints released later are this peer's.
            ServerPoolServer server = collaborator.getServer(msgOrganizationAssignments.host);
            if(server == null)
            {
                Log.error(LOG_ID, "Got organization assignment message for unknown server %s",
                          msgOrganizationAssignments.host);
                return;
            }

            // A null list is only logged. Processing continues, so that server's assignment list
            // ends up empty.
            if(msgOrganizationAssignments.assignments == null)
            {
                Log.info(LOG_ID, "assignment list from %s was null!", hostname);
            }

            if(ServerPoolServer.this.debug)
                Log.info(LOG_ID, "got organization assignments from %s for %s (%s) %s",
                         ServerPoolServer.this.hostname, server.hostname,
                         msgOrganizationAssignments.assignment ? "assignment" : "informational",
                         msgOrganizationAssignments.assignments == null ? "null" : Arrays.toString(msgOrganizationAssignments.assignments.toArray()));

            // Builds organization names for the debug log only; unknown IDs show as "[unknown?]".
            StringBuilder sb = new StringBuilder();
            if(msgOrganizationAssignments.assignments != null)
            {
                for(String org_id : msgOrganizationAssignments.assignments)
                {
                    if(organizations.get(org_id) != null)
                        sb.append(organizations.get(org_id).name).append(", ");
                    else
                        sb.append("[unknown?], ");
                }
            }
            if(ServerPoolServer.this.debug)
                Log.info(LOG_ID, "    [%s]", sb.toString()) ;

            // The leader is the source of assignments, so it keeps its own view and ignores lists
            // reported by peers.
            if(collaborator.leader == collaborator.us)
            {
                // This was only intended to get us up to speed.  We are in charge of
                // the assignments, so we can ignore it.
                if(ServerPoolServer.this.debug)
                    Log.info(LOG_ID, "Since we're the leader, we're ignoring the organization assignments message.");
                return;
            }

            if(msgOrganizationAssignments.assignments != null)
            {
                try
                {

                    // Counts IDs not already in that server's list, for logging only. An unknown
                    // ID looks up null, which the list does not contain, so it is counted too.
                    int new_count = 0;
                    if(msgOrganizationAssignments.assignment)
                    {
                        for(String org_id : msgOrganizationAssignments.assignments)
                        {
                            Organization organization = organizations.get(org_id);

                            synchronized(server.assignments) {
                                if(!server.assignments.contains(organization))
                                    new_count++;
                            }
                        }
                    }

                    if(new_count > 0)
                        Log.info(LOG_ID, "Received organization assignment for %d organizations we are not currently managing.", new_count);
                    else
                    {
                        if(ServerPoolServer.this.debug)
                            Log.info(LOG_ID, "Received organization assignment for %d organizations we are not currently managing.", new_count);
                    }
                }
                catch (Exception ex)
                {
                    Log.error(LOG_ID, hostname, ex);
                }
            }

            // Unknown organization IDs are logged and dropped, so the new list holds only known
            // Organization objects.
            ArrayList<Organization> new_assignment_list = new ArrayList<>();

            if(msgOrganizationAssignments.assignments != null)
            {
                for(String org_id : msgOrganizationAssignments.assignments)
                {
                    Organization organization = organizations.get(org_id);

                    if(organization != null)
                        new_assignment_list.add(organization);
                    else
                        Log.error(LOG_ID, "The master gave us an assignment to an organization we don't know about: %s", org_id);
                }
            }

            // TODO We need to figure out what to do if we are currently
            // in the middle of establishing connections or the like to other servers.

            synchronized(server.assignments) {
                // Clear and addAll under one lock, so readers taking the same lock never see a
                // half-replaced list.
                server.assignments.clear();
                server.assignments.addAll(new_assignment_list);
            }

            // If the SolarNet server is shutting down, then don't do anything.
            if(!activeServer)
                return;
            
            // Each organization gets its own WaitLock, which org.assign is given to signal. When
            // the server is no longer active this point is never reached, so waiting checkpoints
            // are not released and receivedAssignments stays false.
            ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
            for(Organization org : new_assignment_list)
            {
                WaitLock lock = new WaitLock();
                locks.add(lock);
                org.assign(server,lock);
            }

            // Once the organizations have finished being assigned, mark the assignments
            // as received, release waiting checkpoints and notify the collaborator.

            Runnable completion = new Runnable() {
                    public void run() {

                        // Blocks until every organization has been assigned. It runs on
                        // organizationThreadPool so the message handler returns without waiting.
                        for(WaitLock lock : locks)
                        {
                            lock.waitUntilFinished();
                        }

                        if(ServerPoolServer.this.debug)
                            Log.info(LOG_ID, "Completed assigning organizations to %s, doing the relevant notifications", ServerPoolServer.this.hostname);
                        server.receivedAssignments = true;

                        // Every checkpoint queued by requestOrganizationAssignments is nudged once
                        // and then dropped, so a later reply will not nudge it again.
                        synchronized(organizationCheckpoints)
                        {
                            for(Checkpoint cp : ServerPoolServer.this.organizationCheckpoints) {
                                cp.mightBeDone();
                            }
                            ServerPoolServer.this.organizationCheckpoints.clear();
                        }
                        
                        if(msgOrganizationAssignments.assignment)
                        {
                            collaborator.weveBeenAssignedOrganizations(new_assignment_list);
                        }
                    }
                };
            organizationThreadPool.execute(completion);
        }

        /**
         * One of the servers wants to know our list of assigned organizations.
         */
        public void requestOrganizationAssignments(MsgRequestOrganizationAssignments msgRequestOrganizationAssignments)
        {
            // Replies with this process's own assignments, marked as informational, so the
            // requester only records them and does not treat them as a new assignment.
            Log.info(LOG_ID, "Received request for our organization assignments from %s", hostname);

            ArrayList<String> msg_list = new ArrayList<>();
            // IDs are copied under the list's lock, so the message is built from a consistent
            // snapshot.
            synchronized(collaborator.us.assignments)
            {
                for(Organization org : collaborator.us.assignments)
                {
                    msg_list.add(org.id.toString());
                }
            }

            MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
            msg.host = collaborator.myHostname;
            msg.assignments = msg_list;
            msg.assignment = false;
            remoteServer.sendMessage(msg, false);

            System.out.println("Gave this as our assignments: " + msg_list);
        }

        public void newOrganization(MsgNewOrganization msg)
        {
            collaborator.peerUpdatedOrganization(msg);
        }

        /**
         * The update flag chooses between a change to an existing account and a newly created one,
         * and the account ID string is turned into an ObjectId for either path.
         */
        @Override
        public void userAccountChanged(MsgUserAccountChanged msg)
        {
            if(!activeServer)
                return;

            Runnable r = new Runnable() {
                    public void run() {
                        Organization org = organizations.get(msg.orgID.toString());
                        if(org==null) {
                            Log.error(LOG_ID, "Got an account update for account %s in organization %s, but there's no such organization.", msg.accountID, msg.orgID);
                            return;
                        }
                        if(msg.update)
                            org.userModified(new ObjectId(msg.accountID));
                        else
                            org.userCreated(new ObjectId(msg.accountID));

                        Log.info(LOG_ID, "Notified about change to account %s in organization %s.", 
                                 org.findUserById(msg.accountID).username, org.name);
                    }
                };
            collaboratorThreadPool.execute(r);
        }

        /**
         * Updates go to unitModified. Otherwise the unit is new and is registered under the
         * organization named in the message.
         */
        @Override
        public void unitChanged(MsgUnitChanged msg)
        {
            if(!activeServer)
                return;

            Runnable r = new Runnable() {
                    public void run() {
                        if(msg.update)
                            SolarNetServer.unitModified(msg.unitID, msg);
                        else
                        {
                            Log.info(LOG_ID, "Unit %s has been created by %s.", msg.unitID, hostname);
                            Organization org = organizations.get(msg.orgID.toString());
                            unitCreated(org, msg.unitID, msg.assetType);
                        }
                    }
                };
            collaboratorThreadPool.execute(r);
        }

        /**
         * Reloads notification conditions for each listed unit, skipping units that cannot be
         * found or have no organization, so one bad ID does not stop the rest.
         */
        public void notificationsChanged(MsgChangedNotifications msg)
        {
            if(!activeServer)
                return;

            Runnable r = new Runnable() {
                    public void run() {

                        for(String unitID : msg.unitIDs)
                        {

                            Asset unit = getAsset(unitID);

                            if(unit == null)
                            {
                                Log.warn(LOG_ID, "Got notified of changes to the notifications for a unit" +
                                         " which we can't find (id=%s)", unitID);
                                continue;
                            }

                            if(unit.organization == null)
                            {
                                Log.warn(LOG_ID, "Got notified of changes to notifications for the unit %s but"+
                                         " it is not assigned to an organization.",
                                         unit.getLoggingID());
                                continue;
                            }

                            unit.loadNotificationConditions();
                        }
                    }
                };
            collaboratorThreadPool.execute(r);
        }

        /**
         * Unlike most handlers this runs on the calling thread. A query is answered only when it
         * carries connected = true, and the reply reports our own view of the unit's connection.
         */
        public void unitStatus(MsgUnitStatus msg)
        {
            if(!activeServer)
                return;

            MessageBoard unit = messageboards.get(msg.unitID);

            if(unit == null)
            {
                Log.error(LOG_ID, "Got a MsgUnitStatus message for non-existant unit %s", msg.unitID);
                return;
            }

            if(msg.query)
            {
                if(msg.connected)
                {
                    msg.query = false;
                    // XXX We need to figure out a way to determine if a unit is *really*
                    // disconnected before we fire up a direct connection.
                    msg.connected = unit.isConnected();
                    ServerPoolServer.this.sendMessage(msg, false);
                }
                return;
            }

            // A non-query status is a report, so the collaborator records it before the
            // canDisconnect case is looked at.
            solarnetCollaborator.unitStatus(unit, msg);

            // While leaving the pool the direct connection is simply dropped. Otherwise the unit
            // is reconnected through its organization's assigned server, and the departure
            // checkpoint is nudged when that finishes.
            if(msg.canDisconnect)
            {
                Log.info(LOG_ID, "Got notification from %s that we can disconnect our direct connection to %s",
                         hostname, unit.getLoggingID());

                if(collaborator.leavingServerPool)
                {
                    unit.disconnect();
                }
                else
                {
                    // Have the assigned server make the connection.
                    Runnable r = new Runnable() {
                            public void run() {
                                try
                                {
                                    unit.connectViaCollaboratingServer(unit.organization.assignedServer, null, () -> {
                                            if(unit.organization.departureCheckpoint != null)
                                            {
                                                unit.organization.departureCheckpoint.mightBeDone();
                                            }
                                        });
                                }
                                catch(Exception | Error ex)
                                {
                                    Log.warn(LOG_ID, "Error while connecting via the collaborating server: ", ex);
                                }
                            }
                        };
                    collaboratorThreadPool.execute(r);
                }
            }
        }

        public void rebalanceRequested(MsgRequestRebalancing msg)
        {
            Runnable r = new Runnable() {
                public void run() {
                    collaborator.rebalanceRequested(ServerPoolServer.this, msg);
                }
            };

            collaboratorThreadPool.execute(r);
        }

        /**
         * The organization is looked up with the library ID, and the same ID is also passed as an
         * ObjectId.
         */
        public void libraryChanged(MsgLibraryChanged msg)
        {
            Runnable r = new Runnable() {
                public void run() {
                    collaborator.libraryChanged(
                        organizations.get(msg.libraryID.toString()),
                        new ObjectId(msg.libraryID));
                }
            };

            collaboratorThreadPool.execute(r);
        }

        public void arrowboardChanged(MsgArrowBoardChanged msg)
        {
            Runnable r = new Runnable() {
                public void run() {
                    collaborator.arrowboardChanged(msg);
                }
            };

            collaboratorThreadPool.execute(r);
        }

        public void statusMessage(MsgSetStatusMessage msg)
        {
            Runnable r = new Runnable() {
                public void run() {
                    collaborator.statusMessageChanged(msg);
                }
            };

            collaboratorThreadPool.execute(r);
        }
    }

    /**
     * Messages to an unreachable peer are dropped without an error. For the local entry only
     * MsgOrganizationAssignments has an effect: it is applied directly, as if it had made the
     * round trip.
     */
    public void sendMessage(CarrierControlPacket msg, boolean flush)
    {
        if(remoteServer != null)
        {            
            if(remoteServer.isReachable())
            {
                remoteServer.sendMessage(msg, flush);
            }
        }
        else if(msg instanceof MsgOrganizationAssignments)
        {
            MsgOrganizationAssignments ass = (MsgOrganizationAssignments)msg;
            receivedAssignments = true;
            if(ass.assignment)
            {
                ArrayList<Organization> assignment_list = new ArrayList<>();
                // IDs are looked up without filtering, so an unknown ID adds null to the list
                // handed to the collaborator.
                for(String org_id : ass.assignments)
                {
                    assignment_list.add(organizations.get(org_id));
                }
                collaborator.weveBeenAssignedOrganizations(assignment_list);
            }
        }
    }

    public void disconnect()
    {
        if(remoteServer != null)
        {
            remoteServer.disconnect();
        }
    }

    /**
     * Compares by identity with the collaborator's leader object, not by hostname.
     */
    public boolean isTheLeader()
    {
        return solarnetCollaborator.leader == this;
    }

    /**
     * Takes over a connection the peer opened, after refreshing the state. If we are dialing the
     * same peer at the same moment, one side's connection is discarded.
     */
    public void newConnection(SolarNetCollaborator.ServerState state, Connection c, boolean originator)
    {
        Log.info(LOG_ID, "newConnection");

        initFromState(state);

        if(remoteServer != null)
        {
            if(remoteServer.outgoingPeerConnectionInProgress())
            {
                // Both sides compute the same half of a two-minute window, and the hostname
                // comparison comes out opposite on each side, so one side keeps the connection and
                // the other drops it. Example: at 70000 ms into the window discard starts true,
                // and the side whose hostname sorts after the peer's flips it to false and keeps
                // the connection.
                boolean discard_connection = System.currentTimeMillis() % 120000 > 60000;
                if(solarnetCollaborator.us.hostname.compareTo(state.name) > 0)
                {
                    discard_connection = !discard_connection;
                }

                if(discard_connection)
                {
                    Log.info(LOG_ID, "Discarding incoming connection from %s since we're making an outgoing connection to it.", state.name);
                    c.close();
                    return;
                }
            }

            Log.info(LOG_ID, "newConnection: about to call newConnection");
            // The connection is handed over first and the handler is registered afterwards, so its
            // control packets reach this server.
            remoteServer.newConnection(c,originator);
            Log.info(LOG_ID, "newConnection: about to add Carrier control listener");
            remoteServer.addCarrierControlListener(controlPacketHandler);
        }
    }

    public void waitUntilConnected()
    {
        if(remoteServer != null)
            remoteServer.waitUntilConnected();
    }

    /**
     * True only for a reachable peer whose last vote is missing, out of date, or for another host.
     * The local entry and unreachable peers never count as voting against us.
     */
    public boolean didntVoteForUs()
    {
        return remoteServer != null && remoteServer.isReachable() &&
          (remoteServer.lastLeaderVote == null ||
           (remoteServer.lastLeaderVote.outOfDate() || !(solarnetCollaborator.myHostname.equals(remoteServer.lastLeaderVote.leaderName))));
    }

    public String toString()
    {
        return hostname;
    }

    public void shutDownConnection()
    {
        if(remoteServer != null)
            remoteServer.shutDownConnection();
    }

    /**
     * Also true while an incoming connection is being processed, not only while remoteServer is
     * dialing.
     */
    public boolean tryingToConnect()
    {
        return remoteServer != null && (processingIncomingConnection || remoteServer.tryingToConnect());
    }

    /**
     * Passes the flag on to the remote side, so connection-level logging follows this server's
     * setting.
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
        
        if(remoteServer != null)
        {            
            remoteServer.setDebug(debug);
        }
        
    }


    /**
     * Takes a snapshot of the map and empties it under the lock, disposes each connection outside
     * it, and then tells the collaborator that this peer's connection is gone.
     */
    public void connectionClosed() 
    {
        ArrayList<PeerConnection> foo;
        synchronized(establishedConnections)
        {
            foo = new ArrayList<>(establishedConnections.values());
            establishedConnections.clear();
        }

        for(PeerConnection c : foo)
        {
            c.dispose();
        }

        collaborator.connectionClosed(ServerPoolServer.this);
    }

        
    /**
     * Returns null until the multiplexer channel exists. Otherwise it registers a fresh stream for
     * the unit and returns a communicator built on it.
     */
    public MessageBoardCommunicator getStatelessCommunicator(UnitData unit)
    {        
        if(statelessUnitMultiplexerProtocol == null)
            return null;
        
        StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unit.solarnetID);
        statelessUnitMultiplexerProtocol.registerUnit(sp);
               
        SolartechCommunicator comm = new SolartechCommunicator(sp, unit);
                
        // Any PeerConnection for the unit is removed and disposed. The new stream is not added to
        // the map.
        PeerConnection old;
        synchronized(establishedConnections)
        {
            old = establishedConnections.remove(unit.solarnetID);
        }
        
        if(old != null)
            old.dispose();
        
        if(debug)
            Log.info(LOG_ID, "DEBUG: gave stateless-based communicator for %s = %s", unit.solarnetID, unit.id);
        
        return comm;
    }
}
