/*
 * Maintains one background thread per remote endpoint. The thread holds a VpnPiercerProtocol link
 * and multiplexes logical streams and UDP datagrams over it, each tagged by an address string.
 * Callers get transports through the static getTransport registry, which keeps a primary and an
 * optional backup per primary host, and a transport's thread is started lazily by the first call
 * that needs the link. The run loop connects with a growing back-off, then reads packets and
 * routes them: initiation and error replies go to one-shot actions registered by getConnection,
 * data goes to VpnConnection input buffers or datagram listeners, and close notices go to the
 * matching connection. A static keep-alive thread pings each connected transport every minute and
 * restarts attempts that stall, while an I/O failure closes all open connections, drops pending
 * actions and leads to a reconnect that re-sends the recorded UDP listening requests.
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
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.NoSuchPaddingException;

/** Connects to a VPN piercer using a VpnPiercerProtocol connection and allows
 * us to send data packets or connection initiations/terminations over that
 * connection.
 **/
public class VpnTransport extends Thread
{
    private static final String LOG_ID = "VPN_TRANSPORT";

    /**
     * Registry keyed by primary host name; each list holds the primary transport at index 0 and,
     * when one was given, the backup at index 1. getTransport synchronizes on this map while
     * reading or changing it.
     */
    private static HashMap<String, ArrayList<VpnTransport>> transports = new HashMap<String, ArrayList<VpnTransport>>();
    /**
     * UDP listeners of this transport keyed by "host:port", the same form left after stripping the
     * "udp:" prefix from an incoming data packet's address.
     */
    private final ConcurrentHashMap<String, VpnConnectionManager> datagramListeners = new ConcurrentHashMap<String, VpnConnectionManager>();

    /**
     * Returns the shared list for host, creating it on the first request, while existing
     * transports only have their port and key re-checked. None of the returned transports is
     * started here; that happens lazily in ensureConnectionToVpnPiercer. The manager m is used
     * only for transports created by this call, so a later call with a different manager leaves
     * the connectionManager of existing ones unchanged.
     */
    public static ArrayList<VpnTransport> getTransport(VpnConnectionManager m, String host, int port, String bkhost, int bkport, byte[] key)
    {
        if (host == null) {
            throw new IllegalArgumentException("host may not be null");
        }
        synchronized(transports) {
            if (transports.containsKey(host)) {
                ArrayList<VpnTransport> t = transports.get(host);
                t.get(0).confirmConnectionParameters(host, port, key);

                // Always confirm the backup's connection parameters too.
                if (bkhost != null) {
                    // A list first created without a backup gains one at index 1 here.
                    if (t.size() > 1) {
                        t.get(1).confirmConnectionParameters(bkhost, bkport, key);
                    } else {
                        t.add(new VpnTransport(m, bkhost, bkport, key));
                    }
                }
                return t;
            } else {
                ArrayList<VpnTransport> list = new ArrayList<VpnTransport>();
                list.add(new VpnTransport(m, host, port, key));
                if (bkhost != null) {
                    list.add(new VpnTransport(m, bkhost, bkport, key));
                }
                transports.put(host, list);
                return list;
            }
        }
    }

    /**
     * Convenience form with no connection manager whose backup is the same host on the next port,
     * e.g. port 7000 gives a backup at the same host on port 7001.
     */
    public static ArrayList<VpnTransport> getTransport(String host, int port, byte[] key)
    {
        if (host == null) {
            throw new IllegalArgumentException("host may not be null");
        }
        return VpnTransport.getTransport(null, host, port, host, port+1, key);
    }

    /**
     * Shared by all transports: every 60 seconds it sends a keep-alive on each connected transport
     * and lets each unconnected one abandon an attempt that has run past MAX_CONNECTION_TIME. Any
     * exception or error in a pass is logged so one failing pass does not end the loop.
     */
    private static Runnable keepAliver = new Runnable() {
	    public void run() {
		while (true) {
		    try {
                for (ArrayList<VpnTransport> list : transports.values()) {
                    for (VpnTransport t : list) {
                        if (t.isConnected()) {
                            t.keepAlive();
                        } else {
                            t.doubleCheckLastConnectionAttempt();
                        }
                    }
                }
		    } catch(Exception | Error ex) {
			Log.error(LOG_ID, "Error running keep-alive: ", ex);
		    }
		    Utilities.sleep(60000);
		}
	    }
	};

    /**
     * One packet instance reused for every keep-alive sent by any transport.
     */
    private static VpnKeepAlivePacket keepAlivePacket = new VpnKeepAlivePacket();

    /**
     * volatile because the run thread, the keep-alive thread and callers all read it. It is null
     * before the first attempt and after an I/O failure or a parameter change, which tells run to
     * build a new one.
     */
    volatile VpnPiercerProtocol protocol;
    /**
     * One-shot reply handlers keyed by the address the request was sent for; run removes an entry
     * before invoking it, so each handler fires at most once.
     */
    HashMap<String, AugmentedRunnable<VpnPacket>> actions = new HashMap<String, AugmentedRunnable<VpnPacket>>();
    /**
     * Open logical streams keyed by "host:port"; getConnection's handler adds entries, and they
     * are removed when a connection closes, an error packet arrives or the link fails.
     */
    HashMap<String, VpnConnection> connections = new HashMap<String, VpnConnection>();

    private volatile boolean running = true;
    /**
     * startLock guards starting threads; connectionLock is what ensureConnectionToVpnPiercer waits
     * on and what run notifies after each connection attempt.
     */
    private final Object startLock = new Object();
    private final Object connectionLock = new Object();
    Thread inputThread;

    /**
     * The time we started trying to connect to the VPN piercer,
     * or -1 when no connection attempt is in progress.
     **/
    private long attemptingConnectionTime = -1;


    /**
     * 2 * 60 * 1,000,000 * 1000 = 120,000,000,000 ns, compared against differences of
     * System.nanoTime.
     */
    private static final long MAX_CONNECTION_TIME = 2L*60L*1000000L*1000L; // 2 minutes in nanoseconds.
    private static Thread keepAliveThread = new Thread(keepAliver, "VpnKeepAlive");
    /**
     * Static flag so the shared keep-alive thread is started once, by whichever transport's run
     * reaches it first.
     */
    private static boolean keepAliveStarted = false;

    private String host;
    private int    port;
    private byte[] key;
    /**
     * Set in start so ensureConnectionToVpnPiercer does not call Thread.start a second time, which
     * would throw IllegalThreadStateException.
     */
    private volatile boolean started = false;

    private final VpnConnectionManager connectionManager;
    /**
     * UDP ports requested through listenForDatagrams, kept so run can repeat the listening
     * requests after every reconnect.
     */
    private final ArrayList<Integer> listeningPorts = new ArrayList<Integer>();
    private volatile boolean debug = false;

    /**
     * A protocol that already exists keeps the debug flag it was given when it was built; the new
     * value reaches the link at the next reconnect.
     */
    public static void setDebugOnAllTransports(boolean dbg)
    {
        for (ArrayList<VpnTransport> ts : transports.values()) {
            for (VpnTransport t : ts) {
                t.debug = dbg;
            }
        }
    }

    /**
     * Only records parameters; no network activity happens until the thread runs.
     */
    public VpnTransport(VpnConnectionManager m, String host, int port, byte[] key)
    {
        setName("VpnTransport to "+host+":"+port);

        if (host == null) {
            throw new IllegalArgumentException("hostname may not be null.");
        }

        this.host     = host;
        this.port     = port;
        this.key      = key;
        this.connectionManager = m;
    }

    @Override
    public void start()
    {
        started = true;
        super.start();
    }

    /**
     * Each pass makes sure a connected protocol exists, then blocks on one readPacket and
     * dispatches that packet by type.
     */
    public void run() {
        // Consecutive failed attempts, which drive the back-off; it is reset once connect returns
        // without throwing.
        int attempt_count = 0;
        try {
            inputThread = Thread.currentThread();
            startKeepAliveThreadIfNecessary();

            while (running) {
                try {
                    if (protocol == null || !protocol.isConnected()) {
                        Log.info(LOG_ID, "Initiating protocol connection to %s.", host, port);
                        if (host == null) {
                            Log.error(LOG_ID, "Null VPN hostname! (port %d)", port);
                            Utilities.sleep(60000);
                            continue;
                        }
                        // Try to connect to the VPN piercer
                        try {
                            // use the piercer to tunnel to the vpn piercer.
                            attemptingConnectionTime = System.nanoTime();
                            // A retry reuses the existing protocol object unless it is dead, in
                            // which case it is disposed and a new one is built from the current
                            // host, port and key.
                            if (protocol == null || protocol.isDead()) {
                                if (protocol != null)
                                    protocol.dispose();
                                protocol = new VpnPiercerProtocol(new VpnPiercerProtocol(host, port, key));
                                protocol.debug = debug;
                            }
                            Log.info(LOG_ID, "Initiating connection to VPN piercer %s:%d",
                                host, port);
                            protocol.connect();
                            attempt_count = 0;
                            if (isConnected()) {
                                Log.info(LOG_ID, "    Connected successfully to %s:%d.",
                                    host, port);
                                // The port list is copied under its lock so the network sends
                                // happen without holding it and listenForDatagrams is not blocked
                                // meanwhile.
                                ArrayList<Integer> ports;
                                synchronized(listeningPorts) {
                                    ports = new ArrayList<Integer>(listeningPorts);
                                }
                                for (int port : ports) {
                                    try {
                                        sendListeningRequest(port);
                                    } catch (Exception | Error ex) {
                                        Log.error(LOG_ID, ex);
                                    }
                                }

                                // Wakes callers waiting in ensureConnectionToVpnPiercer now that
                                // the link is up.
                                synchronized(connectionLock) {
                                    connectionLock.notifyAll();
                                }
                            }
                        } catch (java.net.ConnectException ex) {
                            Log.warn(LOG_ID,
                                     "%s: Error while establishing the connection: %s",
                                     host, ex);
                            protocol.dispose();
                            attempt_count++;
                            // The back-off grows by one minute per failure: the first failure
                            // sleeps 60,000 ms, the fifth 300,000 ms, and from the sixtieth on it
                            // stays at 3,600,000 ms.
                            Utilities.sleep(Math.min(attempt_count, 60)*60000); // 1 minute to 1 hour
                            continue;
                        } catch(Exception | Error ex) {
                            Log.warn(LOG_ID,
                                     host+": Error while establishing the connection:",
                                     ex);
                            protocol.dispose();
                            attempt_count++;
                            Utilities.sleep(Math.min(attempt_count, 60)*60000); // 1 minute to 1 hour
                            continue;
                        } finally {
                            // Clearing the start time stops the keep-alive check from disposing a
                            // finished attempt. Notifying on every outcome means a waiter also
                            // wakes after a failed attempt and then sees isConnected false.
                            attemptingConnectionTime = -1;
                            synchronized (connectionLock) {
                                connectionLock.notifyAll();
                            }
                        }
                    }

                    if (debug) {
                        Log.info(LOG_ID, "%s:%d about to read a packet from %s.", host, port, protocol);
                    }
                    // Blocks until a packet arrives; an I/O failure here goes to the IOException
                    // handler below.
                    VpnPacket p = protocol.readPacket();
                    if (debug) {
                        Log.info(LOG_ID, host+": received a packet "+p);
                    }
                    // The handler is removed under the actions lock but run outside it, so it can
                    // take the connections lock without holding actions.
                    if (p instanceof VpnConnectionInitiationPacket) {
                        String address = ((VpnConnectionInitiationPacket)p).address;
                        AugmentedRunnable<VpnPacket> r;
                        synchronized (actions) {
                            r = actions.get(address);
                            if (r != null) {
                                actions.remove(address);
                            }
                        }
                        if (r != null) {
                            r.run(p);
                        } else {
                            Log.warn(LOG_ID, host+": No runnable for "+address+"!!!!!!!!!!");
                        }
                    }
                    // An error reply both fails any pending getConnection for that address and
                    // tears down an existing connection with the same address.
                    if (p instanceof VpnErrorPacket) {
                        String address = ((VpnErrorPacket)p).address;
                        AugmentedRunnable<VpnPacket> r;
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
                        synchronized(connections) {
                            c = connections.remove(address);
                        }
                        if (c != null) {
                            c.closed();
                        }
                    }
                    // closed is called rather than close, so no close packet is echoed back to the
                    // far side.
                    if (p instanceof VpnConnectionClosePacket) {
                        String address = ((VpnConnectionClosePacket)p).address;
                        VpnConnection conn = null;
                        synchronized (connections) {
                            conn = connections.get(address);
                        }
                        if (conn != null) {
                            conn.closed();
                        }
                    }
                    if (p instanceof VpnDataPacket) {
                        String address = ((VpnDataPacket)p).address;
                        if (debug) {
			            Log.info(LOG_ID, "Received a data packet with %d bytes of data from %s.",
					 ((VpnDataPacket)p).data.length, address);
			            }
                        if (address.startsWith("udp:")) {
                            if (debug) {
                                Log.info(LOG_ID, "Received a data packet for a datagram with %d bytes of data.",
                                         ((VpnDataPacket)p).data.length);
                            }
                            try {
                                address = address.substring(4);
                                String[] parts = address.split(":");
                                VpnConnectionManager listener = datagramListeners.get(address);
                                if (listener != null) {
                                    if (debug) {
                                        Log.info(LOG_ID, "%s: delivering packet. ++++++++++++++++", address);
                                    }
                                    listener.incomingDatagram(parts[0],
                                                              Integer.parseInt(parts[1]),
                                                              ((VpnDataPacket)p).data);
                                    if (debug) {
                                        Log.info(LOG_ID, "%s: packet delivery done. ----------------", address);
                                    }
                                } else {
                                    connectionManager.incomingDatagram(parts[0],
                                                                       Integer.parseInt(parts[1]),
                                                                       ((VpnDataPacket)p).data);
                                }
                            } catch(Exception | Error ex) {
                                Log.warn(LOG_ID, "Problem parsing incoming UDP packet", ex);
                            }
                            // Skips the stream lookup below, since datagram addresses are not keys
                            // in connections.
                            continue;
                        }
                        VpnConnection conn;
                        synchronized (connections) {
                            conn = connections.get(address);
                        }
                        if (conn != null) {
                            // injectData grows the buffer as needed and wakes blocked readers.
                            conn.input.injectData(((VpnDataPacket)p).data);
                        } else {
                            // Caught by the generic handler at the bottom, which only logs it, so
                            // the link stays up.
                            throw new Exception(host+": No connection for address "+address);
                        }
                    }
                }
                catch(IOException ex) {
                    // EOF means the far side closed the link, so no traffic dump is written.
                    if (ex instanceof EOFException) {
                        Log.error(LOG_ID, host+": Other side closed down the connection.");
                    }
                    else {
                        Log.error(LOG_ID, "Encountered an I/O error to %s, shutting down the connection.", host);

                        Log.error(LOG_ID, host+": ", ex);

                        try {
                            // For other I/O errors, the bytes kept in the protocol's debug buffer
                            // are logged and written to a file named with the local date and time
                            // of day, giving each failure its own file at one-second resolution.
                            CircularByteBuffer buf = protocol.getDebugbuffer();
                            Log.error(LOG_ID, "Recent VPN piercer connection traffic:\n%s", buf.toString(-256));

                            byte[] data = buf.getIterableArray();
                            long now = System.currentTimeMillis();
                            File dir = new File("/tmp/vpn-recent-bytes/");
                            if(!dir.isDirectory()) { dir.mkdir(); }
                            FileUtils.writeFile(String.format("/tmp/vpn-recent-bytes/vpn-recent-bytes.%tF_%tT.data", now, now), data);
                        } catch(Exception | Error ex2) {
                            Log.error(LOG_ID, "Error while printing out the recent buffer ", ex2);
                        }
                    }
                    // clean-up all connections and actions.
                    if (protocol != null) {
                        // Disposing and nulling the protocol makes the next pass build a new one.
                        protocol.dispose();
                    }
                    protocol = null;
                    // A copy is iterated because closed removes entries from connections under the
                    // same lock. The finally removes each entry even when closed throws.
                    HashMap<String, VpnConnection> conns;
                    synchronized(connections) {
                        conns = new HashMap<String, VpnConnection>(connections);
                    }
                    for (String addr : conns.keySet()) {
                        try {
                            VpnConnection c = conns.get(addr);
                            c.closed();
                        } catch(Exception | Error ex2) {
                            Log.error(LOG_ID, ex2);
                        } finally {
                            synchronized(connections) {
                                connections.remove(addr);
                            }
                        }
                    }
                    // Dropped handlers never run, so a getConnection still waiting on one ends
                    // with a SocketTimeoutException once its wait runs out.
                    synchronized(actions) {
                        actions.clear();
                    }

                    // Sleep for a bit.
                    Utilities.sleep(1000);
                }
                catch(Exception ex) {
                    // Any other exception, such as a data packet for an unknown address, is logged
                    // and the loop continues with the same protocol.
                    Log.error(LOG_ID, host+": problem dispatching a packet: ", ex);
                }
            }
        } catch (Exception | Error ex) {
            // Reached by an Error from dispatch, since the inner catch takes only Exception, or by
            // a throw from inside the IOException handler; either ends this transport's thread.
            Log.warn(LOG_ID, host+": VPN Transport internal failure: ", ex);
        } finally {
            Log.warn(LOG_ID, host+": VPN Transport thread has died!!!!!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * Exceptions from Thread.start are logged rather than propagated into run.
     */
    private void startKeepAliveThreadIfNecessary() {
	synchronized (startLock) {
	    try {
            if (!keepAliveStarted) {
                keepAliveStarted = true;
                keepAliveThread.start();
            }
	    } catch(Error | Exception ex) {
		Log.error(LOG_ID, host+": ", ex);
	    }
	}
    }

    // Must be run periodically to keep the connection alive.
    protected void keepAlive() throws IOException, InterruptedException
    {
        // keepAliver calls this only after isConnected returned true for this transport.
        protocol.send(keepAlivePacket);
    }

    // If the current connection attempt to the VPN piercer has been running
    // for too long, dispose of it and recreate the protocol so the next
    // attempt starts over.
    protected void doubleCheckLastConnectionAttempt()
    {
        // An attempt started at nanoTime T is rebuilt by a check at T plus 130 s, but a check at T
        // plus 90 s does nothing. Both the keep-alive thread, once a minute, and each
        // ensureConnectionToVpnPiercer call perform this check.
        if (protocol != null && !protocol.isConnected() && attemptingConnectionTime != -1
            && ((System.nanoTime() - attemptingConnectionTime) > MAX_CONNECTION_TIME)) {
            Log.info(LOG_ID, "The VPN piercer connection to %s appears to be taking too long. killing it.", host);
            protocol.dispose();
            // The replacement is built from the disposed protocol object rather than from host,
            // port and key.
            protocol = new VpnPiercerProtocol(protocol);
            // Give it another full window of time to connect again.
            attemptingConnectionTime = -1;
        }
    }


    /**
     * One logical stream over the shared protocol, identified by its address. Reads come from a
     * buffer that run fills, and writes send data packets directly.
     */
    private class VpnConnection extends Connection
    {
        private final VpnOutput output;
        private final VpnInput input;
        private final String address;
	volatile boolean closed = false;

        public VpnConnection(String address)
        {
            super(false); // On the VPN, all sockets are remote.
            this.address  = address;
            output = new VpnOutput();
            input  = new VpnInput();
        }

        @Override
        public String getHostName() {
            return null;
        }

        @Override
        public OutputStream getOutputStream() {
            return output;
        }

        @Override
        public InputStream getInputStream() {
            return input;
        }

        @Override
        public int getChannel() {
            return 0;
        }

        public void setChannel(int chan) {
        }

        @Override
        public void setSoTimeout(int timeout) {
            // Not supported.
        }

        @Override
        public void clearSoTimeout() {
            // Not supported.
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException
        {
            // no op. There's no Nagle's algorithm impacting delivery over this
            // connection.
        }

        /**
         * Marks this side closed first, then tells the far side; a send failure is only logged, so
         * the local state is closed either way.
         */
        @Override
        public void close() {
            closed();
            try {
                VpnConnectionClosePacket p = new VpnConnectionClosePacket(address);
                protocol.send(p);
                } catch(Exception ex) {
                    Log.error(LOG_ID, "error disconnecting: ", ex);
            }
        }

        /**
         * Marks the stream closed without notifying the far side; run uses it when the far side or
         * the link ended the stream. Setting closed before notifying lets readers blocked in
         * waitUntilDataIsAvailable leave their loop and report end-of-stream.
         */
        public void closed()
        {
            closed = true;
            try {
                input.close();
                output.close();
                synchronized (input) {
                    input.notifyAll();
                }
            } catch(Exception ex) {
                Log.error(LOG_ID, "error disconnecting: ", ex);
            }
            synchronized (connections) {
                connections.remove(address);
            }
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public boolean isOtherSideLocal() {
            return false;
        }

        /**
         * The receive buffer starts at 8 kB, grows toward 1 MB when data arrives faster than it is
         * read, and shrinks again once drained; every access is under this stream's monitor.
         */
        private final class VpnInput extends InputStream
        {
            private static final int IO_BUFFER_MAX_SIZE = 1048576; //1MB
            private static final int IO_BUFFER_MIN_SIZE = 8192; // 8kB
            CircularIOBuffer ioBuffer;
            /**
             * Number of growths over the stream's life. It is never decreased, so it chooses the
             * shrink policy below.
             */
            int grewBufferCount = 0;

            {
                ioBuffer = new CircularIOBuffer(IO_BUFFER_MIN_SIZE);
            }

            public void injectData(byte[] data)
                throws CircularIOBuffer.InsufficientSpaceException
            {
                // On each overflow the buffer is replaced by one built from the current buffer and
                // the put is retried. Once the size reaches 1 MB the exception leaves injectData
                // and ends run's handling of that packet.
                synchronized(this) {
                    while (true) {
                        try {
                            ioBuffer.put(data, 0, data.length);
                            break;
                        } catch (CircularIOBuffer.InsufficientSpaceException ex) {
                            if (ioBuffer.size() < IO_BUFFER_MAX_SIZE) {
                                grewBufferCount += 1;
                                ioBuffer = new CircularIOBuffer(ioBuffer);
                            } else {
                                throw new CircularIOBuffer.InsufficientSpaceException();
                            }
                        }
                    }
                    // Wakes readers waiting for data.
                    this.notifyAll();
                }
            }

            /**
             * Loops because wait can return after its 90-second timeout or spuriously. wait
             * releases the monitor, so injectData can enter; the method returns once data is
             * present or the stream is closed.
             */
            private void waitUntilDataIsAvailable()
            {
                synchronized(this) {
                    while (!closed && ioBuffer.available() < 1) {
                        try {
                            considerShrinkingIOBuffer();
                            wait(90000);
                        } catch (Exception ex) {
                            Log.error(LOG_ID, "Error waiting until data is available: ", ex);
                        }
                    }
                }
            }

            /**
             * Acts only on an empty buffer larger than 8 kB, so no buffered bytes are dropped.
             * Grown 10 times, a buffer goes back to 8,192 bytes; grown 45 times at 65,536 bytes,
             * it becomes 32,768; grown 70 times at 131,072 bytes, it becomes 32,768.
             */
            private void considerShrinkingIOBuffer()
            {
                if (ioBuffer.size() > IO_BUFFER_MIN_SIZE && ioBuffer.available() == 0) {
                    if (grewBufferCount < 30) {
                        // Rarely grown: go back to the minimum size
                        ioBuffer = new CircularIOBuffer(IO_BUFFER_MIN_SIZE);
                    } else if (grewBufferCount < 60) {
                        // Grown more often: halve the buffer
                        ioBuffer = new CircularIOBuffer(Math.max(IO_BUFFER_MIN_SIZE, ioBuffer.size()>>1));
                    } else if (ioBuffer.size() > IO_BUFFER_MIN_SIZE*4) {
                        // Grown very often: settle in at a buffer of 32kB
                        ioBuffer = new CircularIOBuffer(IO_BUFFER_MIN_SIZE*4);
                    }
                }
            }

            /**
             * Returns -1 only when closed and empty. The mask turns a byte such as -1 into 255, so
             * data never looks like end-of-stream.
             */
            @Override
            public synchronized int read()
                throws IOException
            {
                waitUntilDataIsAvailable();
                if (closed && ioBuffer.available() == 0) {
                    return -1;
                } else {
                    byte[] buf = new byte[1];
                    ioBuffer.get(buf, 0, 1);
                    return (((int)buf[0])&0xff);
                }
            }

            /**
             * Unlike read(), end-of-stream here raises EOFException instead of returning -1;
             * otherwise the result is whatever the buffer's get reports.
             */
            @Override
            public synchronized int read(byte[] b, int off, int len)
                throws IOException
            {
                waitUntilDataIsAvailable();
                if (closed && ioBuffer.available() <= 0) {
                    throw new EOFException();
                }
                return ioBuffer.get(b, off, len);
            }

            @Override
            public synchronized int read(byte[] b)
                throws IOException
            {
                waitUntilDataIsAvailable();
                if (closed && ioBuffer.available() <= 0) {
                    throw new EOFException();
                }
                return ioBuffer.get(b, 0, b.length);
            }
        }

        /**
         * Writes are not buffered: each call sends one data packet, so close and flush have
         * nothing to do.
         */
        private final class VpnOutput extends OutputStream
        {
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

            @Override
            public void write(byte[] data, int off, int len)
                throws IOException
            {
                if (closed) throw new EOFException();
                // Copies the slice so the packet holds exactly len bytes in an array of its own
                // rather than the caller's whole array.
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
                if (closed) throw new EOFException();
                byte[] buf = new byte[data.length];
                System.arraycopy(data, 0, buf, 0, data.length);
                try {
                    protocol.send(new VpnDataPacket(address, buf));
                } catch (InterruptedException ex) {
                    Log.error(LOG_ID, ex);
                }
            }

            @Override
            public void write(int b) throws IOException
            {
                if (closed) throw new EOFException();
                // A single byte goes out as its own one-byte packet.
                write(new byte[] { (byte)b });
            }

        }
    }
    /**
     * Opens a new connection to the host/port on the firewalled side of the VPN piercer through the tunnel.
     **/
    public Connection getConnection(String host, int port) throws Exception
    {
        if (debug) {
            Log.info(LOG_ID, "getConnection(%s, %d)", host, port);
        }

        // Waits up to five minutes for the link. Key and algorithm exceptions are only logged, and
        // the send below then runs against whatever protocol exists.
        try {
            ensureConnectionToVpnPiercer(true);
        } catch (InvalidKeyException |
                 NoSuchAlgorithmException |
                 NoSuchPaddingException |
                 InvalidAlgorithmParameterException ex) {
            Log.warn(LOG_ID, ex);
        }

        // The address ties the reply to this request. Two concurrent calls for the same host and
        // port share one action slot, and the later put replaces the earlier handler.
        final String address = host+":"+port;

        VpnConnectionInitiationPacket p = new VpnConnectionInitiationPacket(address);

        final WaitLock lock = new WaitLock();
        // One-element array that lets the handler, which runs on the transport's thread, pass an
        // exception back to this waiting caller.
        final Exception[] error = new Exception[1];

        // Runs on the run thread when the reply arrives. Success registers a new VpnConnection
        // before releasing the lock so the lookup below finds it, and an error packet is mapped to
        // an exception by its code.
        AugmentedRunnable<VpnPacket> r = new AugmentedRunnable<VpnPacket>() {
            public void run(VpnPacket p) {
                if (debug) {
                    Log.info(LOG_ID, "getConnection action(%s)", p);
                }
                if (p instanceof VpnConnectionInitiationPacket) {
                    if (debug) {
                        Log.info(LOG_ID, "%s:%d => Received VpnConnectionInitiationPacket: %s", host, port, p);
                    }
                    synchronized (connections) {
			VpnConnection conn = new VpnConnection(address);
                        connections.put(address, conn);
                    }
                    lock.finish(true);
                } else {
                    if (p instanceof VpnErrorPacket) {
                        if (debug) {
                            Log.info(LOG_ID, "%s:%d => received error packet %s",
                                     host,
                                     port,
                                     p);
                        }
                        VpnErrorPacket e = (VpnErrorPacket)p;
                        // Code 1 becomes UnknownHostException, and code 3 with a description
                        // containing "Connection timed out" becomes SocketTimeoutException. Any
                        // code outside 1 to 3 becomes a plain IOException.
                        if (e.code == 1) {
                            error[0] = new UnknownHostException(e.description);
                        } else if (e.code == 2) {
                            error[0] = new SocketException(e.description);
                        } else if (e.code == 3) {
                            // Code 3 is a connection failure; use a more specific
                            // exception where the description allows it.
                            if (e.description.contains("No route")) {
                                error[0] = new NoRouteToHostException(e.description);
                            }
                            else if (e.description.contains("Connection timed out")) {
                                error[0] = new SocketTimeoutException(e.description);
                            }
                            else {
                                error[0] = new ConnectException(e.description);
                            }
                        } else {
                            error[0] = new IOException(e.description);
                        }
                    } else {
                        error[0] = new Exception("Unknown error.");
                    }
                    lock.finish(false);
                }
            }
        };

        // Registered before sending so a fast reply cannot arrive with no handler in place.
        synchronized(actions) {
            actions.put(address, r);
        }
        if (debug) {
            Log.info(LOG_ID, "getConnection(%s, %d): sending the packet to %s", host, port, protocol.getHostname());
        }
        protocol.send(p);
        if (debug) {
            Log.info(LOG_ID, "getConnection(%s, %d): sending over protocol %s", host, port, protocol);
        }
        // wait up to 30 minutes + 1 second for this operation to finish.
        lock.waitUntilFinished(1801000);
        if (debug) {
            Log.info(LOG_ID, "getConnection(%s, %d): finished waiting.", host, port);
        }
        // A reported error takes precedence over any connection that may be in the map.
        if (error[0] != null) {
            throw error[0];
        } else {
            VpnConnection conn;
            synchronized (connections) {
                conn = connections.get(address);
		// No error and no connection means the wait ran out before a reply, or the handler was
		// dropped when the link failed.
		if (conn == null) {
		    throw new SocketTimeoutException("VPN Tunnel did not return a result within 1.5 minutes.");
		}
            }
            // This may not work if the connection was
            // registered, but then failed. Should we put
            // "null" as the connection?
            return conn;
        }
    }

    /**
     * Records the port, then asks the far side to forward UDP for it; if the link is not up yet,
     * run sends the request after it connects.
     */
    public void listenForDatagrams(int port)
        throws IOException, InterruptedException
    {
        synchronized(listeningPorts) {
            if (!listeningPorts.contains(port)) {
                listeningPorts.add(port);
            }
        }
        try {
            ensureConnectionToVpnPiercer(true);
        } catch (InvalidKeyException |
                 NoSuchAlgorithmException |
                 NoSuchPaddingException |
                 InvalidAlgorithmParameterException ex) {
            Log.warn(LOG_ID, ex);
        }
        if (isConnected()) {
            sendListeningRequest(port);
        }
    }

    private void sendListeningRequest(int port)
        throws IOException, InterruptedException
    {
        // The request address is "udp:" plus the port only, e.g. "udp:5353", while data packets
        // also carry a host.
        String address = "udp:"+port;
        VpnConnectionInitiationPacket p = new VpnConnectionInitiationPacket(address);
        protocol.send(p);
    }

  /**
   * Datagrams for exactly this host and port go to m instead of the transport's own manager;
   * registering the same pair again replaces the previous listener.
   */
  public void registerForDatagrams(VpnConnectionManager m, String host, int port)
    {
	datagramListeners.put(host+":"+port, m);
    }

    /**
     * The two-argument ConcurrentHashMap.remove deletes only while the key still maps to m, so a
     * listener another caller registered later stays.
     */
    public void deregisterForDatagrams(VpnConnectionManager m, String host, int port)
    {
	datagramListeners.remove(host+":"+port, m);
    }

    public void deregisterForDatagrams(VpnConnectionManager m, String key)
    {
	datagramListeners.remove(key, m);
    }

    /**
     * Only port and key are compared. When either differs, all three values are replaced and the
     * protocol is discarded, so run builds a new one with them on its next pass. Arrays.equals
     * compares key contents, and two null keys count as equal.
     */
    public void confirmConnectionParameters(String host, int port, byte[] key)
    {
        if (this.port != port || !java.util.Arrays.equals(key, this.key)) {
            Log.info(LOG_ID, "VPN information to %s:%d changed, restarting connection.", host, port);
            this.port = port;
            this.host = host;
            this.key  = key;
            if (protocol != null) {
                protocol.dispose();
            }
            protocol = null;
        }
    }

    /**
     * Starts the thread on first use and runs the stall check. With waitForConnection it waits
     * once, up to 300,000 ms, on connectionLock; a notify after a failed attempt also ends the
     * wait, so returning does not imply a live link.
     */
    private void ensureConnectionToVpnPiercer(boolean waitForConnection)
        throws IOException,
               InvalidKeyException,
               NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidAlgorithmParameterException
    {
        if (host == null) {
            return;
        }
        synchronized (startLock) {
            if (!started) {
                start();
            }
        }
        doubleCheckLastConnectionAttempt();

        if (waitForConnection) {
            synchronized(connectionLock) {
                if (protocol == null || !protocol.isConnected()) {
                    try {
                        connectionLock.wait(300000);
                    } catch (InterruptedException ex) {
                        Log.error(LOG_ID, ex);
                    }
                }
            }
        }
    }

    public boolean isConnected()
    {
        // False before the first attempt and after any failure or parameter change, since the
        // protocol is null then.
        if (protocol == null || !protocol.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Never waits for the link; if it is not already up, the datagram is refused with an
     * IOException. The "udp:host:port" address is the form run parses on receipt.
     */
    public void sendDatagram(String address, int port, byte[] data)
        throws IOException
    {
        try {
            ensureConnectionToVpnPiercer(false);
        } catch (InvalidKeyException |
                 NoSuchAlgorithmException |
                 NoSuchPaddingException |
                 InvalidAlgorithmParameterException ex) {
            Log.warn(LOG_ID, ex);
        }
        if (!isConnected()) {
            throw new IOException("VPN Transport is not connected to the vpn piercer.");
        }
        String addr = "udp:"+address+":"+port;
        try {
            protocol.send(new VpnDataPacket(addr, data));
        } catch(InterruptedException ex) {
            Log.error(LOG_ID, ex);
        }
    }
}
