/*
 * Represents one member of the server pool: either a peer reached through a RemoteServer or, when
 * remoteServer is null, the local server itself. It tracks which organizations the pool leader has
 * assigned to that server, a capacity score, and the peer connections to units that run over the
 * link. Carrier control packets from the peer arrive at the inner handler, which posts most work
 * to SolarNetServer's collaborator or organization thread pools instead of running it on the
 * calling thread. Assignment requests register checkpoints that are released once an assignment
 * message has been applied, and a null remote short-circuits requests and sends locally. The
 * stateless unit multiplexer protocol is created by whichever side connects first, and later unit
 * connections reuse it.
 */
package com.seltanex.solarnet;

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

public final class ServerPoolServer
{
	public static final String LOG_ID = "ServerPoolServer";

	/**
	 * Copied from the server state's name in the constructor, and also pushed into the
	 * RemoteServer so both objects share the same name.
	 */
	public           String                    hostname;
	/**
	 * Mirrors state.active and is refreshed by initFromState whenever a new connection brings a
	 * newer state.
	 */
	public           boolean                   active;
	SolarNetCollaborator.ServerState   serverState;
	/**
	 * Null when this object stands for the local server; most methods branch on this to either
	 * talk to the peer or act locally.
	 */
	RemoteServer                       remoteServer;


	
	/**
	 * Organizations the leader has assigned to this server. Readers and writers lock on the list
	 * object itself, and organizationAssignments replaces its contents under that lock.
	 */
	public           ArrayList<Organization>   assignments = new ArrayList<Organization>();
	/**
	 * Set false when a request is sent to a remote peer, and set true once an assignment has been
	 * fully applied or short-circuited locally.
	 */
	public           boolean                   receivedAssignments = false;
	/**
	 * Checkpoints waiting for the next assignment message from this peer; the completion task in
	 * organizationAssignments calls mightBeDone on each and then empties the list.
	 */
	private final ArrayList<Checkpoint>        organizationCheckpoints  = new ArrayList<Checkpoint>();
	
	/**
	 * Set only for active servers: CPU cores plus maxRAM divided by 2^30, cast to int. For 8 cores
	 * and maxRAM of 17179869184 bytes, the score is 8 + 16 = 24.
	 */
	public int                                 capacityScore = 0;
	public double                              relativeCapacity = 0;
	/**
	 * Fraction of all known organizations assigned here, written by calculateCurrentLoad.
	 */
	public double                              currentLoad = 0;
	/**
	 * Finished by the leave thread once every organization can leave or the wait times out; it may
	 * be null, and the thread checks for that.
	 */
	public volatile WaitLock                   leavingServerPoolWaitLock;
	
	private final SolarNetCollaborator         collaborator;
	/**
	 * One handler instance per server. It is registered with the RemoteServer in the constructor,
	 * after an outgoing connection and after an accepted incoming connection.
	 */
	private final CarrierControlPacketHandler  controlPacketHandler = new MyCarrierControlPacketHandler();
	
	public double                              load_to_capacity;
	
	/**
	 * Peer unit connections keyed by unit ID and guarded by the map's own monitor. Entries that
	 * are replaced or removed are disposed after the lock is released.
	 */
	final HashMap<String, PeerConnection>            establishedConnections     = new HashMap<String, PeerConnection>();
	public boolean                             haventRequestedRebalancing = true;
	volatile   boolean                         debug = false;
	
	/**
	 * Makes tryingToConnect report true while an incoming connection is being handled, but only
	 * for a remote server.
	 */
	public volatile boolean processingIncomingConnection = false;
	
	/**
	 * Null until a multiplexer channel has been registered successfully in either direction;
	 * getStatelessCommunicator returns null until then.
	 */
	public volatile StatelessUnitMultiplexerProtocol statelessUnitMultiplexerProtocol = null;

	
	/**
	 * Builds the server from its stored state. For a remote peer it links the RemoteServer back to
	 * this object and subscribes the control handler, so packets from the peer reach this
	 * instance.
	 */
	public ServerPoolServer (final SolarNetCollaborator c, SolarNetCollaborator.ServerState state, RemoteServer remote)
	{
	    collaborator = c;

	    hostname    = state.name;
	    serverState = state;
	    remoteServer  = remote;
	    
	    active = state.active;
	    
		if (remoteServer != null)
		{
		    // The back-reference and the shared hostname let the RemoteServer find its owning pool
		    // entry.
		    remoteServer.server = this;
		    remoteServer.hostname = hostname;
		    
		    remoteServer.addCarrierControlListener(controlPacketHandler);
		}
				
		// Inactive servers keep a capacity score of 0.
		if (state.active)
		    capacityScore = (int) (state.cpuCores + state.maxRAM / (1024*1024*1024));
	}

    /**
     * Opens a connection to the peer after first refreshing its state from the datastore. On a
     * remote peer, the callback announces our leadership and registers the stateless multiplexer
     * on the control channel. Does nothing for the local server.
     */
    public void makeOutgoingConnection ()
    {
    	if (remoteServer != null)
    	{
    		if (debug)
    			Log.info(LOG_ID, "Attempting to make outgoing connection to %s", hostname);
    
    		// make sure we have the latest info on the remote server
    		try
    		{
    			// Looks up the newest stored state by host name. If the lookup returns null or
    			// throws, the state already held is used instead.
    			SolarNetCollaborator.ServerState new_server_state = SolarNetServer.getMorphiaDS().find(SolarNetCollaborator.ServerState.class).field("name").equal(hostname).get();
    			if (new_server_state != null)
    				serverState = new_server_state;
    		}
    		catch (Exception | Error ex)
    		{
    			Log.warn(LOG_ID, ex);
    		}
    	
    	    // The callback announces leadership only when the collaborator currently believes we
    	    // lead, so a new peer does not wait for the next election to learn this.
    	    remoteServer.makeOutgoingConnection(serverState, true, () ->
    		{
    	        if (collaborator.weAreTheLeader)
    	        {
    	            MsgImTheLeader leader_msg = new MsgImTheLeader();
    	            remoteServer.sendMessage(leader_msg, false);
    	            Log.info(LOG_ID, "    let the new connection know that we're the leader.");
    	        }
                
    	        try
    	        {
    	            StatelessUnitMultiplexerProtocol p = statelessUnitMultiplexerProtocol;

    	            // Reuses a protocol that already exists, so units multiplexed over an earlier
    	            // channel keep the same protocol object.
    	            if (p == null)
    	                p = new StatelessUnitMultiplexerProtocol(this::unitMultiplexProvider);
    	            
    	            // The field is updated only when registration succeeds; otherwise it keeps its
    	            // previous value, which may be null.
    	            if (remoteServer.getControlChannel().registerChannel(p))
    	            {
    	                statelessUnitMultiplexerProtocol = p; 
    	                Log.info(LOG_ID, "Made Stateless Multiplexer Connection");
    	            }
    	        }
    	        catch (Exception | Error ex)
    	        {
    	            // Failures are logged and not rethrown, so the connection stays up without a
    	            // multiplexer.
    	            Log.error(LOG_ID, "Unable to register the stateless unit multiplexer protocol: ", ex);
    	        }
    	    }
    	    );
    	
    	    remoteServer.addCarrierControlListener(controlPacketHandler);
    	}
    }
    
    /**
     * Handed to the multiplexer protocol as its provider and called with a unit ID and the
     * protocol. It creates and registers a secure per-unit protocol, wraps it in a PeerConnection
     * for the unit's organization, connects and initializes it, then records it in
     * establishedConnections.
     */
    private StatelessUnitMultiplexedSecureProtocol unitMultiplexProvider(String unitID, StatelessUnitMultiplexerProtocol protocol)
    {
        Asset unit = SolarNetServer.getAsset(unitID);
        
        StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unitID);
        protocol.registerUnit(sp);
        PeerConnection c = new PeerConnection(this, unit.organization, unit, sp);

        Log.info(LOG_ID, "Initialized peer connection for %s to unit %s=%s (%s)", hostname, unitID, unit.getLoggingID(), unit.isActive()?"active":"inactive");
        sp.connect(-1);
        c.init(false);
        
        PeerConnection old;
        synchronized (establishedConnections)
        {
            // put returns any earlier wrapper for the same unit ID, and that wrapper is disposed
            // just below, outside the lock.
            old = establishedConnections.put(unitID, c);
        }
        
        if (old != null)
            old.dispose(); // clean up old connection wrapper
        
        return sp;
    }
    
    /**
     * Called from newConnection so that the state sent by the peer replaces the stored one.
     */
    private void initFromState (SolarNetCollaborator.ServerState state)
    {
    	serverState = state;
    	active = state.active;
    }
    
    public int getAssignmentCount ()
    {
        synchronized (assignments)
        {
            return assignments.size();
        }
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate while the leader replaces the
     * assignments.
     */
    public ArrayList<Organization> getCurrentAssignments ()
    {
        ArrayList<Organization> list;
        synchronized (assignments)
        {
            list = new ArrayList<Organization>(assignments);
        }
        return list;
    }
    
    public void clearAssignments ()
    {
        synchronized (assignments)
        {
            assignments.clear();
        }
    }
    
    /**
     * The local server always counts as reachable; a peer is reachable according to its
     * RemoteServer.
     */
    public boolean reachable ()
    {
    	if (remoteServer != null && ! remoteServer.isReachable())
    		return false;
    
    	return true;
    }
    
    /**
     * Asks the peer to send its current assignments. The checkpoint, if any, is queued before the
     * request is sent, so the completion task that handles the reply is sure to find it. For the
     * local server the checkpoint is poked at once.
     */
    public void requestOrganizationAssignments (Checkpoint checkpoint)
    {
    	if (remoteServer != null)
    	{
    	    if (checkpoint != null)
    	    {
        	    synchronized (organizationCheckpoints)
                {
        	        organizationCheckpoints.add(checkpoint);
                }
    	    }
    	    receivedAssignments = false;
    		MsgRequestOrganizationAssignments req = new MsgRequestOrganizationAssignments();
    		// Sent with flush true, so the request goes out right away rather than waiting in a
    		// buffer.
    		remoteServer.sendMessage(req, true);
    	}
    	else
    	{
    	    // This is us, so no assignment message will arrive; treat the assignments as received.
    	    receivedAssignments = true;
    	    
    	    if (checkpoint != null)
    	        checkpoint.mightBeDone();
    	}
    }
    
    /**
     * Share of all organizations assigned here: 5 assignments out of 20 organizations gives 0.25.
     * The cast makes this a double division, not an integer one.
     */
    public void calculateCurrentLoad ()
    {
        currentLoad = ((double) assignments.size()) / SolarNetServer.organizations.size();
    }
    
    /**
     * Receives carrier control packets from this peer. Leader election, font and new-organization
     * messages go straight to the collaborator on the calling thread. Handlers that read the
     * datastore or touch organizations are posted to a thread pool, and many of them return early
     * when SolarNetServer.activeServer is false.
     */
    final class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
    {
        /** The peer server this handler answers (used by CarrierConnectToUnitTask). */
        final ServerPoolServer server = ServerPoolServer.this;

        private MyCarrierControlPacketHandler ()
        {
        }

        /**
         * Passes this server along so the collaborator knows which peer claimed leadership.
         */
        @Override public void imTheLeader (MsgImTheLeader m)
        {
            SolarNetServer.solarnetCollaborator.leaderAcceptance(ServerPoolServer.this, m);
        }
        
        @Override public void acceptNomination(MsgAcceptNomination m)
        {
            SolarNetServer.solarnetCollaborator.acceptNomination(ServerPoolServer.this, m);
        }
        
        @Override public void electLeader (MsgElectLeader m)
        {
            // Only the peer's host name is passed here, not the server object.
            SolarNetServer.solarnetCollaborator.electLeaderMessage(ServerPoolServer.this.hostname, m);
        }

        @Override public void fontChanged (MsgFontChanged m)
        {
            collaborator.fontChanged(m);
        }
        
        /**
         * Reloads a changed message and notifies its library. A null orgID means the message lives
         * in the reference library, and any other library ID is rejected there. A missing document
         * is treated as a deletion and reported by message name.
         */
        @Override public void messageChanged(final MsgMessageChanged msg)
        {
            if (! SolarNetServer.activeServer)
                return;
            
            Runnable r = new Runnable()
            {
                public void run()
                {
                    SolarNetLibrary library;
                    if (msg.orgID != null)
                    {
                        Organization org = SolarNetServer.organizations.get(msg.orgID.toString());
                        if (org == null)
                        {
                            Log.error(LOG_ID, "messageChanged: There is no organization " + msg.orgID);
                            return;
                        }
                        // The library is looked up inside the organization given by the message,
                        // by converting the library ID string to an ObjectId.
                        library = org.getLibrary(new ObjectId(msg.libraryID));
                    }
                    else 
                    {
                        if (!SolarNetServer.referenceLibrary.id.equals(msg.libraryID))
                        {
                            Log.error(LOG_ID, "Got an update for a message in an unknown library.");
                            return;
                        }
                        
                        library = SolarNetServer.referenceLibrary;
                    }

                    // Filtering on both library and message ID stops a message with the same ID in
                    // another library from matching.
                    Query<Sequence> query = SolarNetServer.getMorphiaDS().find(Sequence.class).filter("libraryID =", library.id).filter("_id =", new ObjectId(msg.messageID));
                    // A read from a secondary might not yet show the change the peer just
                    // announced, which could make an update look like a deletion.
                    query.queryPrimaryOnly(); // read from the primary server
                    Sequence new_message = query.get();
                    
                    if (new_message != null) {
                        library.notifyOfMessageChange(new_message);
                    }
                    else
                    {
                        Log.info(LOG_ID, "messageChanged: There is no message with the ID " + msg.messageID+", so it must be a deletion.");
                        library.notifyOfMessageRemoval(msg.messageName);
                    }
                }
                
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }

        /**
         * Handles a peer's request to open a channel to a unit. The special ID
         * "StatelessUnitMultiplexerProtocol" asks for the shared multiplexer on the given channel,
         * and the reply is either a registration success or a channel-in-use notice. Any other ID
         * is passed to a CarrierConnectToUnitTask on the collaborator pool.
         */
        @Override public void connectToUnit (final CarrierConnectToUnit msg)
        {
            if (! SolarNetServer.activeServer)
            {
                Log.info(LOG_ID, "Ignoring request to connect to unit %s because we are not active.", msg.unitID);
                return;
            }
            
            
            // A null remote means the request came from this server itself, so no channel is
            // opened.
            if (remoteServer == null)
            {
                Log.warn(LOG_ID, "We got a request for a peer connection to a unit from ourselves (%s)", hostname);
                return;
            }
            
            if ("StatelessUnitMultiplexerProtocol".equals(msg.unitID))
            {
                StatelessUnitMultiplexerProtocol p;
                if (statelessUnitMultiplexerProtocol != null)
                    p = statelessUnitMultiplexerProtocol;
                else
                    p = new StatelessUnitMultiplexerProtocol((unitID, protocol) ->  unitMultiplexProvider(unitID, protocol));
                
                // The protocol is stored only after registration succeeds, so a refused channel
                // never replaces a working multiplexer.
                if (remoteServer.registerChannel(p, msg.channelID))
                {
                    CarrierRegistrationSucceeded ret = new CarrierRegistrationSucceeded(msg);
                    sendMessage(ret, false);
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
            
            Runnable r = new CarrierConnectToUnitTask(this, msg);
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }
        
        /**
         * Disposes and removes the wrapper for a unit ID, if there is one. The lookup and the
         * removal each take the lock separately, and dispose runs with no lock held.
         */
        final void ensureOldConnectionIsDisposed (String unitID)
        {
            // if there is an old connection, dispose of it
            PeerConnection old;
            synchronized (establishedConnections)
            {
                old = establishedConnections.get(unitID);
            }
            
            if (old != null)
            {
                old.dispose();
                synchronized (establishedConnections)
                {
                    establishedConnections.remove(unitID);
                }
            }
        }

        /**
         * Records that the peer now holds the connection to a unit, then gives the unit's
         * organization a chance to finish departing.
         */
        @Override public void connectedToUnit (final MsgConnectedToUnit msg)
        {
            if (! SolarNetServer.activeServer)
                return;

            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    MessageBoard unit = SolarNetServer.messageboards.get(msg.unitID);
                    
                    if (unit == null)
                    {
                        Log.error(LOG_ID, "Received a MsgConnectedToUnit for non-existent unit %s", msg.unitID);
                        return;
                    }
                    
                    // The peer's timestamp is overwritten with the local receive time before the
                    // message is stored as lastRemoteConnect.
                    msg.timestamp = System.currentTimeMillis();
                    
                    unit.lastRemoteConnect = msg;

                    // The departure checkpoint is only poked; mightBeDone decides whether all of
                    // its conditions are now met.
                    if (unit.organization.departureCheckpoint != null)
                        unit.organization.departureCheckpoint.mightBeDone();
                }
            
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }

        /**
         * Forwarded off the calling thread, because the collaborator's handling of a downed server
         * may take time.
         */
        @Override public void serverDown (final MsgServerIsDown msgServerIsDown)
        {
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    collaborator.serverDown(msgServerIsDown);
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }

        @Override public void leaving (MsgImLeavingTheServerPool m)
        {
                SolarNetServer.collaboratorThreadPool.execute(() ->
                {
                    // Passes this server so the collaborator knows which peer asked to leave.
                    collaborator.serverWantsToLeave(ServerPoolServer.this);
                }
                );
        }

        /**
         * The leader has approved our departure. The wait for organizations runs on a new named
         * thread, because it can sleep for up to two minutes.
         */
        @Override public void goAheadAndLeave (MsgGoAheadAndLeave msgGoAheadAndLeave)
        {
            Log.info(LOG_ID, "The leader (%s) said that we can go ahead and leave.", remoteServer.hostname);
            
            new Thread(this::leaveServerPoolAfterGoAheadFromTheLeader, "leaveServerPoolAfterGoAheadFromTheLeader").start();
        }
        
        // Runs on its own thread; waits up to 120 seconds until every organization can leave
        private void leaveServerPoolAfterGoAheadFromTheLeader ()
        {
            // Elapsed time is measured with nanoTime, which is not affected by wall-clock changes.
            // The limit 120*1000000000l is 1.2e11 ns; the l suffix keeps it a long, because the
            // int product would overflow 2^31.
            long start_time = System.nanoTime();
            
            boolean weCantLeave = true;
            while (weCantLeave && (System.nanoTime() - start_time < 120*1000000000l)) // 120 seconds
            {
                weCantLeave = false;
                // Every organization is checked again on each pass, and each one that blocks is
                // printed, so the output shows which ones are holding things up. Passes are one
                // second apart.
                for (Organization org : SolarNetServer.organizations.values())
                {
                    if (! org.canWeLeaveTheServerPool())
                    {
                        weCantLeave = true;
                        System.out.println("        Can't leave the server pool because of: "+org.name);
                    }
                }
                if (weCantLeave)
                    Utilities.sleep(1000);
            }
            
            // The lock is finished both when every organization can leave and when the 120-second
            // limit runs out.
            if (leavingServerPoolWaitLock != null) // can be null
                leavingServerPoolWaitLock.finish(); // let the collaborator know that we're fine with leaving
            Log.info(LOG_ID, "Let the collaborator know we were done.");
        }
        
        /**
         * Applies an assignment list sent by a peer. msg.host names the server the list is for,
         * which may differ from this peer. The list is stored even when it is informational;
         * unknown organization IDs are dropped; and if this server is active, each organization is
         * assigned before the completion task runs.
         */
        @Override public void organizationAssignments(final MsgOrganizationAssignments msgOrganizationAssignments)
        {
            if (msgOrganizationAssignments.assignment && debug)
                Log.info(LOG_ID, "Received new organization assignments from the leader for us.");
            
            // The target server comes from the message's host field, not from the peer that sent
            // it.
            ServerPoolServer server = collaborator.getServer(msgOrganizationAssignments.host);
            if (server == null)
            {
                Log.error(LOG_ID, "Got organization assignment message for unknown server %s", msgOrganizationAssignments.host);
                return;
            }
            
            // A null list is only logged here. The debug log and the loop that builds the name
            // list below skip it, and the null checks further down handle it.
            if ( msgOrganizationAssignments.assignments == null)
                Log.info(LOG_ID, "assignment list from %s was null!", hostname);
            
            if (debug)
            {
                Log.info(LOG_ID, "got organization assignments from %s for %s (%s) %s",
                     hostname,
                     server.hostname,
                     msgOrganizationAssignments.assignment?"assignment":"informational",
                     msgOrganizationAssignments.assignments == null ? "null" : Arrays.toString(msgOrganizationAssignments.assignments.toArray()));
            }
            
            // Builds a readable list of names for the debug log, with a placeholder for IDs that
            // are not in the organization map.
            StringBuilder sb = new StringBuilder();
            if (msgOrganizationAssignments.assignments != null)
            for (String org_id : msgOrganizationAssignments.assignments)
            {
                if (SolarNetServer.organizations.get(org_id) != null)
                    sb.append(SolarNetServer.organizations.get(org_id).name).append(", ");
                else
                    sb.append("[unknown?]").append(", ");
            }
            if (debug)
                Log.info(LOG_ID, "    [%s]", sb.toString());

            // The leader computes the assignments itself, so it ignores assignment messages from
            // peers.
            if (collaborator.leader == collaborator.us)
            {
                if (debug)
                    Log.info(LOG_ID, "Since we're the leader, we're ignoring the organization assignments message.");
                return;
            }
            
            if (msgOrganizationAssignments.assignments != null)
            {
                try
                {
                    // count the assigned organizations this server isn't managing yet
                    int new_count = 0;
                    
                    // Only real assignments are counted; informational lists always leave
                    // new_count at 0. An unknown ID is looked up as null, and contains(null) is
                    // false, so it is counted as new.
                    if (msgOrganizationAssignments.assignment)
                        for (String org_id : msgOrganizationAssignments.assignments)
                        {
                            Organization organization = SolarNetServer.organizations.get(org_id);
                            synchronized (server.assignments)
                            {
                                if (! server.assignments.contains(organization))
                                    new_count++;
                            }
                        }
                    
                    if (new_count > 0)
                    {
                        Log.info(LOG_ID, "Received organization assignment for %d organizations we are not currently managing.",
                            new_count);
                    }
                    else
                    {
                        if (debug)
                            Log.info(LOG_ID, "Received organization assignment for %d organizations we are not currently managing.",
                                new_count);
                    }
                    
                }
                catch (Exception ex)
                {
                    Log.error(LOG_ID, hostname, ex);
                }
            }

            // Organizations are resolved once here, and the same list is used for storing,
            // assigning and notifying.
            final ArrayList<Organization> new_assignment_list = new ArrayList<Organization>();
            
            if (msgOrganizationAssignments.assignments != null)
            {
                for (String org_id : msgOrganizationAssignments.assignments)
                {
                    Organization organization = SolarNetServer.organizations.get(org_id);
                    
                    if (organization != null)
                    {
                        new_assignment_list.add(organization);
                    }
                    else
                    {
                        Log.error(LOG_ID, "The master gave us an assignment to an organization we don't know about: %s", org_id);
                    }
                }
            }
            
            // The clear and the addAll run under the lock that other readers of the assignments
            // take, so a concurrent reader never sees an empty or partial list.
            synchronized (server.assignments)
            {
                server.assignments.clear();
                server.assignments.addAll(new_assignment_list);
            }
            
            // When this server is not active, the list is stored but nothing is assigned, and the
            // completion task that sets receivedAssignments and releases checkpoints does not run.
            if (! SolarNetServer.activeServer)
                return;
            
            // Assign the organizations, then wait for them to finish on the organization thread pool.
            
            final ArrayList<WaitLock> locks = new ArrayList<WaitLock>();
            // Each organization gets its own WaitLock, which org.assign finishes when that
            // assignment is done.
            for (Organization org : new_assignment_list)
            {
                WaitLock lock = new WaitLock();
                locks.add(lock);
                org.assign(server, lock);
            }
            
            // Waits for every lock and then marks the target server as having received its
            // assignments. It also releases the checkpoints queued on this peer, even when the
            // message named a different host, and tells the collaborator about the new list only
            // when the message was a real assignment.
            Runnable completion = new Runnable()
            {
                @Override public void run()
                {
                    for (WaitLock lock : locks)
                        lock.waitUntilFinished();
                    
                    if (debug)
                        Log.info(LOG_ID, "Completed assigning organizations to %s, doing the relevant notifications", hostname);
                    server.receivedAssignments = true;
                    
                    synchronized (organizationCheckpoints)
                    {
                        for (Checkpoint cp : organizationCheckpoints)
                        {
                            cp.mightBeDone();
                        }
                        organizationCheckpoints.clear();
                    }
                    
                    if (msgOrganizationAssignments.assignment)
                    {
                        collaborator.weveBeenAssignedOrganizations(new_assignment_list);
                    }
                }
            };
            
            // Runs on the organization pool, so the blocking waitUntilFinished calls do not hold
            // up the thread that received the packet.
            SolarNetServer.organizationThreadPool.execute(completion);
        }
        
        /**
         * Answers a peer by sending the organization IDs assigned to us, not to this peer. The
         * list is copied under our assignments lock, then sent outside it.
         */
        @Override public void requestOrganizationAssignments(
            MsgRequestOrganizationAssignments msgRequestOrganizationAssignments)
        {
            Log.info(LOG_ID, "Received request for our organization assignments from %s", hostname);
            
            ArrayList<String> msg_list = new ArrayList<String>();
            
            synchronized (collaborator.us.assignments)
            {
                for (Organization org : collaborator.us.assignments)
                {
                    msg_list.add(org.id.toString());
                }
            }
                        
            
            
            MsgOrganizationAssignments msg = new MsgOrganizationAssignments();
            msg.host = collaborator.myHostname;
            msg.assignments = msg_list;
            // With assignment false, the receiver only stores the list and does not reassign
            // organizations.
            msg.assignment = false; // informational only, not an assignment
            remoteServer.sendMessage(msg, false);
            
            System.out.println("Gave this as our assignments: "+msg_list);
        }

        @Override public void newOrganization (MsgNewOrganization msg)
        {
            collaborator.peerUpdatedOrganization(msg);
        }
        
        /**
         * A true update flag means an existing account changed; false means a new account was
         * created. In both cases the ID string is turned into an ObjectId first.
         */
        @Override public void userAccountChanged (final MsgUserAccountChanged msg)
        {
            if (! SolarNetServer.activeServer)
                return;
            
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    Organization org = SolarNetServer.organizations.get(msg.orgID.toString());
                    if (org == null)
                    {
                        Log.error(LOG_ID, "Got an account update for account %s in organization %s, but there's no such organization.",
                            msg.accountID, msg.orgID);
                    }
                    else
                    {
                        if (msg.update)
                            org.userModified(new ObjectId(msg.accountID));
                        else
                            org.userCreated(new ObjectId(msg.accountID));
                        
                        Log.info(LOG_ID, "Notified about change to account %s in organization %s.", org.findUserById(msg.accountID).username, org.name);
                    }
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }
        
        /**
         * An update is passed to SolarNetServer.unitModified with the full message. A creation
         * resolves the organization and registers the new unit with its asset type.
         */
        @Override public void unitChanged (final MsgUnitChanged msg) {
            if (! SolarNetServer.activeServer)
                return;

            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                if (msg.update) {
                        SolarNetServer.unitModified(msg.unitID, msg);
                    }
                    else
                    {
                        Log.info(LOG_ID, "Unit %s has been created by %s.", msg.unitID, hostname);                 
                        
                        Organization org = SolarNetServer.organizations.get(msg.orgID.toString());
                        
                        SolarNetServer.unitCreated(org, msg.unitID, msg.assetType);
                    }
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }
        
        /**
         * Reloads notification conditions for each listed unit. Units that cannot be found, or
         * that have no organization, are logged and skipped.
         */
        @Override
        public void notificationsChanged (final MsgChangedNotifications msg)
        {
            if (! SolarNetServer.activeServer)
                return;
            
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    for (String unitID : msg.unitIDs)
                    {
                        Asset unit = SolarNetServer.getAsset(unitID);
                        
                        if (unit == null)
                        {
                            Log.warn(LOG_ID, "Got notified of changes to the notifications for a unit which we can't find (id=%s)", unitID);
                        }
                        else 
                        {
                            if (unit.organization == null)
                            {
                                Log.warn(LOG_ID, "Got notified of changes to notifications for the unit %s but it is not assigned to an organization.", unit.getLoggingID());
                            }
                            else
                            {
                                unit.loadNotificationConditions();
                            }
                        }
                    }
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
            
        }
        
        /**
         * A query that has the connected flag set is answered by turning the same message into a
         * reply that carries our own connection state. A non-query is reported to the
         * collaborator. If it also says we may disconnect, the direct link is dropped while we
         * leave the pool; otherwise the unit is routed through its organization's assigned server.
         */
        @Override public void unitStatus (MsgUnitStatus msg)
        {
            if (! SolarNetServer.activeServer)
                return;

            final MessageBoard unit = SolarNetServer.messageboards.get(msg.unitID);
            if (unit == null)
            {
                Log.error(LOG_ID, "Got a MsgUnitStatus message for non-existant unit %s", msg.unitID);
                return;
            }
            
            if (msg.query)
            {
                // Queries without the connected flag get no reply.
                if (msg.connected)
                {
                    // The incoming query object is reused as the reply, so query is cleared first
                    // and the receiver does not answer it again.
                    msg.query = false;
                    
                    msg.connected = unit.isConnected();
                    
                    sendMessage(msg, false);
                }
            }
            else
            {
                SolarNetServer.solarnetCollaborator.unitStatus(unit, msg);
                
                if (msg.canDisconnect)
                {
                    Log.info(LOG_ID, "Got notification from %s that we can disconnect our direct connection to %s", hostname, unit.getLoggingID());
                    if (collaborator.leavingServerPool)
                        unit.disconnect();
                    else
                    {
                        Runnable r = new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Routing runs on the collaborator pool. The callback pokes
                                    // the departure checkpoint, so an organization waiting to
                                    // leave can go on once the unit has moved.
                                    unit.connectViaCollaboratingServer(unit.organization.assignedServer, null, () ->
                                    {
                                        if (unit.organization.departureCheckpoint != null)
                                            unit.organization.departureCheckpoint.mightBeDone();
                                    }
                                    );
                                }
                                catch (Exception | Error ex)
                                {
                                    Log.warn(LOG_ID, "Error while connecting via the collaborating server: ", ex);
                                }
                            }
                        };
                        
                        SolarNetServer.collaboratorThreadPool.execute(r);
                    }
                }
            }
        }
        
        /**
         * Passes the requesting server along with the request so the collaborator knows who asked.
         */
        @Override public void rebalanceRequested (final MsgRequestRebalancing msg)
        {
        	Runnable r = new Runnable() {
        		
        		@Override
        		public void run()
        		{
        			collaborator.rebalanceRequested(ServerPoolServer.this, msg);
        		}
        	};
        	
        	SolarNetServer.collaboratorThreadPool.execute(r);
        }

        @Override
        public void libraryChanged (final MsgLibraryChanged msg)
        {
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    // The organization is looked up under the library ID's string form, and the
                    // same ID is also passed as an ObjectId.
                    collaborator.libraryChanged(SolarNetServer.organizations.get(msg.libraryID.toString()), new ObjectId(msg.libraryID));
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }

        @Override public void arrowboardChanged (final MsgArrowBoardChanged msg)
        {
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    collaborator.arrowboardChanged(msg);
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }

        @Override public void statusMessage (final MsgSetStatusMessage msg)
        {
            Runnable r = new Runnable() {
                
                @Override
                public void run() {
                    collaborator.statusMessageChanged(msg);
                }
            };
            
            SolarNetServer.collaboratorThreadPool.execute(r);
        }


    }
    
    /**
     * For a peer, the message is sent only while the peer is reachable; otherwise it is dropped
     * without an error. For the local server only assignment messages have any effect:
     * receivedAssignments is set and, for a real assignment, the collaborator is told directly.
     * Any other message does nothing.
     */
    public void sendMessage (CarrierControlPacket msg, boolean flush)
    {
        if (remoteServer != null)
        {
        	if (remoteServer.isReachable())
        		remoteServer.sendMessage(msg, flush);
        }
        else
        {
            if (msg instanceof MsgOrganizationAssignments)
            {
                MsgOrganizationAssignments ass = (MsgOrganizationAssignments) msg;
                // short-circuit communications for ourselves
                receivedAssignments = true;
                if (ass.assignment)
                {
                    ArrayList<Organization> assignment_list = new ArrayList<Organization>();
                    for (String org_id : ass.assignments)
                    {
                        // IDs are resolved straight from the organization map, so an unknown ID
                        // adds a null entry here, whereas organizationAssignments drops it.
                        assignment_list.add(SolarNetServer.organizations.get(org_id));
                    }
                    collaborator.weveBeenAssignedOrganizations(assignment_list);
                }
            }
        }
    }

    public void disconnect ()
    {
        if (remoteServer != null)
            remoteServer.disconnect();
    }
    
    /**
     * Compares object identity with the collaborator's current leader, not host names.
     */
    public boolean isTheLeader ()
    {
        if (SolarNetServer.solarnetCollaborator.leader == this)
            return true;
        else
            return false;
    }

    /**
     * Accepts an incoming connection after refreshing the stored state from the one the peer sent.
     * If we are also dialing this peer, one side must drop its incoming connection. The choice
     * comes from the current time and from how the two host names sort.
     */
    public void newConnection (SolarNetCollaborator.ServerState state, Connection c, boolean originator)
    {
        Log.info(LOG_ID, "newConnection");
        
    	initFromState(state);
    
    	if (remoteServer != null)
    	{
    	    // if we're also making an outgoing connection to this server, the current
    	    // time and the hostname order decide whether the incoming one is dropped.
    	    
    	    if (remoteServer.outgoingPeerConnectionInProgress())
    	    {
    	        // Within each two-minute window, the incoming connection is dropped during the
    	        // second minute. For example, 90000 ms into the window gives 90000 > 60000, so it
    	        // is dropped.
    	        boolean discard_connection = ((System.currentTimeMillis() % (60000*2)) > (60000));
    	        // Flipping the choice on the side whose host name sorts higher means that two
    	        // peers whose clocks fall in the same minute make opposite choices, so exactly one
    	        // incoming connection survives.
    	        if (SolarNetServer.solarnetCollaborator.us.hostname.compareTo(state.name) > 0)
    	            discard_connection = !discard_connection;
    	    
    	        if (discard_connection)
    	        {
    	            Log.info(LOG_ID, "Discarding incoming connection from %s since we're making an outgoing connection to it.", state.name);
    	            c.close();
    	            return;
    	        }
    	    }

    	    Log.info(LOG_ID, "newConnection: about to call newConnection");
    	    remoteServer.newConnection(c, originator);
    	    Log.info(LOG_ID, "newConnection: about to add Carrier control listener");
    	    // Subscribes the handler so packets arriving on the new connection are dispatched to
    	    // it.
    	    remoteServer.addCarrierControlListener(controlPacketHandler);
    	}
    }
    
    /**
     * Blocks until the RemoteServer reports a connection; it returns at once for the local server.
     */
    public void waitUntilConnected ()
    {
        if (remoteServer != null)
        	remoteServer.waitUntilConnected();
    }
    
    /**
     * True only for a reachable peer whose last vote is missing, out of date, or names a different
     * leader; the local server never counts. Example: a reachable peer whose fresh vote names
     * another host returns true.
     */
    public boolean didntVoteForUs ()
    {
        if (remoteServer != null && remoteServer.isReachable() &&
        (remoteServer.lastLeaderVote == null || remoteServer.lastLeaderVote.outOfDate() || ! SolarNetServer.solarnetCollaborator.myHostname.equals(remoteServer.lastLeaderVote.leaderName)))
            return true;
        else
            return false;
        
        
    }
    
    @Override
    public String toString ()
    {
        return hostname;
    }
    
    public void shutDownConnection ()
    {
        if (remoteServer != null)
            remoteServer.shutDownConnection();
    }

    
    /**
     * The local server always returns false, even if processingIncomingConnection is set.
     */
    public boolean tryingToConnect ()
    {
    	if (remoteServer != null && (processingIncomingConnection || remoteServer.tryingToConnect()))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Also passes the flag to the RemoteServer, so the link's logging follows this server's debug
     * setting.
     */
    public void setDebug (boolean debug)
    {
    	this.debug = debug;
        
        if (remoteServer != null)
        	remoteServer.setDebug(debug);
    }

    /**
     * Takes a snapshot of the connections and empties the map under the lock, then disposes each
     * one outside the lock before telling the collaborator that the link is gone.
     */
    public void connectionClosed ()
    {
        ArrayList<PeerConnection> connections;
        synchronized (establishedConnections)
        {
            connections = new ArrayList<PeerConnection>(establishedConnections.values());
            establishedConnections.clear();
        }
        for (PeerConnection c : connections)
            c.dispose();
        
        collaborator.connectionClosed(this);
    }

    /**
     * Builds a communicator for a unit on the shared multiplexer, or returns null when none has
     * been registered. It registers a new secure protocol for the unit's solarnetID. Any
     * PeerConnection held for that ID is removed and disposed, and no new entry is added in its
     * place.
     */
    public MessageBoardCommunicator getStatelessCommunicator(UnitData unit)
    {
        if (statelessUnitMultiplexerProtocol == null)
            return null;
        
        StatelessUnitMultiplexedSecureProtocol sp = new StatelessUnitMultiplexedSecureProtocol(unit.solarnetID);
        statelessUnitMultiplexerProtocol.registerUnit(sp);
        
        MessageBoardCommunicator comm = new SolartechCommunicator(sp, unit);
        
        PeerConnection old;
        synchronized (establishedConnections)
        {
            old = establishedConnections.remove(unit.solarnetID);
        }
        
        if (old != null)
            old.dispose(); // clean up old connection wrapper
        
        if (debug)
            Log.info(LOG_ID, "DEBUG: gave stateless-based communicator for %s = %s", unit.solarnetID, unit.id);
        
        return comm;
    }

}
