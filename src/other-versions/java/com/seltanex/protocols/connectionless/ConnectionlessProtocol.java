/*
 * Carries a reliable, ordered message stream over datagrams to one unit that is reachable at one
 * or more address/port pairs. It keeps two independent streams: high priority, whose packets can
 * be saved to disk and reloaded, and low priority, whose sequence numbers wrap at 32 bits.
 * Outgoing messages are built between startPacket and finishPacket in packetBuffer, numbered by
 * sendPacket, queued in outgoingPacketQueue and sent by transmitPacket. Incoming datagrams enter
 * at packet(), have their signature checked and are decrypted, and then processIncomingPacket
 * retires acknowledged outgoing packets and hands in-order payloads to packetWorkQueue. A shared
 * ResendThread submits every registered instance's resendPackets to a thread pool every two
 * seconds. connect() must run before the embedded protocols can read anything.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.net.DatagramSender;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.FileUtils;
import com.seltanex.util.KeyedWorkQueue;
import com.seltanex.util.LongTermStorage;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.ProxyInputStream;
import com.seltanex.util.RateLimitPool;
import com.seltanex.util.ThreadpoolThreadFactory;
import com.seltanex.util.Utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One instance is touched by the datagram receive thread, the resend pool and packetWorkQueue
 * tasks, so the queues are guarded by synchronizing on the collections themselves and the counters
 * are volatile.
 */
public class ConnectionlessProtocol extends SecureProtocol implements DatagramReceiver
{
    private static final String LOG_ID = "ConnectionlessProtocol";

    /**
     * The difference is cast to int, and the TreeSets that use this comparator treat equal
     * sequence numbers as the same element. A re-received packet with a number already buffered is
     * therefore not stored twice.
     */
    static class SequenceNumberComparator implements Comparator<ConnectionlessPacket> {
	public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
	    return (int)(a.sequenceNumber - b.sequenceNumber);
	}
    }

    /**
     * Orders the outgoing queue. Within one priority, numbered packets come in sequence-number
     * order and ahead of unnumbered ones. Packets of different priority, or two unnumbered ones,
     * fall back to first transmit time. Example: a high priority packet first sent at t=100 and a
     * low priority one sent at t=90 sort low first. Because the TreeSet uses this ordering,
     * contains() and add() treat two packets with the same priority and number as equal.
     */
    static class PacketSendOrderComparator implements Comparator<ConnectionlessPacket> {
	@Override
	public int compare(ConnectionlessPacket a, ConnectionlessPacket b)
	{
	    if(a.priority == b.priority) {
		if(a.sequenceNumberPresent && b.sequenceNumberPresent) {
		    if(a.sequenceNumber < b.sequenceNumber)
			return -1;
		    else if(a.sequenceNumber > b.sequenceNumber)
			return 1;
		    else
			return 0;
		} else if(a.sequenceNumberPresent)
		    return -1;
		else if(b.sequenceNumberPresent)
		    return 1;
	    }

	    long diff = a.firstTransmitTime - b.firstTransmitTime;
	    if(diff < 0)
		return -1;
	    else if(diff == 0)
		return 0;
	    return 1;
	}
    }

    /**
     * Orders by first transmit time alone and returns the sign of the difference, so large
     * nanoTime gaps cannot overflow an int cast.
     */
    static class FirstTimeComparator implements Comparator<ConnectionlessPacket> {
	@Override
	public int compare(ConnectionlessPacket a, ConnectionlessPacket b)
	{
	    long diff = a.firstTransmitTime - b.firstTransmitTime;
	    if(diff < 0)
		return -1;
	    else if(diff == 0)
		return 0;
	    return 1;
	}
    }

    /**
     * Only one resend thread exists for all instances, and the first constructor to run starts it.
     */
    private final static ResendThread resendThread = new ResendThread();
    /**
     * resendPackets for each registered instance runs on these 16 threads rather than on the
     * resend thread.
     */
    private final static ExecutorService resendThreadPool = Executors.newFixedThreadPool(16,new ThreadpoolThreadFactory("ConnectionlessPool"));
    /**
     * The list of live instances that the resend thread walks. It is guarded by synchronizing on
     * the list; the constructor adds to it and dispose removes from it.
     */
    private final static ArrayList<ConnectionlessProtocol> connectionlessProtocols = new ArrayList<ConnectionlessProtocol>();

    /**
     * The long-term storage keys are built in the constructor from the first address and port
     * only. Instances sharing that first endpoint therefore share persisted counters, and
     * clearData rebuilds the same strings.
     */
    final String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER;
    final String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER;
    final String LAST_SENT_HP_PACKET_NUMBER;
    final String LAST_SENT_LP_PACKET_NUMBER;
    final String LAST_LP_PACKET_NUMBER_ACKED;
    final String LAST_HP_PACKET_NUMBER_ACKED;

    /**
     * connect() hands these embedded protocols the shared input stream. The display driver and
     * scheduler arrays are filled by index in their setters, so which must be 0 to 15.
     */
    public EmbededLibrarianProtocol highPriorityLibrarianProtocol;
    public EmbededDisplayDriverProtocol highPriorityDisplayDriverProtocol[] = new EmbededDisplayDriverProtocol[16];
    public EmbededSourceProtocol highPrioritySourceProtocol;
    public EmbededInfoProtocol highPriorityInfoProtocol;
    public EmbededSchedulerProtocol highPrioritySchedulerProtocol[] = new EmbededSchedulerProtocol[16];

    /**
     * Each high priority packet is written here as "<sequence>.packet". When this is null, nothing
     * is written and resendPackets does not reload from disk.
     */
    private final String highPriorityDirectory;
    /**
     * unitAddresses and unitPorts are parallel arrays. Every new datagram, or new ad-hoc
     * connection, goes to the next entry in turn.
     */
    private final String unitAddresses[];
    private final int unitPorts[];
    /**
     * The index of the endpoint used next. It is read and advanced only under unitIndexLock.
     */
    private volatile int unitIndex = 0;
    private final Object unitIndexLock = new Object();

    /**
     * Collects one outgoing message between startPacket and finishPacket; out writes into it,
     * possibly through connectionLog.
     */
    ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream(65536);

    /**
     * Receive side: lastReceived is the highest number delivered in order, and lastAcked is the
     * highest number we have cumulatively acknowledged.
     */
    volatile long lastReceivedHighPriorityPacketNumber = 0;
    volatile long lastAckedHighPriorityPacketNumber = 0;

    volatile long lastReceivedLowPriorityPacketNumber = 0;
    volatile long lastAckedLowPriorityPacketNumber = 0;

    /**
     * Send side: lastSent is the last number assigned to an outgoing packet, and the ...Acked
     * fields further down hold the last number the other side acknowledged.
     */
    volatile long lastSentHighPriorityPacketNumber = 0;
    volatile long lastSentLowPriorityPacketNumber = 0;

    volatile long lastLowPriorityPacketNumberAcked = 0;
    volatile long lastHighPriorityPacketNumberAcked = 0;

    /**
     * The smallest low priority number still waiting for an ACK. processLowPriorityAck uses it to
     * notice the other side acknowledging far behind us.
     */
    private long lowestUnackedLowPrioritySequenceNumber = 0;
    private final LongTermStorage longTermStorage;

    Comparator<ConnectionlessPacket> sendingPacketComparator = new PacketSendOrderComparator();
    SequenceNumberComparator sequenceNumberComparator = new SequenceNumberComparator();
    /**
     * Buffers for packets that arrived out of order, sorted by number so the in-order run can be
     * taken from the head.
     */
    TreeSet<ConnectionlessPacket> receivedHighPriorityPackets = new TreeSet<ConnectionlessPacket>(sequenceNumberComparator);
    TreeSet<ConnectionlessPacket> receivedLowPriorityPackets = new TreeSet<ConnectionlessPacket>(sequenceNumberComparator);
    /**
     * Every unacknowledged numbered outgoing packet of both priorities, in
     * PacketSendOrderComparator order. Removal happens only through ACK processing or
     * resendPackets.
     */
    TreeSet<ConnectionlessPacket> outgoingPacketQueue = new TreeSet<ConnectionlessPacket>(sendingPacketComparator);

    private final SecretKey encryptionKey;
    private final byte[] signingKey;
    private final ConnectionManager connectionManager;
    /**
     * Both ciphers are null unless a key and an IV were both given. decrypt synchronizes on
     * decryptionCipher because one instance is shared across threads.
     */
    private final Cipher encryptionCipher;
    private final Cipher decryptionCipher;
    private final Md5Hmac macCalculator;
    /**
     * A TCP connection for packets too large for a datagram. It is created lazily, replaced once
     * closed, and guarded by adHocConnectionLock.
     */
    private Connection adHocConnection = null;
    private final Object adHocConnectionLock = new Object();

    /**
     * in reads from this stream. Each processPayload task points it at the payload being parsed
     * before calling readPacket.
     */
    ProxyInputStream proxyInputStream = new ProxyInputStream();

    private final boolean bindSendingToEthernetAddress;
    /**
     * The last answer from connected(). It also decides whether the grace period applies, and
     * resendPackets clears it after long silence.
     */
    private boolean lastConnectedStatusReturned = false;
    private static final Random random = new Random();

    /**
     * Caps low priority packets in an immediate resend. It is also the outgoing queue size above
     * which sendPacket defers a first transmission.
     */
    private static final int LOW_PRIORITY_MAX_INFLIGHT_PACKETS = 127;

    /**
     * Set to one day (86400000000000 ns) in the past, so checks against these times treat them as
     * long ago until real traffic arrives.
     */
    private volatile long lastReceivedValidPacketTime = System.nanoTime()-86400000000000L;
    private volatile long lastTimeOtherSideAckedAPacket = System.nanoTime()-86400000000000L;
    /**
     * Payload parsing is submitted here with this instance as the key, off the thread that
     * received the datagram.
     */
    private final KeyedWorkQueue<ConnectionlessProtocol> packetWorkQueue;

    /**
     * Each low priority resync must first obtain an attempt from this pool.
     */
    RateLimitPool resyncLimiter = new RateLimitPool(2,60*1000,2,500);

    /**
     * Throws if the AES cipher setup fails. unitAddresses must not be empty, because
     * Random.nextInt throws IllegalArgumentException on a bound of 0.
     */
    public ConnectionlessProtocol(LongTermStorage lts, String[] unitAddresses, int[] unitPorts, byte[] encryptionKey, byte[] encryptionIV, byte[] signingKey, ConnectionManager connectionManager,
	boolean bindSendingToEthernetAddress, String highPriorityDirectory, KeyedWorkQueue<ConnectionlessProtocol> packetWorkQueue)
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException
    {
        this.highPriorityDirectory = highPriorityDirectory;
        // The first endpoint used is chosen at random from the list.
        unitIndex = random.nextInt(unitAddresses.length);
	longTermStorage = lts;
	this.unitAddresses = unitAddresses;
	this.unitPorts = unitPorts;
	this.bindSendingToEthernetAddress = bindSendingToEthernetAddress;
	this.packetWorkQueue = packetWorkQueue;

        debug("ConnectionlessProtocol 1");
        // The raw key is wrapped as an AES key. Whether any ciphers exist also depends on the IV.
        if (encryptionKey != null)
	    this.encryptionKey = new SecretKeySpec(encryptionKey, "AES");
        else
            this.encryptionKey = null;

	this.signingKey = signingKey;
        debug("ConnectionlessProtocol 2");
        if (signingKey != null) {
	    macCalculator = new Md5Hmac(signingKey);
            debug("ConnectionlessProtocol 2.1");
        } else
            macCalculator = null;
        this.connectionManager = connectionManager;
        debug("ConnectionlessProtocol 3");
        if (encryptionKey != null && encryptionIV != null) {
            encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptionCipher.init(Cipher.ENCRYPT_MODE, this.encryptionKey, new IvParameterSpec(encryptionIV));
            decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptionCipher.init(Cipher.DECRYPT_MODE, this.encryptionKey, new IvParameterSpec(encryptionIV));
        } else {
            encryptionCipher = null;
            decryptionCipher = null;
        }

        debug("ConnectionlessProtocol 4");
	LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastAckedHighPriorityPacketNumber";
	LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastAckedLowPriorityPacketNumber";

	LAST_SENT_HP_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastSentHighPriorityPacketNumber";
	LAST_SENT_LP_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastSentLowPriorityPacketNumber";

	LAST_HP_PACKET_NUMBER_ACKED = unitAddresses[0]+":"+unitPorts[0]+":lastHighPriorityPacketNumberAcked";
	LAST_LP_PACKET_NUMBER_ACKED = unitAddresses[0]+":"+unitPorts[0]+":lastLowPriorityPacketNumberAcked";

	// Restored counters take the field's initial 0 as the third argument. The received counters
	// start equal to the acked ones, so the inbound streams resume just after the last cumulative
	// ACK we sent.
	lastAckedHighPriorityPacketNumber = this.longTermStorage.retrieve(getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, lastAckedHighPriorityPacketNumber);
	lastReceivedHighPriorityPacketNumber = lastAckedHighPriorityPacketNumber;

	lastAckedLowPriorityPacketNumber = this.longTermStorage.retrieve(getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, lastAckedLowPriorityPacketNumber);
	lastReceivedLowPriorityPacketNumber = lastAckedLowPriorityPacketNumber;

	lastSentHighPriorityPacketNumber = this.longTermStorage.retrieve(getClass(), LAST_SENT_HP_PACKET_NUMBER, lastSentHighPriorityPacketNumber);
	lastHighPriorityPacketNumberAcked = this.longTermStorage.retrieve(getClass(), LAST_HP_PACKET_NUMBER_ACKED, lastHighPriorityPacketNumberAcked);

	lastLowPriorityPacketNumberAcked = this.longTermStorage.retrieve(getClass(), LAST_LP_PACKET_NUMBER_ACKED, lastLowPriorityPacketNumberAcked);
	// Low priority numbering resumes from the last number the other side acknowledged, not from
	// the stored last-sent value. Example: if the other side last acked 40, the next packet gets
	// 41 and lowestUnacked starts at 40.
	lastSentLowPriorityPacketNumber = lastLowPriorityPacketNumberAcked;
	lowestUnackedLowPrioritySequenceNumber = lastSentLowPriorityPacketNumber;

	debug("Last sent low priority packet number: %s => %d", LAST_SENT_LP_PACKET_NUMBER, lastSentLowPriorityPacketNumber);
	debug("lastReceivedHighPriorityPacketNumber = %d", lastReceivedHighPriorityPacketNumber);
	debug("lastAckedHighPriorityPacketNumber = %d", lastAckedHighPriorityPacketNumber);

	debug("lastSentHighPriorityPacketNumber = %d", lastSentHighPriorityPacketNumber);
	debug("lastHighPriorityPacketNumberAcked = %d", lastHighPriorityPacketNumberAcked);

	debug("lastReceivedLowPriorityPacketNumber = %d", lastReceivedLowPriorityPacketNumber);
	debug("lastAckedLowPriorityPacketNumber = %d", lastAckedLowPriorityPacketNumber);
	debug("lastSentLowPriorityPacketNumber = %d", lastSentLowPriorityPacketNumber);
	debug("lastLowPriorityPacketNumberAcked = %d", lastLowPriorityPacketNumberAcked);

        debug("ConnectionlessProtocol 5");
        // in, out and connectionLog are inherited. The streams read from proxyInputStream and
        // write into packetBuffer, and a connection log can wrap them.
        if (connectionLog != null) {
            in = new DataInputStream(connectionLog.getInputStream(proxyInputStream));
            out = new DataOutputStream(connectionLog.getOutputStream(packetBuffer));
        } else {
            in = new DataInputStream(proxyInputStream);
            out = new DataOutputStream(packetBuffer);
        }
        debug("ConnectionlessProtocol 6");
	// Registering every endpoint routes datagrams from any of them to packet().
	for (int i = 0; i < unitAddresses.length; i++)
	    connectionManager.registerForIncomingDatagrams(this, unitAddresses[i], unitPorts[i]);
        debug("ConnectionlessProtocol 7");

	synchronized(connectionlessProtocols)
	{
	    connectionlessProtocols.add(this);
	}

	// The started flag, checked under the thread's own monitor, keeps a second constructor from
	// calling start() on an already running thread.
	synchronized(resendThread)
	{
	    if(resendThread.started==false)
	    {
	        resendThread.started = true;
	        resendThread.start();
	    }
	}
    }

    /**
     * Static, so it can run without an instance. It rebuilds the same storage keys from the first
     * endpoint, clears them, and deletes every file in the directory, not only .packet files. Any
     * error is logged and not thrown.
     */
    public static void clearData(LongTermStorage lts, String[] unitAddresses, int[] unitPorts, String highPriorityDirectory) {
	try {
	    Log.info(LOG_ID,"clearData()");
	    String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastAckedHighPriorityPacketNumber";
	    String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastAckedLowPriorityPacketNumber";

	    String LAST_SENT_HP_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastSentHighPriorityPacketNumber";
	    String LAST_SENT_LP_PACKET_NUMBER = unitAddresses[0]+":"+unitPorts[0]+":lastSentLowPriorityPacketNumber";

	    String LAST_HP_PACKET_NUMBER_ACKED = unitAddresses[0]+":"+unitPorts[0]+":lastHighPriorityPacketNumberAcked";
	    String LAST_LP_PACKET_NUMBER_ACKED = unitAddresses[0]+":"+unitPorts[0]+":lastLowPriorityPacketNumberAcked";

	    lts.clear(ConnectionlessProtocol.class, LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER);
	    lts.clear(ConnectionlessProtocol.class, LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER);

	    lts.clear(ConnectionlessProtocol.class, LAST_SENT_HP_PACKET_NUMBER);
	    lts.clear(ConnectionlessProtocol.class, LAST_SENT_LP_PACKET_NUMBER);

	    lts.clear(ConnectionlessProtocol.class, LAST_HP_PACKET_NUMBER_ACKED);
	    lts.clear(ConnectionlessProtocol.class, LAST_LP_PACKET_NUMBER_ACKED);

            if (highPriorityDirectory != null) {
                File packetFiles[] = new File(highPriorityDirectory).listFiles();
                if (packetFiles != null)
                    for(File f : packetFiles)
                        f.delete();
            }
	} catch(Exception | Error ex) {
	    Log.error(LOG_ID,ex);
	}
    }

    /**
     * Reports connected if anything was received in the last 60 s, or if the last send came less
     * than 1 s after the last receive. Example: received 90 s ago and sent 89.5 s ago gives a
     * difference of 0.5 s, so the result is true. Otherwise the grace period below applies, but
     * only if the previous answer was true.
     */
    public boolean connected() {
	long now = System.nanoTime();
	if(debug) Log.info(LOG_ID,"%s.connected: last traffic time: %s seconds ago, lastSentTraffictime - lastReceivedTrafficTime = %f seconds ago (last connected status == %b)",
	    logTag, (now-lastReceivedTrafficTime)/(1000L*1000L*1000L),(lastSentTrafficTime - lastReceivedTrafficTime)/1e9, lastConnectedStatusReturned);
	if(now - lastReceivedTrafficTime<60L*1000L*1000L*1000L || lastSentTrafficTime - lastReceivedTrafficTime<1000L*1000L*1000L) {
	    lastConnectedStatusReturned = true;
	    return true;
	} else if(lastConnectedStatusReturned) {
	    // Grace period: keep reporting connected while something was sent within the last 3 seconds,
	    // or within 40 seconds of the first data sent after a silence. Received packets don't count here,
	    // since the other side may not be getting our ACKs.

	    if(now - lastSentTrafficTime < 3L*1000*1000*1000)
		return true;
	    else if(now - firstSentDataAfterSilence < 40L*1000*1000*1000)
		return true;
	    else {
		// Only this line and resendPackets set the status to false.
		lastConnectedStatusReturned = false;
		return false;
	    }
	} else
	    return false;
    }

    @Override
    public void dispose() {
	// Removing the instance from the registry stops the resend thread from scheduling it.
	synchronized(connectionlessProtocols)
	{
	    connectionlessProtocols.remove(this);
	}
    }

    /**
     * A datagram is its body followed by an 8-byte MAC. The signature is checked over the body
     * first, then the same body is decrypted. A failed check or a failed decryption drops the
     * datagram without a reply.
     */
    @Override
    public void packet(String sourceAddress, int sourcePort, byte[] data, DatagramSender reply)
    {
	if(signingKey != null) {
	    if(verifySignature(data) == false)
		return;
	}

	if(encryptionKey != null) {
	    data = decrypt(data);
	    if(data == null)
		return;
	}
	processIncomingPacket(new ConnectionlessPacket(sourceAddress,sourcePort,data));
    }

    /**
     * Computes the MAC over everything but the last 8 bytes and compares the first 8 bytes of the
     * result with those trailing bytes. The calculator is shared, so it is locked.
     */
    private boolean verifySignature(byte[] data) {
	byte signature[];
	synchronized(macCalculator) {
	    signature = macCalculator.get(data, 0, data.length-8);
	}
	return Utilities.equals(data, data.length-8, signature, 0, 8);
    }

    /**
     * Strips the trailing 8 MAC bytes before decrypting. Any failure, such as bad padding, is
     * logged and yields null, which makes packet() discard the datagram.
     */
    private byte[] decrypt(byte[] data) {
	try {
	    synchronized(decryptionCipher) {
		return decryptionCipher.doFinal(data, 0, data.length-8);
	    }
	} catch(Exception | Error ex) {
	    Log.error(LOG_ID,ex);
	}
	return null;
    }

    /**
     * Every accepted datagram refreshes the receive timestamps used by connected() and
     * resendPackets before it is classified. ACK fields are processed before any payload of the
     * same packet.
     */
    private void processIncomingPacket(ConnectionlessPacket p) {
	debug("processIncomingPacket(%s) ++++++++++++++++",p);
	log("Processing packet %s",p);
	lastTrafficTime = lastReceivedTrafficTime = System.nanoTime();

	if(!p.sequenceNumberPresent && !p.ackPresent && !p.controlPacket) {
	    // A packet with no actual info, and which is not a control packet, is an empty ACK request,
	    // so we reply with an ACK.
	    debug("Got an empty packet ping, replying with an ACK");
	    if(p.priority)
		sendAck(true, true, lastReceivedHighPriorityPacketNumber);
	    else
		sendAck(false,true, lastReceivedLowPriorityPacketNumber);
	    return;
	} else if(p.priority) {
	    debug("Processing high priority packet %s",p);
	    debug("        lastReceivedHighPriorityPacketNumber == %d lastAckedHighPriorityPacketNumber == %d / lastSentHowPriorityPacketNumber == %d lastHighPriorityPacketNumberAcked == %d",
		lastReceivedHighPriorityPacketNumber, lastAckedHighPriorityPacketNumber, lastSentHighPriorityPacketNumber, lastHighPriorityPacketNumberAcked);
	    if(p.ackPresent)
		processHighPriorityAck(p);
	    // High priority numbers are compared plainly, without wrap. Numbers at or below the last
	    // delivered one go to the duplicate branch and only trigger a cumulative ACK.
	    if(p.sequenceNumberPresent && p.sequenceNumber>lastReceivedHighPriorityPacketNumber) {
		receivedHighPriorityPackets.add(p);

		// Collects the contiguous run after the last delivered number. Example: last is 7 and the
		// set holds 8, 9 and 11, so 8 and 9 are delivered, the highest becomes 9, and 11 waits.
		ArrayList<ConnectionlessPacket> in_order = new ArrayList<ConnectionlessPacket>();
		long highest_packet_index = lastReceivedHighPriorityPacketNumber;
		synchronized(receivedHighPriorityPackets)
		{
		    for(ConnectionlessPacket r : receivedHighPriorityPackets)
		    {
			if(r.sequenceNumber==(highest_packet_index+1))
			{
			    in_order.add(r);
			    highest_packet_index++;
			} else
			    break;
		    }
		}

		if(in_order.size()>0)
		{
		    lastReceivedValidPacketTime = System.nanoTime();

		    synchronized(receivedHighPriorityPackets)
		    {
			for(ConnectionlessPacket r : in_order)
			    receivedHighPriorityPackets.remove(r);
		    }
		    // The counter moves before the payloads are processed. processPayload only queues
		    // work, so parsing happens later on packetWorkQueue.
		    lastReceivedHighPriorityPacketNumber = highest_packet_index;

		    for(ConnectionlessPacket r : in_order)
			processPayload(r);

		    // Every high priority arrival ends in a cumulative ACK of the current last number,
		    // whether or not anything was delivered, so the sender always learns where the gap is.
		    lastAckedHighPriorityPacketNumber = highest_packet_index;
		    sendAck(true, true, lastReceivedHighPriorityPacketNumber);
		} else {
		    debug("We have a bunch of packets, but none in order. (lastReceivedHighPriorityPacketNumber ==  %d)",lastReceivedHighPriorityPacketNumber);
		    sendAck(true, true, lastReceivedHighPriorityPacketNumber);
		}
	    } else if(p.sequenceNumberPresent) {
		debug("Received duplicate high priority packet %d",p.sequenceNumber);
		sendAck(true, true, lastReceivedHighPriorityPacketNumber);
	    }
	} else {
	    debug("Processing low priority packet %s",p);

	    if(p.ackPresent)
	       processLowPriorityAck(p);
	    if(p.controlPacket) {
		try {
		    ConnectionlessControlPacket cp = ConnectionlessControlPacket.readPacket(p.payload);
		    debug("Received control packet: %s",cp);

		    // Only resync control packets are acted on. Other control types, and parse errors,
		    // leave the stream unchanged; parse errors are logged.
		    if(cp instanceof ConnectionlessControlResyncPacket)
			controlReset((ConnectionlessControlResyncPacket)cp);
		} catch (Exception | Error ex) {
		    Log.error(LOG_ID, logTag, ex);
		}
	    }
	    // Low priority numbers live in a 32-bit space.
	    long window_mask = 0xFFFFFFFFL;
	    boolean send_ack_anyway = false;

	    // Packets without the big-window flag are compared in the 128-wide small window of
	    // sequenceNumberLater.
	    if(p.sequenceNumberPresent && sequenceNumberLater(p.sequenceNumber, lastReceivedLowPriorityPacketNumber, !p.bigSequenceNumberWindow))
	    {
		debug("        lastReceivedLowPriorityPacketNumber == %d lastAckedLowPriorityPacketNumber == %d / lastSentLowPriorityPacketNumber == %d lastLowPriorityPacketNumberAcked == %d",
		    lastReceivedLowPriorityPacketNumber, lastAckedLowPriorityPacketNumber, lastSentLowPriorityPacketNumber, lastLowPriorityPacketNumberAcked);
		ArrayList<ConnectionlessPacket> in_order = new ArrayList<ConnectionlessPacket>();
		long highest_packet_index = lastReceivedLowPriorityPacketNumber;
		synchronized(receivedLowPriorityPackets)
		{
		    if(receivedLowPriorityPackets.contains(p)==false)
		        receivedLowPriorityPackets.add(p);

		    // Entries at or below the last number are stale. Those less than half the window
		    // behind count as duplicates and force an ACK. They are skipped unless last sits at
		    // the mask, where the next expected number wraps to 0. Example: last is 0xFFFFFFFF and
		    // the set holds 0 and 1, so 0 matches (last+1)&mask and is delivered, and then 1
		    // follows.
		    for(ConnectionlessPacket r : receivedLowPriorityPackets)
		    {
			if(r.sequenceNumber<=lastReceivedLowPriorityPacketNumber) {
			    if(lastReceivedLowPriorityPacketNumber-r.sequenceNumber<(window_mask>>1)) {
				debug("    duplicate of a packet we've received (window mask == %x, difference == %d)",window_mask,lastReceivedLowPriorityPacketNumber-r.sequenceNumber);
				send_ack_anyway = true;
			    }
			    if(lastReceivedLowPriorityPacketNumber<window_mask)
				continue;
			}
			if(r.sequenceNumber==((highest_packet_index+1)&window_mask)) {
			    in_order.add(r);
			    highest_packet_index = r.sequenceNumber;
			} else
			    break;
		    }

		    if(in_order.size()>0)
		    {
			lastReceivedValidPacketTime = System.nanoTime();

			debug("        We have %d in order! (highest_packet_index == %d)",in_order.size(),highest_packet_index);
			synchronized(receivedLowPriorityPackets)
			{
			    for(ConnectionlessPacket r : in_order)
				receivedLowPriorityPackets.remove(r);
			}
			lastReceivedLowPriorityPacketNumber = highest_packet_index;
		    }
		}

		// Payloads are handed off after the lock on the inbound set is released.
		for(ConnectionlessPacket r : in_order)
		    processPayload(r);

		if(in_order.isEmpty()) {
		    // If the packet received was not in order, we will send an ACK with the packet number for this
		    // single packet. This will get the packet retired without waiting for the last in-order packet to be
		    // resent. Also, we won't mark the packet as having been ACKed, so when the last in-order packet arrives
		    // we'll still send a cumulative ACK as well. That will let the other side know that even if that single-packet ACK
		    // got dropped, all the packets were received.

		    debug("Got a packet out of order, sending an individual ACK for it.");
		    sendAck(false,/*cumulative*/false,p.sequenceNumber);
		}

		// Skip the ACK if an outgoing packet already carried one no more than 128 packets ahead,
		// unless nothing arrived in order or a duplicate was seen.

		if(lastAckedLowPriorityPacketNumber>=lastReceivedLowPriorityPacketNumber &&
		   lastAckedLowPriorityPacketNumber-lastReceivedLowPriorityPacketNumber<=128 &&
		   in_order.isEmpty()==false &&
		   send_ack_anyway==false) {
		    debug("Not sending ACK because an outgoing packet took care of that. %d vs %d",
			lastAckedLowPriorityPacketNumber, lastReceivedLowPriorityPacketNumber);
		} else {
		    // Recording the ACK before sending it keeps the piggyback check in sendPacket from
		    // repeating it. Example: if lastReceived is 20 and lastAcked is 15, an ACK of 20 is
		    // sent and recorded.
		    lastAckedLowPriorityPacketNumber = lastReceivedLowPriorityPacketNumber;
		    sendAck(false,/*cumulative*/true, lastReceivedLowPriorityPacketNumber);
		}
	    } else if(p.sequenceNumberPresent) {
		if(debug) Log.info(LOG_ID,"Received duplicate low priority packet %d",p.sequenceNumber);
		sendAck(false, true, lastAckedLowPriorityPacketNumber);
	    }
	}
	debug("processIncomingPacket(%s) ----------------",p);
    }

    /**
     * Discards buffered inbound packets below the new number, or all of them, and then sets the
     * last delivered number to it. The next packet accepted in order is newPacketNumber+1. The
     * comparisons here are plain and do not wrap.
     */
    private void controlReset(ConnectionlessControlResyncPacket p) {
	if(p.highPriority) {
	    if(p.dropEarlierPackets) {
		debug("Dropping high packets before %d",p.newPacketNumber);
		synchronized(receivedHighPriorityPackets)
		{
		    Iterator<ConnectionlessPacket> itr = receivedHighPriorityPackets.iterator();
		    while(itr.hasNext()) {
			ConnectionlessPacket rp = itr.next();
			if(rp.sequenceNumber<p.newPacketNumber)
			    itr.remove();
		    }
		}
	    }
	    if(p.dropAllPackets) {
		debug("dropping all packets in the inbound high priority queue");
		synchronized(receivedHighPriorityPackets)
		{
		    receivedHighPriorityPackets.clear();
		}
	    }
	    lastReceivedHighPriorityPacketNumber = p.newPacketNumber;
	} else {
	    if(p.dropEarlierPackets) {
		debug("Dropping low priority packets before %d",p.newPacketNumber);
		synchronized(receivedLowPriorityPackets)
		{
		    Iterator<ConnectionlessPacket> itr = receivedLowPriorityPackets.iterator();
		    while(itr.hasNext()) {
			ConnectionlessPacket rp = itr.next();
			if(rp.sequenceNumber<p.newPacketNumber)
			    itr.remove();
		    }
		}
	    }
	    if(p.dropAllPackets) {
		debug("dropping all packets in the inbound low priority queue.");
		synchronized(receivedLowPriorityPackets)
		{
		    receivedLowPriorityPackets.clear();
		}
	    }
	    lastReceivedLowPriorityPacketNumber = p.newPacketNumber;
	}
    }

    /**
     * The acked number is stored and persisted even for individual ACKs. A cumulative ACK retires
     * every high priority packet at or below it, and an individual ACK retires only the exact
     * number. Files on disk are not deleted here.
     */
    private void processHighPriorityAck(ConnectionlessPacket p) {
	debug("    processHighPriorityAck(%s)",p);
	// This method is called when we get a packet with the high priority ACK flag set.

	lastHighPriorityPacketNumberAcked = p.ackedNumber;
	longTermStorage.store(getClass(), LAST_HP_PACKET_NUMBER_ACKED, lastHighPriorityPacketNumberAcked);

	long ack_number = p.ackedNumber;
	synchronized(outgoingPacketQueue)
	{
	    if(p.ackCumulative) {
		Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
		while(itr.hasNext()) {
		    ConnectionlessPacket r = itr.next();
		    if(r.priority && r.sequenceNumber<=ack_number)
			itr.remove();
		}
	    } else {
		Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
		while(itr.hasNext()) {
		    ConnectionlessPacket r = itr.next();
		    if(r.priority && r.sequenceNumber==ack_number)
			itr.remove();
		}
	    }
	}
    }

    /**
     * small_window is false here, so sequenceNumberEqualOrLater compares numbers plainly.
     */
    private void processLowPriorityAck(ConnectionlessPacket p) {
	debug("    processLowPriorityAck(%s)",p);
	boolean small_window = false;
	lastLowPriorityPacketNumberAcked = p.ackedNumber;
	longTermStorage.store(getClass(), LAST_LP_PACKET_NUMBER_ACKED, lastLowPriorityPacketNumberAcked);

        // If the other side acknowledges beyond the last number we assigned, our counter jumps
        // forward, so new packets are numbered after that ACK.
        if(lastLowPriorityPacketNumberAcked>lastSentLowPriorityPacketNumber)
	{
	    if(small_window && lastLowPriorityPacketNumberAcked-lastSentLowPriorityPacketNumber>128)
		return;

	    debug("        We've gotten out of sync with the low priority packet numbers");
	    lastSentLowPriorityPacketNumber = lastLowPriorityPacketNumberAcked;
        }

	// A resync needs all of the following: a pure cumulative ACK with no data, acknowledging below
	// lowestUnacked-1, and no packet retired for over 60 s. Example: lowestUnacked is 50, 40 is
	// acked, and the last retirement was 70 s ago, so a resync to 50 is sent.
	if(p.sequenceNumberPresent==false && p.ackCumulative==true && p.ackedNumber<lowestUnackedLowPrioritySequenceNumber-1 &&
	    System.nanoTime()-lastTimeOtherSideAckedAPacket>60L*1000L*1000L*1000L)
        {
	    // A result of -1 means no low priority packet is queued, so there is nothing to resync.
	    long earliest_packet_in_queue = getEarliestPacketNumberInQueue(false);
	    if(earliest_packet_in_queue==-1)
	        ;
	    else
	    {
	        if(debug) Log.info(LOG_ID, "%s: We seem to have dropped low priority packets on the floor. Earliest unacknowledged packet is %d but %d was just acked. Resyncing.",
		    logTag, lowestUnackedLowPrioritySequenceNumber, p.ackedNumber);
	        resyncLowPriorityStream(lowestUnackedLowPrioritySequenceNumber);
	    }
        }

	long ack_number = p.ackedNumber;
	synchronized(outgoingPacketQueue)
	{
	    debug("        ================================");
	    if(p.ackCumulative==true)
	    {
		debug("        Cumulative ACK, retiring packets <= %d.",ack_number);
		Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
		while(itr.hasNext()) {
		    ConnectionlessPacket r = itr.next();
		    if(r.priority==false && sequenceNumberEqualOrLater(ack_number, r.sequenceNumber, small_window))
		    {
			itr.remove();
			lastTimeOtherSideAckedAPacket = System.nanoTime();
		    }
		}
	    }
	    else
	    {
		debug("        Retiring packet %d",ack_number);
		Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
		while(itr.hasNext()) {
		    ConnectionlessPacket r = itr.next();
		    if(r.priority==false && r.sequenceNumber==ack_number) {
			itr.remove();
			lastTimeOtherSideAckedAPacket = System.nanoTime();
		    }
		}
	    }
	    // Recomputed as lastSent+1 and then lowered to the smallest low priority number still
	    // queued. Example: lastSent is 30 and the queue holds 27 and 29, so the result is 27.
	    lowestUnackedLowPrioritySequenceNumber = wrapLowPrioritySequenceNumber(lastSentLowPriorityPacketNumber+1);
	    if(outgoingPacketQueue.isEmpty() == false) {
		for(ConnectionlessPacket op : outgoingPacketQueue)
		    if(op.priority==false && op.sequenceNumberPresent)
			if(op.sequenceNumber < lowestUnackedLowPrioritySequenceNumber)
			    lowestUnackedLowPrioritySequenceNumber = op.sequenceNumber;
	    }
	    debug("        after: %s",outgoingPacketQueue);
	    debug("        ================================");
	}
    }

    /**
     * Rate limited by resyncLimiter. It pauses retry transmissions for 5 s and then sends the
     * control packet with incrementRetryCount false, so the pause does not block it. The packet is
     * unnumbered and never queued, so it is sent once and not retried.
     */
    private void resyncLowPriorityStream(long resetToNumber) {
	debug("resyncLowPriorityStream(%d)",resetToNumber);
	log("resyncLowPriorityStream(%d)",resetToNumber);
	if(resyncLimiter.consumeAttempt() == false) {
	    debug("    not attempting a resync because there are no tries left in the pool.");
	    return;
	}
	transmissionPauseTimer = System.nanoTime()+5L*1000*1000*1000;
	ConnectionlessControlResyncPacket resync = new ConnectionlessControlResyncPacket();
	resync.highPriority = false;
	resync.dropAllPackets = false;
	resync.dropEarlierPackets = true;
	resync.newPacketNumber = resetToNumber;

	ConnectionlessPacket p = new ConnectionlessPacket();
	p.priority = false;
	p.sequenceNumberPresent = false;
	p.ackPresent = false;
	p.payload = resync.getControlPacket();
	p.controlPacket = true;

	transmitPacket(p, false);
    }

    /**
     * In the small window, a is later if it is ahead of b by less than 128, or if b is ahead by
     * more than 128, meaning a has wrapped. Examples: a=10, b=5 is true; a=2, b=250 is true; a=5,
     * b=10 is false. A gap of exactly 128 either way is false. The big window is a plain
     * greater-than.
     */
    private final boolean sequenceNumberLater(long a, long b, boolean smallWindow) {
	if(smallWindow) {
	    if((a>b && a-b<128) || b-a>128)
		return true;
	    else
		return false;
	} else {
	    if(a>b)
		return true;
	    else
		return false;
	}
    }

    /**
     * Works like sequenceNumberLater, but equal numbers also count as later.
     */
    private final boolean sequenceNumberEqualOrLater(long a, long b, boolean smallWindow) {
	if(a==b)
	    return true;
	else if(smallWindow) {
	    if((a>b && a-b<128) || b-a>128)
		return true;
	    else
		return false;
	} else {
	    if(a>b)
		return true;
	    else
		return false;
	}
    }

    /**
     * The ACK has no sequence number and an empty payload, so sendPacket never queues it and it is
     * transmitted once. A lost ACK is only replaced by later traffic.
     */
    private void sendAck(boolean priority, boolean cumulative, long packetNumber) {
	debug("sendAck(%b, %b, %d)",priority, cumulative, packetNumber);
	ConnectionlessPacket p = new ConnectionlessPacket();
	p.ackPresent = true;
	p.ackCumulative = cumulative;
	p.ackedNumber = packetNumber;
	p.priority = priority;
	p.sequenceNumberPresent = false;
	p.timestampPresent = false;
	p.payload = new byte[0];
	p.bigSequenceNumberWindow = true;
	sendPacket(p);
    }

    /**
     * Numbers and queues a packet, persists counters, then sends it now or leaves it for
     * resendPackets. The return value is the packet's sequence number.
     */
    private long sendPacket(ConnectionlessPacket p) {
	debug("sendPacket(%s)",p);
	p.firstTransmitTime = p.lastTransmitTime = System.nanoTime();
	p.transmitCount = 0;

	// If a high priority packet is going to be sent, it means that we are going to store
	// it to disk if we have a high priority directory.
	if(p.priority) {
	    // We only add packets which contain outgoing data to the outgoingPacketQueue
	    if(p.sequenceNumberPresent || p.payload!=null && p.payload.length>0) {
		p.sequenceNumberPresent = true;
		p.bigSequenceNumberWindow = true;

		synchronized(outgoingPacketQueue)
		{
		    // High priority packet numbers wrap at 32 bits.
		    lastSentHighPriorityPacketNumber = (lastSentHighPriorityPacketNumber+1)&0xFFFFFFFFL;
		    // The counter is persisted before the file is written, so after a restart numbering
		    // continues past this packet.
		    longTermStorage.store(getClass(), LAST_SENT_HP_PACKET_NUMBER, lastSentHighPriorityPacketNumber);
		    p.sequenceNumber = lastSentHighPriorityPacketNumber;
		    outgoingPacketQueue.add(p);
		}

		// The file is flushed and fsynced, along with its directory, so resendPackets can reload
		// it by number through readPacket. A write failure is only logged, and the packet stays in
		// the in-memory queue.
		if(highPriorityDirectory!=null) {
		    File file = new File(highPriorityDirectory+"/"+p.sequenceNumber+".packet");
		    try {
			try ( // We are opening this new stream as a try-with-resources so that we make sure to close the stream also in case of exceptions.
				FileOutputStream out = new FileOutputStream(file)) {
				p.store(out);
				out.flush();
				out.getFD().sync();
				FileUtils.fsyncDirectory(file);
			    }
		    } catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		    }
		}
	    }

	    // A cumulative high priority ACK that is being sent is recorded and persisted as the last
	    // acknowledged number.
	    if(p.ackPresent && p.ackCumulative) {
		lastAckedHighPriorityPacketNumber = p.ackedNumber;
		longTermStorage.store(getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, lastAckedHighPriorityPacketNumber);
	    }
	} else {
	    //  We are adding the packet to the queue first so that packets go through the outgoing queue in
	    // sequenceNumberPresent order.
	    if(p.sequenceNumberPresent || p.payload!=null && p.payload.length>0) {
		synchronized(outgoingPacketQueue)
		{
		    p.bigSequenceNumberWindow = true;
		    // Wraps to 32 bits, so 0xFFFFFFFF+1 becomes 0.
		    lastSentLowPriorityPacketNumber = wrapLowPrioritySequenceNumber(lastSentLowPriorityPacketNumber+1);
		    longTermStorage.store(getClass(), LAST_SENT_LP_PACKET_NUMBER, lastSentLowPriorityPacketNumber);
		    p.sequenceNumber = lastSentLowPriorityPacketNumber;
		    debug("Assigning low priority packet number %d", p.sequenceNumber);

		    outgoingPacketQueue.add(p);
		}
	    }

	    if(p.sequenceNumberPresent)
	    {
		// Piggyback a pending ACK on outgoing packets that have a sequence number of their own.
		synchronized(outgoingPacketQueue)
		{
		    // The pending number is added only when we are behind. ackCumulative is left as it
		    // was, so the next block records it only if the packet was already cumulative.
		    if(lastAckedLowPriorityPacketNumber<lastReceivedLowPriorityPacketNumber) {
			p.ackPresent = true;
			p.ackedNumber = lastReceivedLowPriorityPacketNumber;
		    }
		}
	    }

	    if(p.ackPresent && p.ackCumulative) {
		debug("Recording the last acked low priority packet number");
		lastAckedLowPriorityPacketNumber = p.ackedNumber;
		longTermStorage.store(getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, lastAckedLowPriorityPacketNumber);
		debug("Recording finished.");
	    }
	}

	debug("sendPacket: sending the packet");
	// A numbered packet is held back when more than 127 packets of either priority are queued, or
	// when the head of the queue was first sent over 10 s ago. Example: 128 queued packets means
	// this one waits for resendPackets.
	boolean recent = true;
	if(p.sequenceNumberPresent) {
	    int out_count;
	    synchronized(outgoingPacketQueue)
	    {
		out_count = outgoingPacketQueue.size();
	    }

	    // If there are no outstanding packets in transit, no point in timing them out.
	    if(out_count>0) {
		if(out_count>LOW_PRIORITY_MAX_INFLIGHT_PACKETS)
		    recent = false;
		else {
		    synchronized(outgoingPacketQueue)
		    {
			if(outgoingPacketQueue.isEmpty()==false)
			    if(System.nanoTime()-outgoingPacketQueue.first().firstTransmitTime>10L*1000L*1000L*1000L)
				recent = false;
		    }
		}
	    }
	}
	debug("sendPacket(%s): recent == %b",p,recent);
	if(recent)
	    transmitPacket(p, true);
	else
	    p.firstTransmitTime = System.nanoTime();
	debug("sendPacket(%s) finished",p);
	return p.sequenceNumber;
    }

    /**
     * The big-window flag is fixed to true, so the mask is always 32 bits: 5 stays 5, and
     * 0x100000000 becomes 0.
     */
    private long wrapLowPrioritySequenceNumber(long sequenceNumber) {
	final boolean big_sequence_number_window = true;
	long window_mask = big_sequence_number_window ? 0xFFFFFFFFL : 0xFFL;
	return sequenceNumber&window_mask;
    }

    /**
     * The pause deadline is compared by subtraction, as nanoTime requires. Starting at now means
     * transmission is not paused.
     */
    private long transmissionPauseTimer = System.nanoTime();
    /**
     * Marks when numbered sending resumed after a long silence. connected() keeps reporting true
     * for 40 s from this point.
     */
    protected volatile long firstSentDataAfterSilence = System.nanoTime()-86400L*1000L*1000L*1000L;
    /**
     * Every call to transmitPacket draws from this pool first.
     */
    protected final RateLimitPool transmitLimitPool = new RateLimitPool(4096,1000,65536,0);

    /**
     * The transmit pool is drawn from even when the pause then blocks the send. The pause applies
     * only when incrementRetryCount is true, so immediate resends and resync packets pass through.
     * Errors are logged, and a queued packet stays queued for the next resend.
     */
    private void transmitPacket(ConnectionlessPacket p, boolean incrementRetryCount) {
	if(transmitLimitPool.consumeAttempt()==false) {
	    debug("Not transmitting because we have no attempts in the transmit limit pool.");
	    return;
	}
	try
	{
	    if(incrementRetryCount && transmissionPauseTimer - System.nanoTime()>0) {
		debug("Transmission is suspended (%dms left)", (transmissionPauseTimer - System.nanoTime())/1000000);
		return;
	    }

	    debug("transmitPacket(%s, %b)",p,incrementRetryCount);
	    log("Transmitting packet %s",p);
	    p.lastTransmitTime = System.nanoTime();
	    if(incrementRetryCount)
		p.transmitCount++;
	    byte data[] = p.getDatagramData(encryptionCipher, macCalculator);

	    // Packets of 1500 bytes or more would not fit in a single datagram, so they are sent over
	    // an ad-hoc TCP connection instead, prefixed with their length.

	    if(data.length<1500) {
		// Round robin: with 3 endpoints and index 2, this datagram goes to endpoint 2 and the next
		// one to endpoint 0.
		int index = 0;
		synchronized(unitIndexLock) {
		    index = unitIndex;
		    unitIndex = (unitIndex + 1) % unitAddresses.length;
		}
		connectionManager.sendDatagram(unitAddresses[index], unitPorts[index], data, bindSendingToEthernetAddress);
	    } else {
		// Large packets are sent as a 4-byte length followed by the data on one reused TCP
		// connection. An endpoint is picked only when that connection has to be created.
		synchronized(adHocConnectionLock) {
		if(adHocConnection==null || adHocConnection.isClosed()) {
		    int index = 0;
		    synchronized(unitIndexLock) {
			index = unitIndex;
			unitIndex = (unitIndex + 1) % unitAddresses.length;
		    }
		    debug("Creating the ad-hoc TCP connection to %s:%d.",unitAddresses[index],unitPorts[index]);
		    adHocConnection = connectionManager.getConnection(unitAddresses[index], unitPorts[index], bindSendingToEthernetAddress);
		}
		OutputStream out = adHocConnection.getOutputStream();
		byte size[] = new byte[4];
		Utilities.storeInt(size, 0, true, data.length);
		out.write(size);
		out.write(data);
		Log.info(LOG_ID,"    wrote %d bytes over the ad-hoc connection.",data.length);
		}
	    }

	    // We only mark the time as having sent data if the packet was sequenceNumberPresent, which means that we don't keep
	    // the link up if all we are doing is exchanging acks and such.
	    if(p.sequenceNumberPresent) {
		// The silence mark is set only while the status is connected, when something has been
		// received since the last mark, and when no numbered packet went out for 60 s.
		if(lastConnectedStatusReturned && lastReceivedTrafficTime - firstSentDataAfterSilence>0 &&
		    System.nanoTime()-lastSentTrafficTime>=60L*1000*1000*1000) {
		    // We're transmitting after a long silence, so record when this started.
		    firstSentDataAfterSilence = System.nanoTime();
		}
		lastTrafficTime = lastSentTrafficTime = System.nanoTime();
	    }
	} catch(Exception | Error ex)
	{
	    Log.error(LOG_ID, ex);
	}
    }

    /**
     * Runs forever. Every 2 s it submits each registered instance's resender to the pool while
     * holding the registry lock. Errors are logged and the loop goes on.
     */
    public static class ResendThread extends Thread {
	/**
	 * Set and checked by constructors under this thread's monitor.
	 */
	boolean started = false;

	@Override
	public void run() {
	    while(true)
	    {
		try
	        {
	            Utilities.sleep(2000);
		    try
		    {
		        synchronized(connectionlessProtocols)
		        {
		            for(ConnectionlessProtocol p : connectionlessProtocols) {
	        	        // resendPackets can be slow, so it runs on the thread pool.
	        	        resendThreadPool.submit(p.packetResender);
		            }
		        }
		    }
		    catch(Exception | Error ex)
		    {
		        Log.error(LOG_ID, ex);
		    }
		}
		catch(Exception | Error ex)
		{
		    Log.error(LOG_ID, ex);
		}
	    }
	}
    }

    /**
     * One reusable task per instance, used by the scheduled (not immediate) resend.
     */
    private final Runnable packetResender = new Runnable() {
	@Override
	public void run() {
	    resendPackets(false);
	}
    };

    /**
     * Loads "<i>.packet" from the high priority directory. Any failure is logged and yields null.
     * This is not the inherited no-argument readPacket that processPayload calls.
     */
    ConnectionlessPacket readPacket(long i) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(highPriorityDirectory+"/"+i+".packet")))) {
            return (new ConnectionlessPacket(in));
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
        return null;
    }


    // Resends unacknowledged packets. Missing high priority packets are reloaded from disk. Low priority packets
    // are dropped as undeliverable after 128 transmissions or 30 minutes, and the rest are renumbered into a
    // contiguous series.

    public void resendPackets(boolean retryImmediately)
    {
	// While a resync pause is running, nothing is resent or reloaded.
	if(transmissionPauseTimer - System.nanoTime()>0) {
	    debug("resendPacket: transmission is suspended (%dms left)", (transmissionPauseTimer - System.nanoTime())/1000000);
	    return;
	}

	if(highPriorityDirectory!=null) {
	    // Let's look for packets we don't have in the priority queue.

	    if(lastHighPriorityPacketNumberAcked<lastSentHighPriorityPacketNumber)
	    {
	        // If the packet right after the last acknowledged one is missing from the queue, every
	        // missing number from acked+1 to lastSent is reloaded from disk. An unreadable file is
	        // replaced by an empty placeholder. Example: acked is 10, sent is 14 and the queue
	        // holds 13 and 14, so 11 and 12 are loaded.
	        boolean do_not_have_them_all = true;
	        synchronized(outgoingPacketQueue)
	        {
	    	    for(ConnectionlessPacket p : outgoingPacketQueue) {
	    		debug("    considering %s",p);
			if(p.priority && p.sequenceNumberPresent && p.sequenceNumber==lastHighPriorityPacketNumberAcked+1) {
	    		    do_not_have_them_all = false;
	    		    break;
	    		}
		    }
	            if(do_not_have_them_all) {
	                debug("Do not have all the high priority packets. ");
	                HashSet<Long> packets_we_have = new HashSet<Long>();
	    	        for(ConnectionlessPacket p : outgoingPacketQueue) {
	    		    if(p.priority && p.sequenceNumberPresent)
			        packets_we_have.add(p.sequenceNumber);
	    	        }
	    	        for(long i=lastHighPriorityPacketNumberAcked+1;i<=lastSentHighPriorityPacketNumber;i++) {
	    		    if(packets_we_have.contains(i)==false) {
			        ConnectionlessPacket p = readPacket(i);
			        if(p != null) {
	    			    // contains() uses the send-order comparator, so a queued packet with the
	    			    // same priority and number counts as present.
	    			    if(outgoingPacketQueue.contains(p)==false)
	    			        outgoingPacketQueue.add(p);
			        } else {
				    Log.error(LOG_ID, "Unable to read high priority packet %d from disk! Creating empty packet to replace it.", i);
				    p = new ConnectionlessPacket(i,true);
				    if(outgoingPacketQueue.contains(p)==false)
				        outgoingPacketQueue.add(p);
			        }
			    }
		        }
		    }
	        }
	    }
	}

	ArrayList<ConnectionlessPacket> queue = null;
	synchronized(outgoingPacketQueue)
	{
	    if(outgoingPacketQueue.isEmpty())
		return;

	    // We start by getting rid of undeliverable low priority packets, either by transmit count or by age.

	    int removed = 0;
	    // sn starts at the first low priority packet's number, and each surviving low priority
	    // packet is renumbered consecutively from there. Example: with 5, 6 and 7 queued and 6
	    // expired, 7 becomes 6 and lastSent drops from 7 to 6.
	    long sn = -1;
	    Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator();
	    while(itr.hasNext())
	    {
		ConnectionlessPacket p = itr.next();
		if(p.priority==false)
		{
		    if(sn==-1)
			sn = p.sequenceNumber;
		    // A packet counts as undeliverable after more than 128 transmissions or more than 30
		    // minutes since its first transmission.
		    if(!(p.transmitCount<=128 && System.nanoTime()-p.firstTransmitTime<=30L*60*1000*1000*1000))
		    {
			debug("resendPackets: removing %s as undeliverable (%d, %d)", p, p.transmitCount,
			    (System.nanoTime()-p.firstTransmitTime) / (60L*1000*1000*1000));
			itr.remove();
			removed++;
		    }
		    else
		    {
		        // We also renumber the low priority packets into a contiguous series so that the other side
		        // can advance the stream more quickly if acks get dropped for a while.

			p.sequenceNumber = sn;
			sn = wrapLowPrioritySequenceNumber(sn+1);
		    }
		}
	    }
	    if(removed>0) lastSentLowPriorityPacketNumber = lastSentLowPriorityPacketNumber - removed;

	    if(outgoingPacketQueue.isEmpty()){
		if(System.nanoTime()-lastReceivedTrafficTime<30L*1000L*1000L*1000L)
		    debug("No packets to resend");
		return;
	    }

	    // A snapshot is taken so that transmits happen without holding the queue lock.
	    queue = new ArrayList<ConnectionlessPacket>(outgoingPacketQueue);
	}

	debug("resendPackets: after sorting, the packets are %s",queue);
	long now = System.nanoTime();

	// If nothing has been received for more than 4 minutes, we pull back and only resend the
	// first packet if it has been idle for more than 4 minutes.

	long cutoff = 4L*60*1000*1000*1000;
	// After 4 minutes with nothing received, only the head of the queue is resent, at most once
	// per 4 minutes. The status turns disconnected and listeners are notified once.
	if(now-lastReceivedTrafficTime>cutoff) { // Nothing received since a long time ago.
	    debug("resendPackets:    It's been a while since things were ACKed, so we're not doing a general resend.");
	    if(now-queue.get(0).lastTransmitTime>cutoff) {
		debug("resendPackets:    Resending the first packet (%s)",queue.get(0));
		transmitPacket(queue.get(0), true);
		if(lastConnectedStatusReturned) {
		    debug("Switching status to not connected since obviously we're not.");
		    lastConnectedStatusReturned = false;
		    notifyDisconnectionListeners();
		}
	    }
	    return;
	}

	debug("resendPackets:    resending packets. (queue.size() == %d)",queue.size());
	log("resending packets.");

	// An immediate resend sends every high priority packet idle for more than 50 ms, plus up to
	// 127 such low priority packets. Passing false leaves transmit counts unchanged and skips the
	// pause check.
	if(retryImmediately) {
	    int resent_low_priority_packets = 0;

	    for(ConnectionlessPacket p : queue)
	    {
		if(p.priority) {
		    if(p.timeSinceLastSent()>50*1000*1000) // If the packet has been waiting at least 0.05 seconds to be sent.
			transmitPacket(p, false);
		} else { // We are not going to send more than 127 low priority packet in an immediate resend.
		    if(p.timeSinceLastSent()>50*1000*1000 && resent_low_priority_packets<LOW_PRIORITY_MAX_INFLIGHT_PACKETS) {
			transmitPacket(p, false);
			resent_low_priority_packets++;
		    }
		}
	    }
	} else {
	    // The transmit count of the first packet of each priority in send order drives the timing
	    // below. A count of -1 means no packet of that priority is queued.
	    int max_inflight_low_priority_packets = 127;
	    int max_inflight_high_priority_packets = 32;
	    int high_priority_transmit_count = -1;
	    int low_priority_transmit_count = -1;

	    for(ConnectionlessPacket p : queue)
	    {
		if(p.priority) {
		    if(high_priority_transmit_count==-1)
			high_priority_transmit_count = p.transmitCount;
		} else {
		    if(low_priority_transmit_count==-1)
			low_priority_transmit_count = p.transmitCount;
		}

		if(high_priority_transmit_count!=-1 & low_priority_transmit_count!=-1)
		    break;
	    }

/* The resend interval and the number of packets resent per cycle depend on how many times the first
   packet of each priority has been sent already.

    - High priority packets: 15 seconds, growing with the transmit count up to 10 minutes.
    - Low priority packets: 1 to 15 seconds, one second per transmission.
    - If there are low priority packets that were sent at least once, the shorter of the two is used.
    - The more often the first packet has been sent, the fewer packets are resent per cycle
      (at most 32 high priority and 127 low priority packets).
*/

	    long high_priority_transmit_window = Math.min(40,Math.max(1,high_priority_transmit_count*(high_priority_transmit_count-3))) * 15L*1000*1000*1000;
	    // High priority intervals: a count of 0 gives max(1,0)×15 s = 15 s, a count of 5 gives
	    // 5×2=10, so 150 s, and a count of 8 or more reaches the cap of 40, so 600 s. Low
	    // priority: a count of 3 gives 3 s, 20 gives 15 s, and 0 or -1 gives 1 s.
	    long low_priority_transmit_window = Math.max(1,Math.min(15,low_priority_transmit_count)) * 1000L*1000*1000;

	    long transmit_window;

	    // If a low priority packet has already been sent at least once, the shorter interval wins.
	    if(low_priority_transmit_count>0)
		transmit_window = Math.min(high_priority_transmit_window, low_priority_transmit_window);
	    else
		transmit_window = high_priority_transmit_window;

	    // Low priority cap: a count of 32 or more gives 1, 16 or more gives 2, 8 or more gives 4,
	    // 4 or more gives 8, and 2 or more gives 16; otherwise the cap stays 127. Example: a count
	    // of 5 gives 8.
	    for(int i=0;i<5;i++)
		if(low_priority_transmit_count>=(1<<(5-i))) {
		    max_inflight_low_priority_packets = 1<<i;
		    break;
		}

	    // High priority cap: a count of 16 or more gives 1, 8 or more gives 2, 4 or more gives 4,
	    // and 2 or more gives 8; otherwise the cap stays 32.
	    for(int i=0;i<4;i++)
		if(high_priority_transmit_count>=(1<<(4-i))) {
		    max_inflight_high_priority_packets = 1<<i;
		    break;
		}

	    // If anything was received in the last 5 seconds, resend packets that have been idle for 0.05 seconds.

	    if(now-lastReceivedTrafficTime<5L*1000L*1000L*1000L)
		transmit_window = 50*1000*1000;

	    int resent_high_priority_packets = 0;
	    // The else binds to the inner if, so packets of the other priority are skipped. The loop
	    // stops at the first packet of this priority that was sent too recently or that would
	    // exceed the cap; the same holds in the low priority loop below.
	    for(ConnectionlessPacket p : queue)
	    {
		if(p.priority)
		    if(now - p.lastTransmitTime>transmit_window && resent_high_priority_packets < max_inflight_high_priority_packets) {
			transmitPacket(p, true);
			resent_high_priority_packets++;
		    } else
			break;
	    }

	    int resent_low_priority_packets = 0;
	    for(ConnectionlessPacket p : queue)
	    {
		if(p.priority==false)
		    if(now - p.lastTransmitTime>transmit_window && resent_low_priority_packets < max_inflight_low_priority_packets) {
			transmitPacket(p, true);
			resent_low_priority_packets++;
		    } else
			break;
	    }
	}
	debug("resendPackets: done");
    }

    /**
     * Returns the number of the first queued packet of the given priority in send order, or -1 if
     * none is queued.
     */
    private long getEarliestPacketNumberInQueue(boolean priority)
    {
	synchronized(outgoingPacketQueue)
	{
	    for(ConnectionlessPacket p : outgoingPacketQueue)
		if(p.priority==priority)
		    return p.sequenceNumber;
	    return -1;
	}

    }

    /**
     * Returns the first queued packet of the given priority in send order, or null if none is
     * queued.
     */
    private ConnectionlessPacket getFirstPacketInQueue(boolean priority)
    {
	synchronized(outgoingPacketQueue)
	{
	    for(ConnectionlessPacket p : outgoingPacketQueue)
		if(p.priority==priority)
		    return p;
	    return null;
	}

    }

    /**
     * Empty payloads, such as ACKs and pings, carry nothing to parse. Each task points the shared
     * proxyInputStream at its payload and then runs the inherited readPacket() to dispatch the
     * message.
     */
    private void processPayload(ConnectionlessPacket p) {
	if(p.payload==null || p.payload.length==0)
	    return;

	packetWorkQueue.submit(this, new Runnable() {
	    public void run() {
		debug("    processPayload(%s)",p);
		try (ByteArrayInputStream is = new ByteArrayInputStream(p.payload)) {
		    proxyInputStream.setBuffer(is);
		    readPacket();
		} catch(Exception | Error ex) {
		    Log.error(LOG_ID,ex);
		}
	    }
	});
    }

    @Override
    public void startPacket(int identifier) throws IOException
    {
	packetBuffer.reset();
	// writeByte keeps only the low 8 bits, so a high priority identifier such as 0x105 is written
	// as 0x05.
	out.writeByte(identifier);
    }

    @Override
    public void finishPacket(int identifier) throws IOException
    {
	out.flush();
	// The message is copied out of packetBuffer and the buffer is reset before sending, so the
	// next startPacket begins empty. High priority messages also carry a timestamp in seconds.
	ConnectionlessPacket packet = new ConnectionlessPacket();
	// Bit 0x100 of the identifier marks a high priority packet.
	if((identifier&0x100) == 0x100) {
	    packet.timestamp = System.currentTimeMillis()/1000;
	    packet.timestampPresent = true;
	    packet.priority = true;
	} else
	    packet.priority = false;
	packet.sequenceNumberPresent = true;
	packet.payload = packetBuffer.toByteArray();
	packetBuffer.reset();
	sendPacket(packet);
    }

    public void setHighPriorityDisplayDriverProtocol(EmbededDisplayDriverProtocol ddp, int which) {
	// The embedded protocol is stored and given this instance's connection log.
	highPriorityDisplayDriverProtocol[which] = ddp;
        ddp.setConnectionLog(connectionLog);
    }

    public void setHighPrioritySchedulerProtocol(EmbededSchedulerProtocol sp, int which) {
	highPrioritySchedulerProtocol[which] = sp;
        sp.setConnectionLog(connectionLog);
    }

    public void setHighPriorityLibrarianProtocol(EmbededLibrarianProtocol lp) {
	highPriorityLibrarianProtocol = lp;
        lp.setConnectionLog(connectionLog);
    }

    public void setHighPrioritySourceProtocol(EmbededSourceProtocol sp) {
	highPrioritySourceProtocol = sp;
        sp.setConnectionLog(connectionLog);
    }

    public void setHighPriorityInfoProtocol(EmbededInfoProtocol ip) {
	highPriorityInfoProtocol = ip;
        ip.setConnectionLog(connectionLog);
    }

    public void setDestinationPortForTesting(int port) {
        // Only the first port changes. The storage keys were already built from the original port.
        unitPorts[0] = port;
    }

    /**
     * A protocolVersion of -1 selects the highest supported version. The embedded protocols read
     * from the same in stream, and the info protocol also writes through out. Finally, a
     * cumulative low priority ACK and an empty request for an ACK are sent.
     */
    public void connect(int protocolVersion) {
	if(protocolVersion==-1)
	   protocolVersion = getMaxProtocolVersion();
	connect(new FakeConnection(), in, out, protocolVersion, false);

	if(highPriorityLibrarianProtocol != null)
	    highPriorityLibrarianProtocol.setInput(in,protocolVersion);
	for(EmbededDisplayDriverProtocol p : highPriorityDisplayDriverProtocol) {
	    if(p!=null) p.setInput(in,protocolVersion);
	}
	if(highPrioritySourceProtocol != null)
	    highPrioritySourceProtocol.setInput(in,protocolVersion);
	if(highPriorityInfoProtocol != null)
	    highPriorityInfoProtocol.setInput(in,out,protocolVersion);
	for(EmbededSchedulerProtocol p : highPrioritySchedulerProtocol) {
	    if(p!=null)
		p.setInput(in,protocolVersion);
	}

	// Start with an ACK containing the last low priority packet number we received,
	// followed by an empty ACK request.

	sendAck(false,true, lastReceivedLowPriorityPacketNumber);

        // An unnumbered packet with an empty payload is what processIncomingPacket answers with an
        // ACK.
        ConnectionlessPacket p = new ConnectionlessPacket();
        p.priority = false;
        p.sequenceNumberPresent = false;
        p.payload = new byte[0];
        sendPacket(p);
    }

    private final void debug(final String format, final Object... args)
    {
	// Logs only when debug is set, prefixing each message with logTag.
	if(debug)
	    Log.info(LOG_ID, logTag+": "+format, args);
    }

}
