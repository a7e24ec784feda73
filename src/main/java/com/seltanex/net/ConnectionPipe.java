package com.seltanex.net;

import com.seltanex.display.SolartechCRC;
import com.seltanex.gui.TR;
import com.seltanex.util.NetworkConnectClient;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a class that manages the Solartech TCP/Multiplex network protocol.
 * It manages sending and receiving packets based on some configurable network
 * parameters.  Each pipe represents one connection.
 */


public abstract class ConnectionPipe extends Thread
{
	// Multiplex protocol communication constants--------------------------------

	private static final int MAX_PACKETS_IN_FLIGHT = 127;

	
	// Multiplex protocol communication variables and objects--------------------
	
	private volatile boolean running = true;
    /**
     * The ring is indexed by the one-byte packet number, and every index into it is masked with
     * 0xFF.
     */
    private ConnectionMultiplexPacket [] packets = new ConnectionMultiplexPacket[256];

    /**
     * The packet number for the current packet to send next.
     */
    private volatile int currentPacketIndex = 0;
    
    /**
     * The last packet number we sent to the other side.
     */
    private volatile int lastSentIndex = 0;
    
    /**
     * The most recent packet number that the other side has acknowledged receiving.
     */
    private volatile int lastConfirmedIndex = 0;
    
    /**
     * The most recent packet that we have received from the other side.
     */
    private volatile int lastReceivedIndex = 0;
    
    /**
     * The number of packets that we have sent that the other side has not yet
     * acknowledged that it has received.  (ie. unacknowledged packets).
     */
    private volatile int unackedPacketCount = 0;
    
    /**
     * Time stamp of when its time to send an acknowledgement packet to the other side.
     */
    private volatile long ackTimeoutTime = 0L;
    
    /**
     * Time stamp of when the last packet was sent to the other side.  This is used
     * to determine if we need to keep the connection alive when it's quiet for 
     * too long.
     */
    private volatile long lastWriteTime = 0L;
    
    /**
     * A flag that is set to indicate that we need to send a resync confirmation 
     * packet to the other side.
     */
    private volatile boolean ackResync = false;
    
    /**
     * A flag that is set to indicate we have come out of sync with the incoming
     * stream of packets and should be sending out resync packets to try to fix things.
     */
    private volatile boolean resyncNeeded = false;
    
    /**
     * The system time in milliseconds until which we keep answering the other
     * side's lost sync notifications instead of sending normal packets.
     */
    private volatile long foreignResyncTimeout = 0L;
    
    /**
     * A counter that tracks how many resync confirmations we still need to send to 
     * the other side.
     */
    private volatile int foreignResyncCount = 0;
        
    /**
     * A boolean to track our connection status.
     */
    private volatile boolean connected = false;
    
    /**
     * This is the maximum delay in milliseconds that we can wait before we have 
     * to send an acknowledgement of a received packet to the other side.
     */
    protected volatile long ackTimeout = 500L;
        
    /**
     * This is the maximum amount of time we will wait before sending packets that 
     * haven't yet been acknowledged by the other side.
     */
    protected volatile long retransmitTimeout = 1000L;
    
    /**
     * This is the maximum amount of time we will let the connection go quiet before 
     * we will send "keepalive" packets.
     */
    protected volatile long keepaliveTimeout = 1000L;
    
    /**
     * This is used by the code to determine when it should wake up and send some
     * sort of packet to the other side.
     */
    protected volatile long writeTimeout = keepaliveTimeout;
    
    
    /**
     * This lock is used to synchronize adding packets to the packet queue and
     * determining their sequence numbers.
     */
    private Object packetQueueLock = new Object();
    
    
    /**
     * This lock is used to synchronize the sending thread.  It is used to determine
     * when to wake up, and whether or not to actually send a packet.
     */
    private Object sendLock = new Object();
    
    /**
     * This lock guards the count of sent packets that the other side has not
     * acknowledged yet, which limits how many packets can be in flight.
     */
    private Object ackedPacketCountLock = new Object();
    

    private Object ackTimeoutLock = new Object();
    private Object connectedLock = new Object();
    
    
    // Multiplex protocol code objects--------------------------------------------
    private ConnectionManager manager;
    private SolartechCRC crcCalculator;
    protected InputStream in;
    protected OutputStream out;
    
    protected static final String CLIENT_ID_STRING = "SOLARTECH-TCPMUX-CLIENT-1\r\n"; 
    protected static final String SERVER_ID_STRING = "SOLARTECH-TCPMUX-SERVER-1\r\n";


    /**
     * This marker and the next are recognised on the wire by a run of 0xff bytes ending in 0xfe
     * (lost sync) or 0xfd (gained sync).
     */
    private static final byte [] RESYNC_PACKET = new byte [] {
        -1, -1, -1, -1, 
        -1, -1, -1, -1,
        -1, -1, -1, -1,
        -1, -1, -1, -2 };
    ;
    
    private static final byte [] SYNC_GAINED_PACKET = new byte [] {
        -1, -1, -1, -1, 
        -1, -1, -1, -3 };

    
    /**
     * This is a zero-length packet on channel 0 that is reused for acknowledgements and
     * keepalives; it is always sent with number 0.
     */
    private final ConnectionMultiplexPacket emptyPacket = new ConnectionMultiplexPacket(0,new byte[0]);

    
    /**
     * This is the constructor for a pipe to handle connecting up to the proper
     * host has determined.
     */
    public ConnectionPipe(ConnectionManager m)
    {
        this.manager = m;
        this.crcCalculator = new SolartechCRC();
    }
    
    
    /**
     * Subclasses must implement this method to determine how long to wait 
     * before trying to reconnect if a connection attempt fails.
     */
    public abstract int getSecondsToWaitBetweenConnects();    
    
    
    /**
     * This is a wrapper for the connectToHost method that takes care of the 
     * sending parameters to the destination including all the configurable 
     * timeout values that we use for our connection protocol.
     */
    public boolean connect(NetworkConnectClient client) 
    throws IOException
    {
        boolean result = connectToHost(client);    
        if ( result )
        {
            // The flag is set before the notify so that threads woken in run() and read() see
            // connected as true and leave their wait loops.
            connected = true;
            synchronized(connectedLock)
            {
                connectedLock.notifyAll();
            }
            if ( client != null )
                client.showConnectingStatus(TR.get("Setting connection parameters..."));

            // The first queued packet is a control packet on channel 0 that carries ackTimeout and
            // retransmitTimeout as little-endian 32-bit values, for example 500 gives the bytes f4
            // 01 00 00.
            byte [] p = new byte [10];
            p[0] = 3;
            p[1] = -1;
            p[2] = (byte)(ackTimeout&0xFF);
            p[3] = (byte)((ackTimeout>>8)&0xFF);
            p[4] = (byte)((ackTimeout>>16)&0xFF);
            p[5] = (byte)((ackTimeout>>24)&0xFF);
            p[6] = (byte)(retransmitTimeout&0xFF);
            p[7] = (byte)((retransmitTimeout>>8)&0xFF);
            p[8] = (byte)((retransmitTimeout>>16)&0xFF);
            p[9] = (byte)((retransmitTimeout>>24)&0xFF);
            this.queuePacket(0, p);
            
            return true;
        }
        else
        {
            return false;
        }
    }
    
    
    
    /**
     * This methd disconnects from the host and sets up any states that 
     * the pipe may want to clear before the next connection.
     */
    public void disconnect()
    {
        synchronized(packetQueueLock)
        {
        // Zero out all the packets.
        for ( int i = 0; i < 256; i++ )
        {
            packets[i] = null;
        }
        
        /**
         * The packet number for the current packet to send next.
         */
        currentPacketIndex = 0;
        
        /**
         * The last packet number we sent to the other side.
         */
        lastSentIndex = 0;
        
        /**
         * The most recent packet number that the other side has acknowledged receiving.
         */
        lastConfirmedIndex = 0;
        }
        
        /**
         * The most recent packet that we have received from the other side.
         */
        lastReceivedIndex = 0;
        
        /**
         * The number of packets that we have sent that the other side has not yet
         * acknowledged that it has received.  (ie. unacknowledged packets).
         */
        unackedPacketCount = 0;
        
        /**
         * The last time we wrote to the socket.
         */
        lastWriteTime = 0L;
        
        /**
         * A time stamp for what time we need to send an acknowledgement to the server.
         */
        ackTimeoutTime = 0L;
        
        /**
         * A timeout for which we will ignore incoming resyncs from the other side.
         */
        foreignResyncTimeout = 0L;
        
        /**
         * A counter that decrements everytime we send a resync response to the other end.
         */
        foreignResyncCount = 0;
        
        /**
         * A flag that is set to indicate that we need to send a resync confirmation packet
         * to the other side.
         */
        ackResync = false;
        
        /**
         * A flag that is set to indicate we have come out of sync with the incoming stream of 
         * packets and should be sending out resync packets to try to fix things.
         */
        resyncNeeded = false;
        
        /**
         * Flag to determine if we are connected to the host
         */
        connected = false;
        
        System.out.println("ConnectionPipe.disconnect: disconnecting from the host");
        // disconnect from the host
        disconnectFromHost();
        System.out.println("ConnectionPipe.disconnect: finished disconnecting from the host");
    }
    
    
    /**
     * This method attempts to connect to the specific host implementation.
     * NOTE: this method is not expected to send initial parameters - that is done 
     * by this super class's "connect" method.
     */
    public abstract boolean connectToHost(NetworkConnectClient client) 
        throws IOException;
    
    /**
     * This method disconnects from the host as implemented by the implementing
     * subclass.
     */
    public abstract void disconnectFromHost();
    
    /**
     * This method will queue a packet on this pipe so that when the sending thread
     * wakes up again it will send that data to the other side.
     */
    public void queuePacket(int channel, byte [] data)
    {
    	queuePacket(new ConnectionMultiplexPacket(channel, data));
    }

    public void queuePacket(ConnectionMultiplexPacket packet)
    {
    	// figure out the next packet index, looking out for boundary conditions
    	synchronized(packetQueueLock)
    	{
    		// Slot numbers wrap after 255, so after 255 comes 0.
    		int newIndex = (currentPacketIndex+1) & 0xFF;
    		// The queue is full when the next slot would reach the last confirmed slot. At most
    		// 255 packets wait unconfirmed, and the caller blocks until read() moves
    		// lastConfirmedIndex and calls notifyAll.
    		while ( newIndex == lastConfirmedIndex )
    		{ // main queue is full!
    			try
    			{
    				packetQueueLock.wait();
    			}
    			catch (InterruptedException e)
    			{
    			}
    			newIndex = (currentPacketIndex+1) & 0xFF; // catch-up with the queue values
    		}
    		
    		packets[newIndex] = packet;
    		// Zero means never sent; both the sending loop and the merge step depend on this
    		// value.
    		packet.lastTransmitTime = 0L; // never sent
    		currentPacketIndex = newIndex;
    	}
    	
    	synchronized(sendLock)
    	{
    		sendLock.notify(); // wake up sending thread
    	}
    }
    
    
    /**
     * This returns true only when the sender may keep sleeping. Any pending resync work, an ack or
     * keepalive that is due, a stale unconfirmed packet, or an unsent packet within the in-flight
     * limit makes it return false.
     */
    private boolean noWriteActionToPerform()
    {
        long now = System.currentTimeMillis();
        if ( !resyncNeeded && !ackResync && foreignResyncCount <= 0 )
        {
            if ( ackTimeoutTime > 0L && ackTimeoutTime < now )
                return false;
            if ( now - lastWriteTime > keepaliveTimeout )
                return false;
            
            if ( lastConfirmedIndex == currentPacketIndex )
            {
                return true;
            }
            
            synchronized(packetQueueLock)
            {
            	long when = now - retransmitTimeout;
            	for ( int i = (lastConfirmedIndex+1) & 0xff; 
            		  i != ((currentPacketIndex+1) & 0xff); 
            		  i = (i+1)&0xff )
            	{
            		// A packet is stale when it was last sent more than retransmitTimeout ago;
            		// unsent packets have time 0 and always count as stale.
            		if ( packets[i] != null && packets[i].lastTransmitTime < when )
            		{
            			return false; 
            		}
            	}
            }
            
            // Once 127 packets are in flight, new packets wait for acknowledgements, but
            // retransmissions have already been checked above.
            if ( unackedPacketCount >= MAX_PACKETS_IN_FLIGHT )
            {
                return true;
            }
            
            if ( lastSentIndex != currentPacketIndex )
            {
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }
    
    
    
    /**
     * This loop will wait until there is data to send over the connection, 
     * then it will send it.
     */
    public void run()
    {
        while ( running  )
        {
            // check if we are connected first
            synchronized(connectedLock)
            {
                while ( !connected )
                {
                    try
                    {
                        connectedLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            

            synchronized(sendLock)
            {
                // The wait has a timeout of writeTimeout, so timers are checked again even without
                // a notify.
                while ( noWriteActionToPerform() )
                {
                    try { sendLock.wait(writeTimeout); } catch ( InterruptedException e ) {}
                }
            }

            // Try to take a break to let the OS get some other stuff done
            // before we hammer it again with a bunch of packets
            try {
				Thread.sleep(20);
			} catch (InterruptedException e2) {
			}
            
            synchronized(sendLock)
            {
	            try
	            {
	                long now = System.currentTimeMillis();
	                
	                // Resync states take priority in this order: our lost sync, answering the
	                // other side's lost sync, then confirming a regained sync. Normal data goes
	                // out only when none of them applies.
	                if ( resyncNeeded )
	                {
	                    out.write(RESYNC_PACKET);
	                    // This pause keeps the sender from flooding the link with resync markers
	                    // while read() searches for a marker.
	                    try { sleep(200L); } catch ( InterruptedException e ) {}
	                }
	                else if ( foreignResyncTimeout > now )
	                {
	                    if ( foreignResyncCount > 0 )
	                    {
	                        out.write(SYNC_GAINED_PACKET);
	                        foreignResyncCount--;
	                    }
	                }
	                else if ( ackResync )
	                {
	                    out.write(SYNC_GAINED_PACKET);
	                    ackResync = false;
	                    synchronized(packetQueueLock)
	                    {
		                    for ( int i = (lastConfirmedIndex+1)&0xFF; i != ((currentPacketIndex+1)&0xFF); i = (i+1)&0xFF )
		                    {
		                        // Packets already sent get time 1 so that they are treated as
		                        // expired and resent right away. Unsent packets keep 0 so they
		                        // still count toward the in-flight limit when first sent.
		                        if ( packets[i].lastTransmitTime != 0L )
		                            packets[i].lastTransmitTime = 1L; // ancient by all measures
		                    }
	                    }
	                    writeTimeout = retransmitTimeout;
	                }
	                else
	                {
	                    synchronized(packetQueueLock)
	                    {
		                    // Merging happens before any packet is framed, while the queue lock is
		                    // held, so slot indices stay stable during the send loop.
		                    combineUnsentPackets();
		                    long timeoutTime = now - retransmitTimeout;
		                    for ( int i = (lastConfirmedIndex+1)&0xFF; 
		                    	  i != ((currentPacketIndex+1)&0xFF); 
		                   	      i = (i+1)&0xFF )
		                    {
		                        ConnectionMultiplexPacket packet = packets[i];
		                        if ( packet.lastTransmitTime < timeoutTime )
		                        {
	    	                        boolean sendIt = true;
	    	                        // Only a first transmission adds to the unacked count; a
	    	                        // retransmission was already counted.
	    	                        if ( packet.lastTransmitTime == 0L )
	    	                        {
	    	                            synchronized(ackedPacketCountLock)
	                                {
	    	                                if ( unackedPacketCount < MAX_PACKETS_IN_FLIGHT )
	    	                                {
	    	                                    unackedPacketCount++;
	    	                                }
	    	                                else
	    	                                {
	    	                                    sendIt = false;
	    	                                }
	                                }
	    	                        }
	    	                        if ( sendIt )
	    	                        {
	        	                        // Each send restamps the current lastReceivedIndex, so a
	        	                        // retransmitted packet also carries the latest ack.
	        	                        packet.setupPacket(i, lastReceivedIndex, crcCalculator);
	        	                        out.write(packet.data);
	        	                        writeTimeout = retransmitTimeout;
	        	                        lastWriteTime = now;
	        	                        lastSentIndex = i;
	    	                        }
		                        }
		                    }
		                    synchronized ( ackTimeoutLock )
		                    {
	    	                    // A standalone ack is sent when a received packet has gone
	    	                    // unacknowledged past its deadline, or when nothing has been
	    	                    // written for keepaliveTimeout.
	    	                    if ( ackTimeoutTime > 0L && ackTimeoutTime < now || now - lastWriteTime > keepaliveTimeout )
	    	                    {
	    	                        emptyPacket.setupPacket(0, lastReceivedIndex, crcCalculator);
	    	                        out.write(emptyPacket.data);
	    	                        lastWriteTime = now;
	    	                        ackTimeoutTime = 0L;
	    	                        if ( unackedPacketCount > 0 ) // have unacked outgoing packets?
	    	                        {
	    	                            writeTimeout = retransmitTimeout;
	    	                        }
	    	                        else
	    	                        {
	    	                            writeTimeout = keepaliveTimeout;
	    	                        }
	    	                    }
		                    }
	                    }
	                }
	            }
				catch (IOException ex)
				{
					handleCommError(ex, false);
				}
            }
        }
    }


    
    /**
     * This method merges unsent packets on the same channel into the earliest
     * unsent packet for that channel, up to 255 bytes per packet, to minimize
     * the amount of packets we have to send over the wire.  Packets that are
     * fully consumed are removed from the queue.
     */
    private void combineUnsentPackets()
    {
    	// stopIndex is one past the newest slot; it moves back whenever a packet is absorbed and
    	// removed.
    	int stopIndex = (currentPacketIndex + 1) & 0xff;
    	synchronized(packetQueueLock)
    	{
	    	for ( int i = (lastConfirmedIndex+1)&0xff; i != stopIndex; i = (i+1)&0xff )
	    	{
	    		ConnectionMultiplexPacket packet = packets[i];
	    		// Control packets on channel 0 are never merged, because their payload has a fixed
	    		// layout.
	    		if ( packet != null &&
		    	   	 packet.channel != 0 && // can not resend control packets!
		    		 packet.lastTransmitTime == 0L && 
		    	     packet.length < 255 )
		    	{ // an unsent packet that still has room for more data
		    		for ( int j = (i+1)&0xff; 
		    			  packet.length < 255 && j != stopIndex; 
		    			  j = (j+1)&0xff )
		    		{
		    			ConnectionMultiplexPacket p2 = packets[j];
		    			if ( p2.lastTransmitTime != 0L )
		    			{
		    				System.out.println("Weird, there's a sent packet after an un-sent packet!?!? ("+j+")");
		    				// Setting j to one before stopIndex makes the loop increment end the
		    				// inner scan.
		    				j = stopIndex - 1;
		    			}
		    			else if ( packet.channel == p2.channel && p2.lastTransmitTime == 0L )
		    			{
		    				// A merged payload is capped at 255 bytes because the length is sent
		    				// in a single byte. For example, 200 + 100 keeps 255 and leaves 45
		    				// bytes in the second packet.
		    				int newLen = Math.min(packet.length+p2.length, 255);
		    				int consumed = newLen - packet.length;
		    				byte [] d = new byte[newLen];
		    				System.arraycopy(packet.data,4,d,0,packet.length);
		    				System.arraycopy(p2.data,4,d,packet.length,consumed);
		    				packet.setData(d);
		    				if ( consumed >= p2.length )
		    				{ // all of the the packed up entry has been consumed!  get rid of it!
		    					// Later slots shift down by one to fill the hole, so packet
		    					// numbers stay contiguous up to the new currentPacketIndex.
		    					for ( int k = j; k != ((stopIndex-1)&0xff); k = (k+1)&0xff )
		    					{
		    						packets[k] = packets[(k+1)&0xff];
		    					}
		    					currentPacketIndex = (currentPacketIndex-1)&0xff;
		    					stopIndex = (stopIndex-1)&0xff;
		    					// j steps back so that the entry just shifted into slot j is
		    					// checked next.
		    					j = (j-1)&0xff; 
		    				}
		    				else
		    				{ // just part of the data was consumed.  adjust the second packet down by the proper amount!
		    					d = new byte [p2.length-consumed];
		    					System.arraycopy(p2.data, 4+consumed, d, 0, p2.length-consumed);
		    					p2.setData(d);
		    				}
		    			}
		    		}
		    	}
	    	}
    	}
    }
    
    
    private volatile long readStartTime = -1L;
    private byte [] incoming = new byte[1];
    private byte [] header = new byte[4];
    private byte [] crcData = new byte[2];
    /**
     * This buffer holds the 4-byte header plus a payload of up to 255 bytes for the CRC check.
     */
    private byte [] crcCheckBuffer = new byte[258+4];

    /**
     * This method reads one packet from the incoming connection.  It returns
     * the packet if it is the next expected data packet, and null for
     * acknowledgements, out of order packets, sync handling and errors.
     */
    public ConnectionMultiplexPacket read()
    {
        // check if we are connected first
        synchronized(connectedLock)
        {
            while ( !connected )
            {
                try
                {
                    connectedLock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        
        try
        {
            readStartTime = System.currentTimeMillis();
            int incomingValue = 0;

            if ( resyncNeeded )
            {
                System.out.println("ConnectionPipe.read: in resync mode");
                // skip bytes until a 0xff is followed by a gained (0xfd) or lost (0xfe) sync marker
                boolean lastWasGood = false;
        		while (true)
        		{
        			// This reads one byte at a time until an 0xff is directly followed by 0xfd or
        			// 0xfe.
        			readFully(in, incoming);
        			incomingValue = (incoming[0]&0xff);
        			if ( lastWasGood && (incomingValue == 0xfd || incomingValue == 0xfe) )
        			{ // we have gained or lost sync!
    		            if (incomingValue == 0xfe)
    		            {
    		                System.out.println("ConnectionPipe.read: other side lost sync!");
    		                resyncNeeded = false;
    		                // For retransmitTimeout after this, the sender answers with
    		                // sync-gained markers instead of normal traffic.
    		                foreignResyncTimeout = System.currentTimeMillis() + this.retransmitTimeout;
    		                foreignResyncCount++;
    		                synchronized(sendLock)
    		                {
    		                    sendLock.notify();
    		                }
    		            }
    		            else
    		            {
    		                System.out.println("ConnectionPipe.read: gained sync!");
    		                resyncNeeded = false;
    		                ackResync = true;
    		            }
    		            System.out.println("ConnectionPipe.read: finished with resync.");
    		            return null;
        			}
        			else
        			{
            			lastWasGood = incomingValue == 0xff;
        			}
        		}
            }
            else
            {
    			readFully(in, header);
                int channel = (header[0]&0xff);
                int number = (header[1]&0xff);
                int ack = (header[2]&0xff);
                int len = (header[3]&0xff);
                
                // A channel byte of 0xff is never a data channel; it starts a sync marker.
                if ( channel != 0xff )
                {
                    byte [] data = new byte[len];
                    if ( len > 0 ) // len can be zero if this is a keep-alive or ACK packet!
                    {
                        readFully(in, data);
                    }

                    // read the crc value
                    readFully(in, crcData);
                    
                    crcCheckBuffer[0] = header[0];
                    crcCheckBuffer[1] = header[1];
                    crcCheckBuffer[2] = header[2];
                    crcCheckBuffer[3] = header[3];
                    for ( int i = 0; i < len; i++ )
                    {
                        crcCheckBuffer[i+4] = data[i];
                    }
                    // time to check the CRC bytes
                    if ( crcCalculator.checkCRC(crcCheckBuffer, 0, 4+len, crcData[0], crcData[1]) )
                    { // good CRC!  maybe the packet number is good too, or the ACK!
                    	synchronized(ackedPacketCountLock)
                    	{ // update confirmed packet count so we can allow other threads to send packets
                    		// The difference between the two one-byte indices is taken modulo 256,
                    		// so wrap-around counts correctly. For example, with ack 2 and
                    		// lastConfirmedIndex 254, the count drops by 4.
                    		unackedPacketCount -= (256 + ack - lastConfirmedIndex) & 0xff;
                    	}
                    	synchronized(packetQueueLock)
                    	{ // update confirmed packet count so we can allow other threads to send packets
                            lastConfirmedIndex = ack;
                            // This wakes queuePacket callers that are blocked on a full ring.
                            packetQueueLock.notifyAll();
                    	}
                    	
                        if ( len == 0 ) // ACK or keep-alive packet
                        {
                        	synchronized(sendLock)
                        	{
		                        // The keepalive interval is restored only when nothing is awaiting
		                        // acknowledgement and no ack is pending.
		                        if ( unackedPacketCount == 0 && writeTimeout != this.ackTimeout )
		                        {
		                            writeTimeout = keepaliveTimeout;
		                        }
	                            return null;
                        	}
                        }
                        else
                        {
                        	// how was the packet number?
	                        if ( number == ((lastReceivedIndex+1)&0xFF) )
	                        {
	                            lastReceivedIndex++;
	                            synchronized(ackTimeoutLock)
                            	{
	                            	if ( ackTimeoutTime == 0L )
	                            	{
	                            		ackTimeoutTime = System.currentTimeMillis() + ackTimeout;
	                            	}
                            	}
	                            synchronized(sendLock)
	                            {
		                            if ( writeTimeout != this.ackTimeout )
		                            {
		                                writeTimeout = this.ackTimeout;
		                                sendLock.notify(); // expedite ack sending!
		                            }
	                            }
                            	return new ConnectionMultiplexPacket(channel, number, ack, data);
                            }
                            else
                            {
	                            synchronized(ackTimeoutLock)
                            	{
	                            	if ( ackTimeoutTime == 0L )
	                            	{
	                            		ackTimeoutTime = System.currentTimeMillis() + ackTimeout;
	                            	}
                            	}
                            	synchronized(sendLock)
	                            {
                                    writeTimeout = this.ackTimeout;
	                                sendLock.notify(); // expedite ack sending!
	                                return null;
	                            }
                            }
                        }
                    }
                    else
                    {
                        // CRC was bad! -- time to get seriously crazy - let's try to just forget it!
                        synchronized(sendLock)
                        {
                            // CRC error -- we're lost and confused -- try to fix it ourselves from here on out.
                            System.out.println("ConnectionPipe.read: bad CRC!");
                            // After a bad CRC the stream position can no longer be trusted, so
                            // reading switches to marker scanning and the sender starts sending
                            // resync markers.
                            resyncNeeded = true;
                            ackResync = false;
                            sendLock.notify();
                            return null;
                        }
                    }
                }
                else
                { // other side just sent us the sync packet
                    System.out.println("ConnectionPipe.read: the other side sent us some sort of sync packet.");
                    // The header has already consumed the first 0xff and the other 3 header bytes,
                    // so this loop reads the rest of the run up to the marker byte. It gives up
                    // after 290 bytes.
                    for ( int i = 0; i < 290; i++ )
                    {
                    	readFully(in, incoming);
                        incomingValue = (incoming[0]&0xff);
                        if ( incomingValue == 0xfe || incomingValue == 0xfd ) // lost or gained sync marker
                        { 
                            break;
                        }
	                    // Any byte other than 0xff means this was not a clean marker, so we fall
	                    // back to our own resync.
	                    if ( incomingValue != 0xff )
	                    { // we just found something unexpected -- that means there's more crap in the queue that will mess us up
	                        synchronized(sendLock)
	                        {
	                            // CRC error -- we're lost and confused -- try to fix it ourselves from here on out.
	                            System.out.println("ConnectionPipe.read: bad CRC!");
	                            resyncNeeded = true;
	                            sendLock.notify();
	                            return null;
	                        }
	                    }
                    }
                    if ( incomingValue == 0xfe ) // the other side has lost sync!
                    {
                        System.out.println("ConnectionPipe.read: it was a lost sync packet.");
                        resyncNeeded = false;
                        foreignResyncTimeout = System.currentTimeMillis() + retransmitTimeout;
                        foreignResyncCount++;
                        synchronized(sendLock)
                        {
                            sendLock.notify();
                            return null;
                        }
                    }
                    // other side has sync!
                    resyncNeeded = false;
                    foreignResyncTimeout = 0L;
                    foreignResyncCount = 0;
                    System.out.println("ConnectionPipe.read: the other side has sync again.");
                    synchronized(packetQueueLock)
                    {
                        for ( int j = (lastConfirmedIndex+1)&0xFF; j != ((currentPacketIndex+1)&0xFF); j = (j+1)&0xFF )
                        {
                            // When the other side regains sync, every packet already sent is
                            // marked as expired so that all unconfirmed data is resent.
                            if ( packets[j].lastTransmitTime != 0L )
                                packets[j].lastTransmitTime = 1L; // ancient by all measures
                        }
                    }
                    writeTimeout = retransmitTimeout;
                    synchronized(sendLock)
                    {
                        sendLock.notify();
                        return null;
                    }
                }
            }            
        }
        catch (IOException ex)
        { 
            // 'true' is read error, 'false' is write error
            handleCommError(ex, true); 
            return null;
        }
    }
    
    
    /**
     * This is a special version of the 'read' method that handles the problem
     * where the read could not get the entire buffer filled with data in one 
     * read call.  We need it to keep reading until it gets all the data so that
     * we don't get confused parsing the packet header.  or the data buffer.
     */
    private void readFully(InputStream in, byte [] buffer)
    	throws IOException
    {
    	int ret = 0;
    	final int len = buffer.length;
    	int count = 0;
    	while ( ret != -1 && count < len )
    	{
    		ret = in.read(buffer,count, buffer.length-count);
    		// When read returns -1, count drops by one, but the loop ends anyway and EOFException
    		// is thrown below.
    		count += ret;
    	}
    	if ( ret == -1 )
    		throw new EOFException("ConnectionPipe.readFully: End of file reached! (read returned -1)");
    }
    
    
    /**
     * This is the method where we deal with any errors that arise as we're reading 
     * or writing data across the network.
     */
    void handleCommError(IOException ex, boolean readError)
    {
        // Read and write errors are handled the same way: the whole connection is dropped through
        // the manager.
        manager.disconnect();
    }
}
