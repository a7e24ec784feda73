/*
 * Multiplexes many numbered logical channels over one stream Connection, each side taking channel
 * numbers of its own parity (even for the originator, odd otherwise), with channel 0 as the
 * control channel. Writers on any thread call send, through ChannelOut or a CarrierConnection's
 * Out stream, which packs bytes into per-channel packet lists in sendQueue; the thread launched by
 * start batches these after a short pause and writes them to the buffered link stream. A second
 * InputReader thread reads packets and either hands them straight to a registered DataConsumer or
 * pushes them onto that channel's bounded read queue, where CarrierConnection.In readers block.
 * The two threads share the volatile running flag, and whichever fails clears it and wakes the
 * other. run then closes every virtual connection and calls the disconnect listener. connect must
 * precede start because both threads use the streams it sets.
 */
package com.seltanex.protocols.carrier;

import com.google.gson.Gson;
import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.Connectable;
import com.seltanex.util.DataConsumer;
import com.seltanex.util.FileUtils;
import com.seltanex.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/** The Carrier protocol acts somewhat like a telephone switchboard and handles multiplexing communications channels for the SolarNet messaging protocols.
    It must be instantiated on each side of a communication link and then a control channel must be set up using the setControlChannel method.

    New communications channels may then be set up dynamically.  To have your traffic moved over the link you will follow these general steps:
    
    Primary:
      Call registerChannel(DataConsumer consumer) to obtain a channel number.
      You may then start sending data using the DataConsumer's output stream and receiving data using the consumeData method's callback.
      Send the channel number to the secondary side using the control channel.

    Secondary:
      Receive the channel number from the control channel.
      Call registerChannel(DataConsumer consumer, int channel) to enable the link.
      You may then start sending data using the DataConsumer's output stream and receiving data using the consumeData method's callback.
*/
public class CarrierProtocol implements Reconnector {

    private static final String LOG_ID = "CarrierProtocol";
    /**
     * Capacity of each channel's read queue; when a queue already holds this many packets the
     * reader deregisters that channel instead of blocking.
     */
    private static final int READ_QUEUE_LENGTH = 1024;

    /**
     * Shared stop flag for the writer loop, the reader loop and blocked In readers; connect sets
     * it true again, and any failure in either thread, or dispose, clears it.
     */
    private volatile boolean running = true;
    /**
     * The single real link; run sets it to null after shutdown, and every CarrierConnection
     * reports itself closed once it is null or closed.
     */
    private volatile Connection connection;  // the actual connection
    /**
     * Written only by the run loop, which flushes once per batch, so packets from many channels
     * can leave in one burst.
     */
    private volatile OutputStream out;
    /**
     * Read only by the InputReader thread, one LowLevelCarrierPacket at a time.
     */
    private volatile InputStream in;
    private final InputReader inputReader;
    /**
     * Channel number to pending outgoing packets; this map's monitor also wakes the writer thread,
     * and the lock order is always map first, then the list.
     */
    private final HashMap<Integer,LinkedList<LowLevelCarrierPacket>> sendQueue = new HashMap<Integer,LinkedList<LowLevelCarrierPacket>>();
    /**
     * Indexed by channel number, with a null slot meaning no read queue; slot 0 belongs to the
     * control channel, and this list's monitor also serialises channel allocation.
     */
    private final ArrayList<ArrayBlockingQueue<LowLevelCarrierPacket>> readQueue = new ArrayList<ArrayBlockingQueue<LowLevelCarrierPacket>>();
    /**
     * Channels served by direct callback; the reader checks this map before looking at readQueue,
     * so such channels need no read queue.
     */
    private final ConcurrentHashMap<Integer,DataConsumer> packetConsumers = new ConcurrentHashMap<Integer,DataConsumer>();
    /**
     * Lock objects passed to reconnectDesired are collected here.
     */
    private final Vector<Object>reconnectListeners = new Vector<Object>();
    /**
     * Virtual connections created for queue-backed channels; disconnect and run's shutdown close
     * every one of them.
     */
    private final Vector<CarrierConnection> connections = new Vector<CarrierConnection>();
    /**
     * Set only when authenticate parses a response; a failed attempt leaves the previous value.
     */
    private MsgLoginResponse loginResponse;
    private CarrierControlProtocol   controlChannel;
    private DisconnectListener disconnectListener;
    /**
     * Set by connect from the originator flag; because the two peers allocate from disjoint
     * parities, each can pick new channel numbers without asking the other.
     */
    private boolean allocateEvenChannelNumbers = false;

    // this lock allows us to accumulate data before sending, to combine small messages into a single packet.
    private final Object accumulationDelayLock = new Object();

    // this lock is triggered when the send queue is emptied.
    private final Object queueEmptyingLock = new Object();

    /**
     * Used in log lines and in both thread names, so it must be set before start to appear in the
     * names.
     */
    private volatile String loggingTag= "";


    /**
     * The reader object exists from construction, but its thread is only started by run.
     */
    public CarrierProtocol ()
    {
        super();
        inputReader = new InputReader();
    }

    /**
     * The listener is called with null once run finishes shutting down.
     */
    public CarrierProtocol (DisconnectListener l)
    {
        inputReader = new InputReader();
        disconnectListener = l;
    }

    /**
     * Must run before start, since the writer uses out and the reader uses in. A failure of
     * setTcpNoDelay is only logged, because batching is done by the run loop anyway.
     */
    public void connect(Connection c, boolean originator)
    {
        Log.info(LOG_ID, "Connecting to %s", loggingTag);
        
        this.connection = c;
        try {
            c.setTcpNoDelay(true);
        } catch (Exception ex) {
            Log.error(LOG_ID, loggingTag, ex);
        }
        this.out =  new BufferedOutputStream(connection.getOutputStream(), 65536);
        this.in = connection.getInputStream();
        this.running = true;

        this.allocateEvenChannelNumbers = originator; // client is responsible for opening the socket, the client should allocate even numbers. 
    }

    /**
     * Becomes false after run's shutdown, which sets connection to null.
     */
    public boolean connected() {
        if (connection == null || connection.isClosed()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Closes every virtual connection and then the real link. It iterates over a copy so other
     * threads can add connections meanwhile, and logs each close failure so the remaining
     * connections are still closed.
     */
    public void disconnect () throws IOException
    {
        Log.info(LOG_ID, "%s: disconnect()", loggingTag);
        for (CarrierConnection connection : new ArrayList<CarrierConnection>(this.connections)) {
            try {
                connection.close();
            } catch (Exception|Error ex) {
                Log.warn(LOG_ID, loggingTag, ex);
            }
        }
        if (this.connection != null) {
            this.connection.close();
        }
        this.connections.clear();
    }

    /**
     * running is cleared before the notifyAll so the writer, once woken, leaves its wait loop
     * instead of waiting again; errors are logged, not thrown.
     */
    public void dispose()
    {
        Log.info(LOG_ID, "%s: dispose()", loggingTag);
        try {
            this.running = false;
            this.disconnect();

            synchronized(sendQueue) {
                sendQueue.notifyAll();
            }

            sendQueue.clear();
            readQueue.clear();

        } catch (Exception|Error ex) {
            Log.warn(LOG_ID, loggingTag, ex);
        }
    }

    /**
     * Launches the writer loop on a new thread; run then starts the InputReader thread, so each
     * protocol uses two threads.
     */
    public void start() {
        new Thread() {
                public void run() {
                    setName("CarrierProtocol-"+loggingTag);
                    CarrierProtocol.this.run();
                }
            }.start();
    }


    /**
     * setControlChannel copies the tag too, so the two calls may come in either order.
     */
    public void setLoggingTag(String tag) {
        this.loggingTag = tag;
        if (controlChannel != null) {
            controlChannel.setLoggingTag(tag);
        }
    }


    /**
     * Uses the given streams rather than the connection fields, so it does not depend on connect.
     * It writes one JSON login string, then reads one JSON response; any I/O or parse failure
     * prints a stack trace and returns null.
     */
    public MsgLoginResponse authenticate(String organization, String username, String password,
                                         String softwareVersion, boolean smartzone, InputStream in, OutputStream out)
    {
        MsgLoginResponse response = null;

        try {
            Gson gson = new Gson();

            MsgLogin msg = new MsgLogin();
            msg.organization = organization;
            msg.username = username;
            msg.password = password;
            msg.version = softwareVersion;
            msg.smartzone = smartzone;
            String json = gson.toJson(msg);
            FileUtils.writeLongUTF(out, json);
        
            // Read the login response
            String s = FileUtils.readLongUTF (in);
            response = gson.fromJson(s, MsgLoginResponse.class);
            loginResponse = response;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /** Allocate a channel for a SecureProtocol */
    public int registerChannel(SecureProtocol p)
    {
        // -1 marks that no freed slot was found, so a new number is appended below.
        int channel = -1;

        // Under the readQueue lock, first reuse a freed slot of this side's parity: the scan
        // starts at 2 (even) or 1 (odd) and steps by 2, so slot 0 is never chosen; a slot counts
        // as free only if it has no read queue and no DataConsumer.
        synchronized (readQueue) {
            // try to find a null place to put things
            for(int i = allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+=2) {
                if(readQueue.get(i) == null && !packetConsumers.containsKey(i)) {
                    channel = i;
                    break;
                }
            }

            // Append a new number of the right parity past the end; e.g. an originator with size 5
            // gets 5, bumped to 6, and the list is padded to 7 entries, while the other side with
            // size 4 gets 5.
            if(channel == -1) {
                channel = readQueue.size();
                if(allocateEvenChannelNumbers && (channel & 1) == 1) channel++;
                if(!allocateEvenChannelNumbers && (channel & 1) == 0) channel++;
                while(readQueue.size() <= channel) readQueue.add(null);
                // A fresh queue per registration lets deregisterChannel tell this registration's
                // connection apart from older ones on the same number.
                readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
            } else {
                readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
            }
        }
        if (debug){
            Log.info(LOG_ID, "registered channel %d", channel);
        }


        // CarrierConnection reads its read queue from the slot when constructed, so the queue must
        // already be stored above.
        CarrierConnection c = new CarrierConnection(channel);
        connections.add(c);
        p.connect(c, c.getInputStream(), c.getOutputStream(), -1, false);
        
        return channel;
    }

    /** Allocate a new channel and use it for a DataConsumer */
    public int registerChannel(DataConsumer c)
    {
        // Same allocation as the SecureProtocol version, except that no read queue is created.
        int channel = -1;

        // Scan for a freed slot of this side's parity starting at 2 or 1; slots taken by a
        // DataConsumer are skipped.
        synchronized (readQueue) {
            // try to find a null place to put things
            for(int i = allocateEvenChannelNumbers ? 2 : 1; i < readQueue.size(); i+=2) {
                if(readQueue.get(i) == null && !packetConsumers.containsKey(i)) {
                    channel = i;
                    break;
                }
            }

            // Append path: the number is bumped to the right parity and the list padded, but the
            // slot stays null because consumer channels are dispatched before read queues.
            if(channel == -1) {
                channel = readQueue.size();
                if(allocateEvenChannelNumbers && (channel & 1) == 1) channel++;
                if(!allocateEvenChannelNumbers && (channel & 1) == 0) channel++;
                while(readQueue.size() <= channel) readQueue.add(null);
            }
            // Recorded inside the readQueue lock so that a concurrent allocation's scan already
            // sees this number as taken.
            packetConsumers.put(channel, c);
        }
        // The consumer's writes go through ChannelOut and therefore into send on this channel.
        c.setOutput(getChannelOutputStream(channel));

        if (debug){
            Log.info(LOG_ID, "Registered DataConsumer to channel %d", channel);
        }

        return channel;
    }

    /** Register a Connectable on a particular channel */
    public boolean registerChannel(Connectable p, int channel)
    {
        // Succeeds unless a read queue already occupies the slot; this is the secondary side's
        // call for a number received from the peer.
        synchronized (readQueue) {
            if(channel < readQueue.size() && readQueue.get(channel) != null) {
                Log.error(LOG_ID, "Unable to allocate channel "+channel+" readQueue.size() == "+readQueue.size());
                return false;
            } else {
                // Pads with null up to the requested slot; e.g. size 3 and channel 6 adds slots 3
                // to 6, then slot 6 receives the queue.
                for(int i = readQueue.size(); i <= channel; i++) readQueue.add(null);
                readQueue.set(channel, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
            }
        }

        // Created after the queue is stored, so the connection's In stream reads from that queue.
        CarrierConnection c = new CarrierConnection(channel);
        connections.add(c);
        p.connect(c, c.getInputStream(), c.getOutputStream());
        return true;
    }

    /** Register a DataConsumer for a particular channel */
    public boolean registerChannel(DataConsumer c, int channel)
    {
        // A second consumer on the same channel is refused with false and the first keeps
        // receiving.
        synchronized (packetConsumers) {
            if(packetConsumers.containsKey(channel)) return false;
            packetConsumers.put(channel, c);
        }

        synchronized (readQueue) {
            // Padding moves readQueue's size past this channel, so numbers appended later land
            // above it; e.g. size 3 and channel 7 gives size 8, so the next appended number is 8
            // or 9.
            for(int i = readQueue.size(); i <= channel; i++) readQueue.add(null);
        }

        c.setOutput(getChannelOutputStream(channel));

        Log.info(LOG_ID, "registered data consumer to channel %d", channel);

        return true;
    }


    /** Deregister a channel, freeing its read queue.  If close is
        true, the other side is told about it and the connection
        currently attached to the channel (if any) is closed.

        WARNING: If you do this while the read loop is still waiting
        to read this channel, you need to interrupt the loop so that
        it can recover. A good way of doing this is to send something
        to your peer so that it's read loop wakes up and returns from
        the protocol.
       
        channel - channel to deregister.
        close - true to notify the other side and close the channel's connection, false to only free the read queue.
    */

    public void deregisterChannel(int channel, boolean close)
    {
        // Only the close path informs the peer and closes the local virtual connection; both paths
        // then null the slot.
        if(close) {
            ArrayBlockingQueue<LowLevelCarrierPacket> queue = null;

            synchronized (readQueue) {
                // An out-of-range channel is logged and ignored, leaving readQueue unchanged.
                if(channel >= readQueue.size()) {
                    Log.error(LOG_ID, "%s deregisterChannel(%d, %b) is for a channel which doesn't exist (highest channel is %d)",
                            loggingTag, channel, close, readQueue.size());
                    return;
                }

                queue = readQueue.get(channel);
            }

            // A channel with no read queue, such as a DataConsumer-only one, sends nothing to the
            // peer and only has its slot nulled.
            if(queue != null) {
                Connection conn = null;
                
                // Matching is by queue identity, since each registration creates a new queue, so a
                // stale connection left from an earlier use of the same number is not picked.
                synchronized(connections) {
                    for(CarrierConnection c : connections) {
                        if(c.queue == queue) {
                            conn = c;
                            break;
                        }
                    }
                }
                
                // let the other side know, so they can disconnect as well
                CarrierDeregisterChannel msg = new CarrierDeregisterChannel();
                // Needs setControlChannel to have run; a failed send is logged and the local
                // teardown still goes ahead.
                msg.channelID = channel;
                try {
                    controlChannel.send(msg);
                } catch(Exception ex) {
                    Log.warn(LOG_ID, ex);
                }
            
                // remove the connection, it's torn down.
                if (conn != null) {
                    // Closing sets the connection's closed flag and wakes its blocked readers,
                    // which then get EOFException.
                    conn.close();
                    connections.remove(conn);
                }
            }
        }

        synchronized (readQueue) {
            // The freed number becomes reusable by the allocation scan, but a DataConsumer
            // registered on it stays in packetConsumers and keeps receiving its packets.
            readQueue.set(channel,null);
        }
    }

    /** Control channel is always channel 0. */
    public void setControlChannel (CarrierControlProtocol p) throws IOException
    {
        // Slot 0 always gets a fresh queue, replacing any earlier one, before CarrierConnection(0)
        // captures it.
        synchronized (readQueue) {
            if(readQueue.size() == 0) readQueue.add(new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
            else readQueue.set(0, new ArrayBlockingQueue<LowLevelCarrierPacket>(READ_QUEUE_LENGTH));
        }

        CarrierConnection c = new CarrierConnection(0);
        connections.add(c);
        // The control protocol does its own reading and writing through this virtual connection.
        p.connect(c);
        
        this.controlChannel = p;
        controlChannel.setLoggingTag(loggingTag);
    }

    public CarrierControlProtocol getControlChannel() {
        return controlChannel;
    }

	
    /**
     * Called from any writer thread through ChannelOut or Out; it only queues packets, and the run
     * thread does the actual socket write later.
     */
    public void send(int channel, byte[] data, int offset, int length) throws IOException
    {

        // warn about big sends and refuse unreasonably large ones.
        if (length > 1024*1024) {
            // Sends above 1 MiB (1048576 bytes) are logged as a warning; e.g. 3145728 bytes is
            // reported as 3.0MB.
            Log.warn(LOG_ID, "%s.CarrierProtocol.send: Very large send of %fMB.", loggingTag, (length / (1024.0*1024.0)));
            try {
                // Throwing and catching an exception here only captures the caller's stack for the
                // log.
                throw new Exception();
            } catch (Exception ex) {
                Log.warn(LOG_ID, "call trace on large send: ", ex);
    
                // Only sends above 256 MiB are refused, so a 10 MB send warns and still proceeds.
                if (length > 256 * 1024 * 1024) {
                    Log.error(LOG_ID, "%s Unreasonably large send, aborting.", loggingTag);
                    throw new IOException("Data transfer of " + length + " bytes exceeds maximum send size.");
                }
            }
        }

        // Chop the data into packets, possibly merging with the last packet in the queue if too small.

        final int total_data_size = length;
        // Counts bytes of this call already placed into packets; the loop below runs until it
        // reaches length.
        int consumed_data = 0;

        // Lock order is map, then list. The run loop removes a list from the map before writing
        // it, so a list still in the map is never being written, and a send after that removal
        // starts a new list.
        synchronized(sendQueue) {
            LinkedList<LowLevelCarrierPacket> queue = sendQueue.get(channel);
			
            if ( queue == null ) {
                queue = new LinkedList<LowLevelCarrierPacket>();
            }

            synchronized(queue) {
                Log.trace(LOG_ID, "%s send queue size %d", loggingTag, queue.size());
                // More than 8192 pending packets on one channel throws before any of this call's
                // data is queued.
                if (queue.size() > 8192) {
                    Log.error(LOG_ID, "%s too many objects in the send queue. aborting.", loggingTag);
                    throw new IOException("Send queue is full");
                }

                if (!queue.isEmpty()) {
                    // try to merge into last packet in the queue
                    LowLevelCarrierPacket packet = queue.getLast();
                    // merge returns how many bytes the last packet absorbed; the remainder starts
                    // at offset + consumed_data, and if it absorbed everything no new packet is
                    // made.
                    consumed_data = packet.merge(data, offset, length);
                }

                // Each new packet takes as much of the remainder as it will hold, and its data
                // length advances the count; e.g. if merge took 100 of 300 bytes, the next packet
                // is offered 200 bytes from offset + 100.
                while (consumed_data < total_data_size) {
                    // create a new packet - this wants to be as full as possible, short of splitting between packets.
                    LowLevelCarrierPacket packet = new LowLevelCarrierPacket(channel, data, offset + consumed_data, total_data_size - consumed_data);
                    queue.add(packet);
                    // packet is full, move forward in the data array.
                    consumed_data += packet.data.length;
                }
            }
            // Putting the list back is needed when it was newly created; notify wakes the single
            // writer thread waiting on this map.
            sendQueue.put(channel, queue);
            sendQueue.notify();
        }
    }

    /** Just sit around and send and receive objects */
    public void run ()
    {
        // The reader thread is started here, so both threads exist only after start.
        inputReader.start();
        while (this.running)
            {
                try
                    {
						
                        // Get things from the send queue and send them
                        synchronized (sendQueue)
                            {
                                // Re-checking running lets dispose, or the reader's exit notify,
                                // end the wait.
                                while (running && sendQueue.isEmpty())
                                    {
                                        try
                                            {
                                                Log.trace(LOG_ID, "run sendQueue.wait sendQueue.size %d", sendQueue.size());
                                                sendQueue.wait();
                                            }
                                        catch (Exception ex)
                                            {
                                                Log.error(LOG_ID, loggingTag, ex);
                                            }
                                    }
                            }

                        // wait a bit for more data to queue.
                        if (running) {
                            Log.trace(LOG_ID, "Sleep for 20ms to give writers a chance to queue up their data");
                            try
                                {
                                    // Nothing in this class notifies this lock, so this is a timed
                                    // pause of about 20 ms in which more sends can merge into the
                                    // queued packets.
                                    synchronized(accumulationDelayLock) {
                                        accumulationDelayLock.wait(20);
                                    }
                                }
                            catch (Exception ex)
                                {
                                    Log.error(LOG_ID, loggingTag, ex);
                                }

                            HashSet<Integer> channels;
                            synchronized(sendQueue) {
                                // Takes a snapshot of the channel numbers so the map lock is not
                                // held while writing to the socket.
                                channels = new HashSet<Integer>(sendQueue.keySet());
                            }
                            
                            for(Integer channel : channels) {
                                Queue<LowLevelCarrierPacket> queue;
                                synchronized(sendQueue) {
                                    // Removing the list under the lock hands it to this thread
                                    // alone; later sends on the channel build a new list for the
                                    // next pass.
                                    queue = sendQueue.remove(channel);
                                }
                                if(queue != null) {
                                    synchronized(queue) {
                                        for (LowLevelCarrierPacket packet : queue)
                                            {
                                                if (debugPackets) {
                                                    // Skip keepalive print
                                                    if (packet.channel != 0 || packet.data.length != 7) {
                                                        Log.info(LOG_ID, "%s Sending packet on channel %d of length %d", loggingTag, packet.channel, packet.data.length);
                                                    }
                                                }
                                                // packet is a low level carrierpacket
                                                // let's do a write on it. 
                                                packet.write(out);
                                            }
                                    }
                                } else {
                                    Log.error(LOG_ID, "Sending queue for channel %d was null?!?!?!?", channel);
                                }
                            }

                            // Notified after every packet of the batch has been written to the
                            // buffered stream, just before the flush.
                            synchronized(queueEmptyingLock) {
                                queueEmptyingLock.notifyAll();
                            }

                            // One flush per batch pushes all channels' packets out together.
                            out.flush();

                            // clear out the send buffer before moving on (so other stuff can go into it)
                        }
                    } catch (SocketException ex) {
                    
                    // A socket failure ends the loop; the shutdown steps below then run.
                    this.running = false;
                    Log.warn(LOG_ID, loggingTag, ex); // warning
                    // this is *usually* an expected thing; during shutdown, etc.

                } catch (Exception|Error ex) {

                    // Any other failure, including an Error, also ends the loop and runs the same
                    // shutdown.
                    this.running = false;
                    Log.warn(LOG_ID, loggingTag, ex);
                    // disconnected
                }
                // if running is set to false, go around the loop again and check for a more graceful shutdown
            }


        // shutting down

        Log.info(LOG_ID, "%s: Shutting down, resetting everything in case of reconnect.",loggingTag);

        // Enumerate through the connections and shut them all down (both sides)

        for (CarrierConnection c : new ArrayList<CarrierConnection>(connections)) {
            // Closing each virtual connection wakes its blocked readers with EOFException.
            c.close();
        }


        synchronized(readQueue) {
            // Clearing readQueue makes channel numbering start again from scratch after a
            // reconnect; packetConsumers and sendQueue are not cleared here.
            readQueue.clear();
        }

        if (disconnectListener != null) {
            // The listener is always given null as its argument.
            disconnectListener.connectionClosed(null);
        }
        try {
            // Errors from closing the real link are ignored because shutdown is already under way.
            connection.close();
        } catch (Error|Exception e) {
            //ignore any error here.
        }
        // Setting this to null makes connected() and every CarrierConnection.isClosed() report
        // closed.
        connection = null;
    }




    // This OutputStream will be returned by the CarrierProtocol to
    // each DataConsumer that registers.  It allows the DataConsumer
    // to send data to the link.
    private class ChannelOut extends OutputStream
    {
        /**
         * Fixed at construction; every write goes to send on this channel.
         */
        final int channel;
        /**
         * Holds the byte for write(int), so each single byte becomes a one-byte send call.
         */
        final byte[] copyBuffer = new byte[1];
	
        public ChannelOut(int channel)
        {
            this.channel = channel;
        }

        /**
         * Each byte goes through send separately and is usually merged into the last queued packet
         * of this channel.
         */
        public void write(int val) throws IOException
        {
            this.copyBuffer[0] = (byte)val;
            send(channel, this.copyBuffer, 0, 1);
        }

        public void write(byte[] data) throws IOException
        {
            send(channel, data, 0, data.length);
        }

        public void write(byte[] data, int offset, int length) throws IOException
        {
            send(channel, data, offset, length);
        }

        /**
         * Close does not close anything: it logs and dumps the stack, and the stream stays usable.
         */
        public void close()
        {
            Log.error(LOG_ID, "CarrierProtocol.ChannelOut.close() called!!!!!");
            Thread.dumpStack();
        }
    }

    /**
     * Returns a new stream on each call; all of them share the same send path.
     */
    public OutputStream getChannelOutputStream(int channel)
    {
        return new ChannelOut(channel);
    }

    // this thread just handles incoming traffic and distributes read packets to whoever currently owns that channel.
    // this thread can't be blocked by the writing of data. They are independent.

    final HashMap<Integer,HashSet<Thread>> readingThreads = new HashMap<Integer,HashSet<Thread>>();
	
    /**
     * Owns the receiving side; its loop runs until running is cleared, then wakes the writer so
     * shutdown proceeds.
     */
    private class InputReader implements Runnable {
        /**
         * The thread name carries the logging tag as it stands when the thread starts.
         */
        public void start() {
            Thread t = new Thread(this);
            t.setName("CarrierProtocolInput-"+loggingTag);
            t.start();
        }

        /** Wait for incoming packets and direct them to the correct
            channel as necessary */
        public void run()
        {
            // Created lazily and kept for this reader run, so a missing read queue is logged once
            // per channel number.
            HashSet<Integer> loggedNoChannelForPacket = null;
            while (running)
                {
                    try
                        {
                            // read a packet
                            LowLevelCarrierPacket p = new LowLevelCarrierPacket(in); // this is our lowlevel object.

                            // is it a DataConsumer being used?
                            DataConsumer data_consumer = packetConsumers.get(p.channel);
                            // Consumer channels are handled first and bypass the range check;
                            // consumeData runs on this reader thread, so no other channel is read
                            // until it returns.
                            if(data_consumer != null) {
                                if (debug) Log.info(LOG_ID, "packet for data consumer on channel %d", p.channel);
                                // Yes, so let's directly hand off the functionality. 
                                data_consumer.consumeData(p.data);
                                continue;
                            }

                            // no.

                            // check if we have read queue. 
                            synchronized (readQueue)
                                {
                                    // Numbers that are negative or beyond the list are logged and
                                    // dropped.
                                    if (p.channel < 0 ||
                                        p.channel >= readQueue.size()) {
                                        warn("Invalid channel: %d (readQueue.size() == %d)",p.channel,readQueue.size());
                                        continue;
                                    }
                                    ArrayBlockingQueue<LowLevelCarrierPacket> queue = readQueue.get(p.channel);
                              
                                    // A null slot means the channel was freed or never given a
                                    // read queue; the packet is dropped.
                                    if(queue != null) {
                                        synchronized(queue) {
                                            synchronized(System.out) {
                                                if (debugPackets) {
                                                    // Skip keepalive print
                                                    if (p.channel != 0 || p.data.length != 7) {
                                                        Log.info(LOG_ID, "<<< Added a packet to the read queue for channel " + p.channel + " of length " + p.data.length);
                                                    }
                                                }
                                            }
                                            try {
                                                // add throws IllegalStateException once 1024 packets
                                                // are waiting; notify wakes one blocked In reader.
                                                queue.add(p);
                                                queue.notify();
                                            } catch(IllegalStateException e) {
                                                // A full queue is treated as a stuck channel: the
                                                // details and the stacks of threads that have read
                                                // it are logged, then it is torn down.
                                                Log.error(LOG_ID, "Unable to add a packet (length %d) to the read queue on channel %s: %s", p.data.length, p.channel, e);
                                                if(p.data.length > 0) {
                                                    Log.error(LOG_ID, "    SecureProtocol channel %d", p.data[0]);
                                                }
                                                Log.error(LOG_ID,"Reading threads:\n=====================================================================");
                                
                                                // readingThreads lists threads that have waited in
                                                // fillBuffer on this channel, so their stacks show
                                                // where each one is.
                                                synchronized(readingThreads) {
                                                    HashSet<Thread> set = readingThreads.get(p.channel);
                                                    if(set != null) {
                                                        for(Thread t : set) {
                                                            if(t.isAlive()) {
                                                                Log.error(LOG_ID,"Thread " + t.getId() + ":\n" + Utilities.formatStackTrace(t.getStackTrace()));
                                                            } else {
                                                                Log.error(LOG_ID,"Thread " + t.getId() + ": dead.\n");
                                                            }
                                                        }
                                                    }
                                                }
                                
                                                Log.error(LOG_ID,"=====================================================================");
                                                Log.error(LOG_ID, "Please note that normally when we can't add a packet, it's because there's some loop in the ServerPoolServer / SolarNetCollaborator which are bombarding each other with traffic.");
                                                // Deregistering with close notifies the peer and
                                                // closes the local virtual connection; this runs
                                                // while the readQueue and queue locks are held,
                                                // which reentrant monitors allow, and the packet
                                                // itself is lost.
                                                deregisterChannel(p.channel, true);
                                            } catch(Exception e) {
                                                Log.error(LOG_ID, "Error adding packet to read queue on channel "+p.channel+": "+Arrays.toString(p.data));
                                                Log.error(LOG_ID, e);
                                                // Any other failure while queueing also drops the
                                                // channel after logging the packet bytes.
                                                deregisterChannel(p.channel, true);
                                            }
                                        }
                                    } else {
                                        // Only the first packet for each such channel is logged,
                                        // to avoid a log flood.
                                        if(loggedNoChannelForPacket == null) loggedNoChannelForPacket = new HashSet<Integer>();
                                        if(!loggedNoChannelForPacket.contains(p.channel)) {
                                            loggedNoChannelForPacket.add(p.channel);
                                            Log.error(LOG_ID,"%s: Got a packet for channel %d but there's no read queue for it!!!", loggingTag, p.channel);
                                        }
                                    }
                                }
					

                        }
                    catch (EOFException ex)
                        {
                            // End of stream from the link stops both loops; it is logged at info
                            // unless debug is on.
                            running = false;
                            if (debug) {
                                Log.warn(LOG_ID, loggingTag, ex);
                            } else {
                                Log.info(LOG_ID, "%s: EOF, shutting down connection.",loggingTag);
                            }
                        }
                    catch (SocketException ex)
                        {
                            // A reset or other socket failure stops both loops.
                            running = false;
                            // A "Connection reset" is logged at info level unless debug is on.
                            // A SocketException with no message is logged as a warning.
                            if (debug || ex.getMessage() == null || !ex.getMessage().contains("Connection reset")) {
                                Log.warn(LOG_ID, loggingTag, ex);
                            } else {
                                Log.info(LOG_ID, "%s: connection reset, shutting down connection. (%s)",loggingTag,ex.getLocalizedMessage());
                            }
                        }
                    catch (IOException ex)
                        {
                            // Any other I/O failure stops both loops; the full exception is logged
                            // only when debug is on.
                            running = false;
                            if (debug) {
                                Log.warn(LOG_ID, loggingTag, ex);
                            } else {
                                Log.info(LOG_ID, "%s: IOException (%s), shutting down connection.",loggingTag,ex.getLocalizedMessage());
                            }
                        }
                    catch (Exception|Error ex)
                        {
                            // Unexpected exceptions and Errors also stop both loops.
                            running = false;
                            Log.warn(LOG_ID, loggingTag, ex);
                        }
                }

            // Wakes the writer if it is waiting for data, so it sees running false and runs the
            // shutdown in run.
            synchronized(sendQueue) {
                sendQueue.notify();
            }
			
        }

    }


    /**
     * Records the lock object in reconnectListeners.
     */
    @Override
    public void reconnectDesired (Object restartLock)
    {
        reconnectListeners.add(restartLock);
    }


    /**
     * A virtual Connection over one channel: reads come from the channel's read queue and writes
     * go through send. It is single-use, because closed is never reset.
     */
    private class CarrierConnection extends Connection {
        public int channel;
        /**
         * Captured at construction from readQueue; later changes to the slot do not affect it.
         */
        public ArrayBlockingQueue<LowLevelCarrierPacket> queue;

        In in = new In();
        Out out = new Out();
        boolean closed = false;
        
        /**
         * The queue is read under the readQueue lock; registerChannel and setControlChannel store
         * it before constructing this.
         */
        public CarrierConnection(int channel) {
            super(false);
            this.channel = channel;
            synchronized(readQueue) {
                this.queue = readQueue.get(channel);
            }
        }

        public String getHostName() {
            return null;
        }

        /**
         * No-op, since there is no socket of its own.
         */
        public void setTcpNoDelay( boolean on) {
        }

        public OutputStream getOutputStream() {
            return out;
        }
    
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public int getChannel () {
            return channel;
        }

        /**
         * Only marks this connection closed and wakes all its readers; freeing the slot and
         * telling the peer is done by deregisterChannel.
         */
        public void close() {
            closed = true;
            synchronized(queue) {
                queue.notifyAll();
            }
        }

        /**
         * Reports closed if this channel was closed or the shared link is gone.
         */
        public boolean isClosed() {
            Connection link = CarrierProtocol.this.connection;
            if (closed || link == null || link.isClosed()) {
                return true;
            } else {
                return false;
            }
        }

        // not used.

        public void setSoTimeout(int i) {
        }

        public void clearSoTimeout() {
        }

        @Override
        public boolean isOtherSideLocal() {
            return false;
        }

        /**
         * Changes the number used for sends and for readingThreads bookkeeping; reads still come
         * from the queue captured at construction.
         */
        @Override
        public void setChannel(int chan) {
            this.channel = chan;
        }



        /**
         * Feeds packets from the queue one at a time as a byte stream; packet boundaries show up
         * as short reads.
         */
        private class In extends InputStream {

            /**
             * The current packet's bytes, with consumed as the read position; a new packet is
             * fetched only when it is exhausted.
             */
            byte[] buffer;
            int consumed;

            /**
             * Returns 0 to 255 and never -1; end of stream is reported by EOFException from
             * fillBuffer.
             */
            public int read()throws IOException {
                
                fillBuffer();

                return ((int)buffer[consumed++]&0xff);
            }

            /**
             * Returns at most the rest of the current packet; e.g. with a 10-byte packet and a
             * 4-byte array, calls return 4, 4, 2, and the fourth blocks for the next packet.
             */
            public int read(byte[] b) throws IOException
            {
                int offset = 0;
                int length = b.length;
                    
                fillBuffer();

                int read_len = 0;
                synchronized(this) {
                    read_len = Math.min(buffer.length - consumed,length);
                    System.arraycopy(buffer, consumed, b, offset, read_len);
                    consumed += read_len;
                }
                return read_len;
            }

            /**
             * Same as read(b), but writes into b at offset; with length 0 it still blocks until a
             * packet is available if the buffer is exhausted.
             */
            public int read(byte[] b, int offset, int length) throws IOException
            {
                fillBuffer();
                
                int read_len = 0; 
                synchronized(this) {
                    read_len = Math.min(buffer.length - consumed,length);
                    System.arraycopy(buffer, consumed, b, offset, read_len);
                    consumed += read_len;
                }
                return read_len;
            }

            public boolean markSupported()
            {
                return false;
            }

            /**
             * Blocks only when the buffer is empty or used up, and records the calling thread for
             * the overflow diagnostics.
             */
            private final void fillBuffer() throws EOFException {
                if(buffer == null || consumed >= buffer.length) {
                        
                    // this is where we are waiting for stuff.

                    synchronized (readingThreads)
                        {
                            HashSet<Thread> set = readingThreads.get(channel);
                            if(set == null) {
                                set = new HashSet<Thread>();
                                readingThreads.put(channel, set);
                            }
                            set.add(Thread.currentThread());
                        }
                    
                    LowLevelCarrierPacket packet;
                    // Woken by the reader's notify after each added packet or by close's
                    // notifyAll; the loop re-checks, because the queue may still be empty.
                    synchronized(queue)
                        {
                            while (queue.isEmpty() && running && !closed)
                                {
                                    try
                                        {
                                            queue.wait();
                                        }
                                    catch (Exception ex)
                                        {
                                            Log.error(LOG_ID,ex);
                                        }
                                }
                                        
                            // Closing or shutdown ends reading even if packets remain in the
                            // queue; the thread's readingThreads entry is removed only on this
                            // path.
                            if (closed || !running) {
                                synchronized (readingThreads) {
                                    HashSet<Thread> set = readingThreads.get(channel);
                                    if (set != null) {
                                        set.remove(Thread.currentThread());
                                    }
                                }
                                throw new EOFException();
                            }

                            // Takes the oldest packet, so bytes arrive in the order the peer sent
                            // them.
                            packet = queue.remove();
                        }

                    buffer = packet.data;
                    consumed = 0;
                }
            }

            public void close() throws IOException
            {                        
                CarrierConnection.this.close();
            }
        }

        /**
         * Writes go straight to send on this connection's current channel.
         */
        private class Out extends OutputStream
        {
                    
            final byte[] copyBuffer = new byte[1];
            /**
             * Set only as a flag here; waitUntilClear blocks while it is true.
             */
            volatile boolean pauseWriting = false;

            public void write(int val) throws IOException
            {
                this.copyBuffer[0] = (byte) val;
                send(channel, this.copyBuffer, 0, 1);
            }

            public void write(byte[] data) throws IOException
            {
                send(channel, data, 0, data.length);
            }

            public void write(byte[] data, int offset, int length) throws IOException
            {
                send(channel, data, offset, length);
            }

            public void close()
            {
                CarrierConnection.this.close();
            }

            /**
             * Waits in steps of up to one second, re-checking the flag each time.
             */
            private void waitUntilClear()
            {
                synchronized(this) {
                    while (pauseWriting) {
                        try {
                            this.wait(1000);
                        } catch (Exception ex) {
                            Log.error(LOG_ID, ex);
                        }
                    }
                }
            }
        }


        
    }


    /**
     * Prefixes the message with the logging tag.
     */
    private void warn (String format, Object ...args)
    {
        Log.warn(LOG_ID, loggingTag + ": " + format, args);
    }
    

    /**
     * Public switch that logs each sent and queued packet's size, except 7-byte packets on channel
     * 0.
     */
    public boolean debugPackets = false;

    /**
     * Turns on extra logging of channel registration and routing, and full stack traces on
     * disconnect.
     */
    private volatile boolean debug = false;
    public void setDebug (boolean on)
    {
        debug = on;
    }
}
