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
 * Peer link to one other server: a background thread pings the peer every half second, and the
 * peer counts as reachable while its last ping is under REACHABLE_WINDOW old.
 */
public final class RemoteServer extends Thread implements DisconnectListener{
    private final static long REACHABLE_WINDOW = 60 * 1000000000L;  // The number of nanoseconds in the past that a server must have replied to a ping to be considered reachable.

    private final static String LOG_ID = "RemoteServer";

    public String hostname = null;

    private volatile CarrierProtocol carrier;

    private volatile CarrierControlProtocol controlChannel;

    public volatile long lastPingTime = 0;

    private long outgoingConnectionStartTime = 0;
    private final Object outgoingConnectionLock = new Object();
    private boolean outgoingConnectionHasntStarted = true; // Set to false when an outgoing connection attempt fails or when a ping arrives.

    public MsgElectLeader lastLeaderVote; //Keeps track of the last vote that the lead server received from this remote server.

    public boolean remoteIsLeader = false;  // Used by non-leader servers to keep track of who the leader is. Should always be false in the time period following an election.

    public ServerPoolServer server;

    private final ArrayList<CarrierControlPacketHandler> carrierControlListeners = new ArrayList<CarrierControlPacketHandler>();

    private volatile boolean makingOutgoingPeerConnection = false;

    private volatile boolean started = false;

    private volatile boolean debug = false;

    public volatile int connectionID = 0;

    /**
     * Subtracting a full day of nanoseconds makes outgoingPeerConnectionInProgress() false at
     * once, since 86,400 s is well past the 90 s cutoff.
     */
    private volatile long outgoingPeerConnectionStart = System.nanoTime() - 86400000000000L; // Starts a day in the past so that no outgoing connection counts as in progress.


    /**
     * True for 90 s after an outgoing attempt starts; the finally block in the attempt pushes the
     * start time back a day so this ends early once the attempt finishes.
     */
    public boolean outgoingPeerConnectionInProgress() {
        if ( System.nanoTime() - outgoingPeerConnectionStart < 90 * 1000000000L ) { // 90,000 ms == 90 s
            return true;
        } else {
            return false;
        }
    }


    public RemoteServer() {
        setName("RemoteServer");
        outgoingConnectionStartTime = System.currentTimeMillis();
    }

    /**
     * Does nothing if the peer is already reachable or an attempt began under 90 s ago. With
     * newThread false, the connect and workOnSuccess run on the caller's thread.
     */
    public void makeOutgoingConnection(final SolarNetCollaborator.ServerState state, boolean newThread, final Runnable workOnSuccess) {

        if (isReachable()) {
            Log.info(LOG_ID, "%s: Not making outgoing connnection because we already have a reachable connection.", state.name); // hostname isn't set at this point.
            return;
        }

        if (outgoingPeerConnectionInProgress()) {
            Log.info(LOG_ID, "%s: not making outgoing connection because an outgoing connection is already in progress.", hostname);
            return;
        }
        
        if ( debug ) Log.info(LOG_ID, "Initiating peer connection to %s", state.name);
        
        // Bumped before the attempt so code holding an older connectionID can tell the connection
        // has changed.
        synchronized ( connectionIDLock ) {
            connectionID++;
        }

        makingOutgoingPeerConnection = true;

        // Set before the worker starts so a second call made right after this one sees an attempt
        // in progress.
        outgoingPeerConnectionStart = System.nanoTime();

        hostname = state.name;

        Runnable work = new Runnable() {
            @Override
            public void run() {
                boolean connection_error = true;
                try {
                    if ( debug ) Log.info(LOG_ID, "    making TCP connection to %s", state.name);
                    
                    // Backs off when the server is already handling an incoming connection, so
                    // both sides don't each open a link to the other.
                    if (server.processingIncomingConnection) {
                        Log.info(LOG_ID, "aborting outgoing connection to %s since there's an incoming connection from it.", hostname);
                        return;
                    }

                    DirectConnectionManager cm = new DirectConnectionManager(state.address, SolarNetServer.solartechSSLSocketFactory, SolarNetServer.solartechSSLServerSocketFactory, false);
                    cm.connect(null);
                    Connection c = cm.getConnection(2011);
                    OutputStream out = c.getOutputStream();
                    // The peer reads our hostname first and then the password, so these two writes
                    // must stay in this order.
                    FileUtils.writeUTF(out, SolarNetServer.solarnetCollaborator.myHostname);
                    FileUtils.writeUTF(out, state.password);
                    newConnection(c, true);
                    if (newConnectionFailed) {
                        return;
                    }
                    connection_error = false;

                    // Runs only after newConnection succeeds; connection refused
                    // or no route skips it with nothing logged.
                    if ( workOnSuccess != null ){
                        workOnSuccess.run();
                    }

                } catch (NoRouteToHostException e) {
                    //Shhhh
                } catch (ConnectException e) {
                    // refused connections are not reported
                } catch (UnknownHostException ex) {
                    Log.error(LOG_ID, ex);
                } catch (IOException ex) {
                    Log.error(LOG_ID, ex);
                } finally {
                    makingOutgoingPeerConnection = false;
                    // Moves the start time a day back instead of resetting it, so
                    // outgoingPeerConnectionInProgress() turns false at once.
                    outgoingPeerConnectionStart -= 86400000000000L; // See note next to declaration of outgoingPeerConnectionStart.

                    // On failure this wakes waitUntilConnected. On success the wake comes from the
                    // first ping instead.
                    if (connection_error) {
                        synchronized ( outgoingConnectionLock ) {
                            outgoingConnectionHasntStarted = false;
                            outgoingConnectionLock.notify();
                        }
                    }

                }

            }

        };

        if (newThread) {
            Thread t = new Thread(work);
            t.setName("makeOutgoingConnection");
            t.start();
        } else {
            work.run();
        }
    }

    /**
     * Wraps an incoming connection that is already open. newConnection starts the ping thread.
     */
    public RemoteServer(String hostname, Connection c) {
        this.hostname = hostname;
        newConnection(c, false);
    }

    @Override
    public synchronized void start() {
        started = true;
        super.start();
    }

    private final Object  connectionIDLock = new Object();

    private volatile boolean newConnectionFailed = false;
    
    /**
     * Disposes of any old control channel and carrier before building new ones, so a reconnect
     * replaces the link instead of leaving two open.
     */
    public void newConnection(Connection c, boolean originator) {
        Log.info(LOG_ID, "New Connection to %s", hostname);

        synchronized ( connectionIDLock ) {
            connectionID++;
        }

        if (controlChannel != null) {
            try {
                Log.info(LOG_ID, "Getting rid of old carrier control channel to %s", hostname);
                controlChannel.dispose();
                controlChannel = null;
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }

        if (carrier != null) {
            try {
                Log.info(LOG_ID, "Getting rid of old carrier connection to %s", hostname);
                carrier.dispose();
                carrier = null;
            } catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }

		newConnectionFailed = false;
		try {
		    // Set into the future so isReachable stays true during setup, before any ping has come
		    // in.
		    lastPingTime = System.nanoTime() + REACHABLE_WINDOW; // Counts as reachable while the new connection is being set up
		    carrier = new CarrierProtocol(this);
		    carrier.setLoggingTag(hostname + ": ");
		    controlChannel = new CarrierControlProtocol(carrier, true);
		    controlChannel.addListener(new MyCarrierControlHander());
		    // Adds listeners recorded by addCarrierControlListener to the new channel; the list is
		    // kept so a later reconnect adds them again.
		    synchronized ( carrierControlListeners ) {
    		    for (CarrierControlPacketHandler l : carrierControlListeners) {
    		        controlChannel.addListener(l);
    		    }
		    }
		    // The control channel is started before carrier.connect so it is ready for packets as
		    // soon as the link is up.
		    controlChannel.start();
		    carrier.connect(c, originator);
            carrier.start();

            if (!started) {
                start();
            }
            
            Log.info(LOG_ID, "    finished setting up new connection to %s", hostname);
            lastPingTime = System.nanoTime();
        } catch (Exception ex) {
            Log.error(LOG_ID, ex);
            newConnectionFailed = true;
            lastPingTime = System.nanoTime() - 2 * REACHABLE_WINDOW;
        }
    }

    @Override
    public void run() {
        MsgPing ping_msg = new MsgPing();
        while (true) {
            try {
	            if(carrier != null && carrier.connected() && controlChannel != null) {
                    try {
                        controlChannel.send(ping_msg);
                        Thread.sleep(500);
                    } catch(Exception ex) {Log.error(LOG_ID, ex);}
	            } else {
	                if ( debug ) Log.info(LOG_ID, "Not pinging %s since we're not connected.", hostname);
                    Utilities.sleep(1000);
	            }
            } catch (Exception | Error ex) {
                Log.warn(LOG_ID, ex);
                Utilities.sleep(1000); // to prevent a loop from spinning too quickly for issues that don't clear quickly.
            }
        }
    }

    /**
     * This method waits until an outgoing connection this object has been
     * attempted has either connected or failed.  If no connection attempt is
     * started within 10 seconds of this object being created, it returns.
     */
    public void waitUntilConnected() {
        while (!isReachable() && outgoingConnectionHasntStarted && System.currentTimeMillis() < (outgoingConnectionStartTime + 10000)) {
            try {
                synchronized(outgoingConnectionLock) {
                    // The wait time is recomputed on each pass. The loop condition ensures it is
                    // positive, because wait(0) would block with no timeout.
                    outgoingConnectionLock.wait((outgoingConnectionStartTime + 10000) - System.currentTimeMillis());
                }
            } catch (Exception ex) {Log.error(LOG_ID, ex);}
        }
    }

    protected boolean isLeader() {
	    if (remoteIsLeader && isReachable()) {
    		return true;
    	}
    	return false;
	}

	public boolean isReachable() {
	    // lastPingTime of -1, set by shutDownConnection, puts the gap far past the window, so the
	    // peer reads as unreachable.
	    boolean reachable = carrier != null && carrier.connected() && (System.nanoTime() - lastPingTime) <= REACHABLE_WINDOW ;
	    // Logs only when the link is up but pings have gone stale, dumping the input stack to help
	    // find where incoming traffic stopped.
	    if ( !reachable && carrier != null && carrier.connected() && controlChannel != null ) {
	        Log.info(LOG_ID, "%s.isReachable returning false! (time since last ping == %f)", this.hostname, (System.nanoTime() - lastPingTime) / 1e9);
            controlChannel.dumpInputStack();
	    }
	    return reachable;
	}

	public void sendMessage(CarrierControlPacket msg, boolean flush) {
	    try {
	        controlChannel.send(msg);
            if (flush) controlChannel.flush();
        } catch (Exception ex) {
            Log.error(LOG_ID, "Error while sending message to " + hostname + ":");
            Log.error(LOG_ID, ex);
        }
	}

    private class MyCarrierControlHander extends CarrierControlPacketHandler {
        @Override
        public void ping(MsgPing msg) {
            lastPingTime = System.nanoTime();
            if (outgoingConnectionHasntStarted) {
                synchronized( outgoingConnectionLock ) {
                    outgoingConnectionHasntStarted = false;
                    outgoingConnectionLock.notify();
                }
            }
        }
	}

    /**
	 * Add a listener that will have messages delivered to it that this object
	 * receives on it's carrier control channel. If this object wasn't
	 * constructed with an already existing carrier protocol, then this may be
	 * called before the carrier is created and until it is, listeners added by
	 * this method will be queued up and added to the carrier when it's created.
	 * @param handler
	 */
	public void addCarrierControlListener(CarrierControlPacketHandler handler) {
	    synchronized( carrierControlListeners ) {
	        // Checks for a duplicate so the same handler is not added to a new channel twice.
	        if (!carrierControlListeners.contains(handler)) {
	            carrierControlListeners.add(handler);
	        }
	    }
	    if (carrier != null) {
            // Once a carrier exists, the handler also goes straight to its control channel.
            carrier.getControlChannel().addListener(handler);
	    }
    }

    public CarrierControlProtocol getControlChannel() {
        if (carrier == null) {
            return null;
        } else {
            return carrier.getControlChannel();
        }
    }
    
    public void disconnect() {
        try {
            if (carrier != null) {
                carrier.disconnect();
                carrier = null;
                controlChannel = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public boolean registerChannel(SecureProtocol protocol, int id) {
        return carrier.registerChannel(protocol, id);
    }

    public boolean registerChannel(DataConsumer consumer, int id) {
        return carrier.registerChannel(consumer, id);
    }

    /**
     * Sets lastPingTime to -1 so a second call does not dispose of the carrier again, and so
     * isReachable returns false.
     */
    public void shutDownConnection() {
        if ( lastPingTime != -1 && carrier != null ) {
            Log.info(LOG_ID, "%s: Shutting down connection", hostname);
            carrier.dispose();
        }
        lastPingTime = -1;
    }

    public void deregisterChannel(int c) {
        carrier.deregisterChannel(c, true);
    }

    public boolean tryingToConnect() {
        return makingOutgoingPeerConnection;
    }

    @Override
    public void connectionClosed(SecureProtocol p) {
        Log.info(LOG_ID, "Peer connection to %s has closed.", hostname);
        if (carrier != null) carrier.dispose();
        server.connectionClosed();
        carrier = null;
    }

    public void setDebug(boolean on) {
        debug  = on;
        if ( carrier != null ) carrier.setDebug(debug);
        if ( controlChannel != null ) controlChannel.setDebug(debug);
    }

}
