/*
 * Runs a reliable, numbered, two-priority packet stream over datagrams to a set of unit addresses.
 * Incoming datagrams are checked against their trailing MAC and decrypted in packet(), then
 * reordered in processIncomingPacket, queued for parsing in processPayload and answered with ACKs.
 * Outgoing protocol packets are written to out between startPacket and finishPacket, numbered in
 * sendPacket and kept in outgoingPacketQueue until an ACK retires them. A single static
 * ResendThread submits every live instance's resender to a shared pool every two seconds. Packet
 * counters are persisted in LongTermStorage and high priority packets are stored in a directory so
 * unacknowledged ones can be reloaded after a restart.
 */
package com.seltanex.protocols.connectionless;

import com.seltanex.info.Log;
import com.seltanex.net.Connection;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DatagramReceiver;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.ThreadpoolThreadFactory;
import com.seltanex.util.FakeConnection;
import com.seltanex.util.FileUtils;
import com.seltanex.util.KeyedWorkQueue;
import com.seltanex.util.LongTermStorage;
import com.seltanex.util.Md5Hmac;
import com.seltanex.util.ProxyInputStream;
import com.seltanex.util.RateLimitPool;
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
 * Fields such as in, out, connectionLog, debug, logTag and the traffic timestamps are not declared
 * here and come from SecureProtocol. The connection manager delivers datagrams through packet().
 */
public class ConnectionlessProtocol extends SecureProtocol implements DatagramReceiver{

	private static final String LOG_ID = "ConnectionlessProtocol";

	/**
	 * The started flag is read and set only while holding this thread's monitor in the
	 * constructor, so start() runs once; a second Thread.start() would throw
	 * IllegalThreadStateException.
	 */
	public static class ResendThread extends Thread {
		boolean started = false;

		@Override
		public void run() {
			for (;;) {
				try {
					// The sleep comes first, so the first resend pass happens about two seconds
					// after the first instance is built.
					Utilities.sleep(2000);

					// The same thread pool is used by all connectionless protocol objects.
					try {
						// Submitting while holding the list's monitor keeps the constructor and
						// dispose() from changing the list during iteration, which would otherwise
						// throw ConcurrentModificationException.
						synchronized (connectionlessProtocols) {
							for (ConnectionlessProtocol p : connectionlessProtocols) {
								// The same instance's runnable is submitted every pass, with no
								// check that the previous submission has finished, so
								// resendPackets for one instance can be running on more than one
								// pool thread.
								resendThreadPool.submit(p.packetResender);
							}
						}
					} catch (Exception | Error ex) {
						// Both catch blocks log and continue, so an error in one pass never ends
						// the endless loop.
						Log.error(LOG_ID, ex);
					}
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	/**
	 * Shared by every instance and started lazily by the first constructor.
	 */
	private static final ResendThread resendThread = new ResendThread();
	
	//////////////////////////////////////////////////////////////
	//
	// Packet resending 
	
	private static final ExecutorService resendThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("ConnectionlessPool"));
	
	/**
	 * Every constructed instance that has not been disposed; the resend thread walks it. Access is
	 * synchronized on the list itself.
	 */
	private static final ArrayList<ConnectionlessProtocol> connectionlessProtocols = new ArrayList<>();
	
	// Long term storage keys, built from the first host / port pair.
	final String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER;
	/**
	 * Each key is the first address, the first port and a field name joined by colons, e.g. host h
	 * and port 5000 give "h:5000:lastAckedLowPriorityPacketNumber". clearData builds the same
	 * strings, so both places must change together.
	 */
	final String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER;
	final String LAST_SENT_HP_PACKET_NUMBER;
	final String LAST_SENT_LP_PACKET_NUMBER;
	final String LAST_LP_PACKET_NUMBER_ACKED;
	final String LAST_HP_PACKET_NUMBER_ACKED;
	

	// Embedded protocols which are fed from this connection.
	public EmbededLibrarianProtocol             highPriorityLibrarianProtocol;
	/**
	 * Slots are indexed by the which argument of the setters, so which must be 0 to 15; connect()
	 * skips null slots.
	 */
	public EmbededDisplayDriverProtocol[]       highPriorityDisplayDriverProtocol = new EmbededDisplayDriverProtocol[16];
	public EmbededSourceProtocol                highPrioritySourceProtocol;
	public EmbededInfoProtocol                  highPriorityInfoProtocol;
	public EmbededSchedulerProtocol[]           highPrioritySchedulerProtocol = new EmbededSchedulerProtocol[16];


	// Where high priority packets are stored, and the addresses of the unit that we're talking to.
	private final String highPriorityDirectory;
	/**
	 * unitAddresses and unitPorts are parallel: port i belongs to address i, so ports needs at
	 * least as many entries as addresses.
	 */
	private final String unitAddresses[];
	private final int unitPorts[];
	/**
	 * Round-robin cursor into the unit arrays, advanced on each datagram send and on each ad-hoc
	 * connection creation.
	 */
	private volatile int unitIndex = 0;

	// We have to use this to protect unitIndex as it's accessed by resend threads.
	private final Object unitIndexLock = new Object();

	// The outgoing protocol packet currently being built.
	ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream(65536);


	// Packet numbers for the incoming and outgoing streams.
	volatile long lastReceivedHighPriorityPacketNumber = 0;
	/**
	 * lastReceived is the highest incoming number handed on in order; lastAcked is the highest
	 * number we have told the other side we hold. Both start at the persisted acked value.
	 */
	volatile long lastAckedHighPriorityPacketNumber = 0;

	/**
	 * Low priority numbers wrap at 32 bits (0xffffffff is followed by 0), so comparisons on them
	 * use the window rules below.
	 */
	volatile long lastReceivedLowPriorityPacketNumber = 0;
	volatile long lastAckedLowPriorityPacketNumber = 0;
	
	/**
	 * Numbers last given to outgoing packets; each is persisted on assignment in sendPacket.
	 */
	volatile long lastSentHighPriorityPacketNumber = 0;
	volatile long lastSentLowPriorityPacketNumber = 0;

	/**
	 * The numbers the other side last acknowledged, overwritten by every incoming ACK.
	 */
	volatile long lastLowPriorityPacketNumberAcked = 0;
	volatile long lastHighPriorityPacketNumberAcked = 0;

	// The lowest low priority sequence number still waiting for an ACK.
	private long lowestUnackedLowPrioritySequenceNumber = 0;
	
	/**
	 * Holds the counters across restarts under the keys above.
	 */
	private final LongTermStorage longTermStorage;

	/**
	 * Compares two packets to establish which one should be transmitted first. Packets of the same
	 * priority are ordered by sequence number, otherwise by first transmission time.
	 * */
	Comparator<ConnectionlessPacket> sendingPacketComparator = new PacketSendOrderComparator();
	
	static class FirstTimeComparator implements Comparator<ConnectionlessPacket>
	{
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b)
		{
			long	diff = a.firstTransmitTime - b.firstTransmitTime;

			if (diff < 0l) {
				return -1;
			} else if (diff == 0l) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Defines the order of outgoingPacketQueue. Within one priority, numbered packets come before
	 * unnumbered ones and go in sequence order. Otherwise packets go by first transmission time.
	 * The TreeSet treats a result of 0 as the same element, so a second packet with the same
	 * priority and number is not added.
	 */
	static class PacketSendOrderComparator implements Comparator<ConnectionlessPacket>
	{
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
			if (a.priority == b.priority) {
				if (a.sequenceNumberPresent && b.sequenceNumberPresent) {
					if (a.sequenceNumber < b.sequenceNumber) {
						return -1;
					} else if (a.sequenceNumber > b.sequenceNumber) {
						return 1;
					} else {
						return 0;
					}
				} else if (a.sequenceNumberPresent) {
					return -1;
				} else if (b.sequenceNumberPresent) {
					return 1;
				}
			}
			
			// Packets of different priority, or two unnumbered ones, interleave by age: the one
			// first transmitted earlier goes first.
			long	diff = a.firstTransmitTime - b.firstTransmitTime;

			if (diff < 0) {
				return -1;
			} else if (diff == 0) {
				return 0;
			} else {
				return 1;
			}

		}
	}

	/**
	 * Compares two packets to establish a sequence number order, each packet in isolation. 
	 * */
	static class SequenceNumberComparator implements Comparator<ConnectionlessPacket> {
		/**
		 * Used by the receive buffers, where a result of 0 means a packet with an already buffered
		 * number is treated as present and add() leaves the set unchanged.
		 */
		@Override
		public int compare(ConnectionlessPacket a, ConnectionlessPacket b) {
			return (int)(a.sequenceNumber - b.sequenceNumber);
		}
	}

	// Early is less than, later is more than.
	SequenceNumberComparator sequenceNumberComparator = new SequenceNumberComparator();

	/**
	 * We have to know if received packets are in order or not.
	 */
	TreeSet<ConnectionlessPacket> receivedHighPriorityPackets = new TreeSet<>(sequenceNumberComparator);
	/**
	 * Both sets buffer received packets that arrived ahead of a gap, in ascending number order,
	 * until the missing numbers fill in.
	 */
	TreeSet<ConnectionlessPacket> receivedLowPriorityPackets = new TreeSet<>(sequenceNumberComparator);


	// This contains the packets which are actually on their way over the wire.
	TreeSet<ConnectionlessPacket> outgoingPacketQueue = new TreeSet<>(sendingPacketComparator);


	
	//////////////////////////////////////////////////////////////
	//
	// Security-related stuff.

	private final SecretKey encryptionKey;
	/**
	 * Null when no signing key was given, in which case packet() accepts every datagram without a
	 * MAC check.
	 */
	private final byte[] signingKey;
	/**
	 * Used to register for datagrams, send them and open the ad-hoc TCP connection.
	 */
	private final ConnectionManager connectionManager;

	// Encryption functions
	private final Cipher encryptionCipher;	
	/**
	 * Cipher objects are not thread-safe, so decrypt() locks decryptionCipher for each doFinal
	 * call.
	 */
	private final Cipher decryptionCipher;

	// MAC calculate
	private final Md5Hmac macCalculator;
	
	/**
	 * A TCP connection used only for wire packets of 1500 bytes or more; it is created on first
	 * need and recreated when found closed.
	 */
	private Connection adHocConnection = null;

	// Serializes creation of and writes to the ad-hoc connection.
	private final Object adHocConnectionLock = new Object();
	
	// A proxy input stream for the decryptor to return to.
	ProxyInputStream proxyInputStream = new ProxyInputStream();

	/**
	 * Passed to every sendDatagram and getConnection call.
	 */
	private final boolean bindSendingToEthernetAddress;
	
	// The last connected state we returned from connected().
	private boolean lastConnectedStatusReturned = false;

	/**
	 * Only used to pick the first unit address.
	 */
	private static final Random random = new Random();


	//////////////////////////////////////////////////////////////
	//
	// Congestion control

	// Upper bound on low priority packets resent in one pass.
	private static final int LOW_PRIORITY_MAX_INFLIGHT_PACKETS = 127;

	// We initialize these to a day ago.
	private volatile long lastReceivedValidPacketTime = System.nanoTime() - 86400*1000000000l;
	/**
	 * lastTimeOtherSideAckedAPacket feeds the 60-second test in processLowPriorityAck; starting a
	 * day back means that test already passes before the first packet is retired.
	 */
	private volatile long lastTimeOtherSideAckedAPacket = System.nanoTime() - 86400*1000000000l;

	///////////////////////////////////////////////////////////////
	//
	// Concurrency control. Incoming payloads are processed on this work queue.
	
	private final KeyedWorkQueue<ConnectionlessProtocol> packetWorkQueue;
	

	/**
	 * Order matters: storage keys are built, counters restored and streams wired before
	 * registering for datagrams, so the first incoming packet already sees the restored numbers.
	 * Registration in the static list and the thread start come last. The cipher setup can throw,
	 * and an empty addresses array makes random.nextInt throw IllegalArgumentException.
	 */
	public ConnectionlessProtocol(LongTermStorage lts, String[] addresses, int[] ports, byte[] ek, byte[] iv, byte[] sk, ConnectionManager cm, boolean bindToEthernetAddress, String hpPacketDir, KeyedWorkQueue<ConnectionlessProtocol> workQueue) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
		this.highPriorityDirectory = hpPacketDir;

		// Start at a random address.
		this.unitIndex = random.nextInt(addresses.length);

		this.longTermStorage = lts;
		this.unitAddresses = addresses;
		this.unitPorts = ports;
		this.bindSendingToEthernetAddress = bindToEthernetAddress;
		
		this.packetWorkQueue = workQueue;
		
		debug("ConnectionlessProtocol 1");


		// A null ek means no encryption key, and packet() then passes data on undecrypted.
		if (ek != null) {
			encryptionKey = new SecretKeySpec(ek, "AES");
		} else {
			encryptionKey = null;
		}

		signingKey = sk;
		
		debug("ConnectionlessProtocol 2");

		// The MAC calculator is built only from sk; it is locked around each use in
		// verifySignature.
		if (sk != null) {
			macCalculator = new Md5Hmac(sk);
			debug("ConnectionlessProtocol 2.1");
		} else {
			macCalculator = null;
		}

		connectionManager = cm;

		debug("ConnectionlessProtocol 3");

		// Both ciphers are built once and reused for every packet; after doFinal a Cipher is ready
		// for the next message with the same key and IV.
		if (ek != null && iv != null) {
			encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptionCipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
			decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptionCipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
		} else {
			encryptionCipher = null;
			decryptionCipher = null;
		}
		
		debug("ConnectionlessProtocol 4");
		
		// These use host and port.
		LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedHighPriorityPacketNumber";
		LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedLowPriorityPacketNumber";
		LAST_SENT_HP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentHighPriorityPacketNumber";
		LAST_SENT_LP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentLowPriorityPacketNumber";
		LAST_HP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastHighPriorityPacketNumberAcked";
		LAST_LP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastLowPriorityPacketNumberAcked";

		// Starting lastReceived at the acked value makes the next expected packet acked+1 after a
		// restart, e.g. a stored value of 41 means 42 is the first one processed.
		lastAckedHighPriorityPacketNumber = longTermStorage.retrieve(this.getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, 0l);
		lastReceivedHighPriorityPacketNumber = lastAckedHighPriorityPacketNumber;
		lastAckedLowPriorityPacketNumber = longTermStorage.retrieve(this.getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, 0l);
		lastReceivedLowPriorityPacketNumber = lastAckedLowPriorityPacketNumber;

		lastSentHighPriorityPacketNumber = longTermStorage.retrieve(this.getClass(), LAST_SENT_HP_PACKET_NUMBER, 0l);
		lastHighPriorityPacketNumberAcked = longTermStorage.retrieve(this.getClass(), LAST_HP_PACKET_NUMBER_ACKED, 0l);
		lastLowPriorityPacketNumberAcked = longTermStorage.retrieve(this.getClass(), LAST_LP_PACKET_NUMBER_ACKED, 0l);

		// The low priority send counter resumes from the last number the other side acknowledged,
		// not from the stored last-sent value, which is only logged. With 41 acked, the next low
		// priority packet gets 42, and lowestUnacked starts at 41.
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

		// Hook this up to packet input.

		debug("ConnectionlessProtocol 5");

		// in reads whatever payload processPayload last put into proxyInputStream; out writes into
		// packetBuffer. With a connection log both are wrapped so the traffic is also logged.
		if (connectionLog != null) {
			in = new DataInputStream(connectionLog.getInputStream(proxyInputStream));
			out = new DataOutputStream(connectionLog.getOutputStream(packetBuffer));
		} else {
			in = new DataInputStream(proxyInputStream);
			out = new DataOutputStream(packetBuffer);
		}

		debug("ConnectionlessProtocol 6");

		// Each address and port pair is registered, so datagrams from any listed unit reach
		// packet().
		for(int i = 0; i < addresses.length; i++) {
			connectionManager.registerForIncomingDatagrams(this, addresses[i], ports[i]);
		}
		
		debug("ConnectionlessProtocol 7");
		
		synchronized(connectionlessProtocols)
		{
			connectionlessProtocols.add(this);
		}
		// Locking the thread object makes check and start atomic across instances built on
		// different threads.
		synchronized (resendThread) {
			if (!resendThread.started) {
				resendThread.started = true;
				resendThread.start();
			}
		}
	}

	/**
	 * Clears the stored packet numbers and any saved high priority packets.
	 * */
	public static void clearData(LongTermStorage lts, String[] addresses, int[] ports, String highPriorityDirectory) {
    	// Static, so it can run without an instance; it builds the same keys as the constructor
    	// and clears them. Failures are logged and not thrown.
    	try {
    		Log.info(LOG_ID, "clearData()");

    		
    		// These use host and port.
    		String LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedHighPriorityPacketNumber";
    		String LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastAckedLowPriorityPacketNumber";	
    		String LAST_SENT_HP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentHighPriorityPacketNumber";
    		String LAST_SENT_LP_PACKET_NUMBER = addresses[0] + ":" + ports[0] + ":lastSentLowPriorityPacketNumber";
    		String LAST_HP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastHighPriorityPacketNumberAcked";
    		String LAST_LP_PACKET_NUMBER_ACKED = addresses[0] + ":" + ports[0] + ":lastLowPriorityPacketNumberAcked";
	    	
    		lts.clear(ConnectionlessProtocol.class, LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER);
    		lts.clear(ConnectionlessProtocol.class, LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER);
    		lts.clear(ConnectionlessProtocol.class, LAST_SENT_HP_PACKET_NUMBER);
    		lts.clear(ConnectionlessProtocol.class, LAST_SENT_LP_PACKET_NUMBER);
    		lts.clear(ConnectionlessProtocol.class, LAST_HP_PACKET_NUMBER_ACKED);
    		lts.clear(ConnectionlessProtocol.class, LAST_LP_PACKET_NUMBER_ACKED);
    		
    		// listFiles() returns null when the path is not a readable directory. Every file in
    		// the directory is deleted, not only .packet files.
    		if (highPriorityDirectory != null) {
        		File[] packetFiles = new File(highPriorityDirectory).listFiles();
        		
        		if (packetFiles != null) {
            		for(File f : packetFiles) {
            			f.delete();
            		}
        		}	
    		}
		} catch(Exception | Error ex1) {
			Log.error(LOG_ID, ex1);
		}
	}
	
	//////////////////////////////////////////////////////////////
	//
	// Connection management

	@Override
	public boolean connected() {
		// Returns true while something arrived in the last 60 s, or while the last send came less
		// than 1 s after the last receive. After that the status stays true only if it was true
		// before and either a numbered packet went out within 3 s or the first send after silence
		// was within 40 s. Once it returns false it keeps returning false until traffic arrives
		// again. Example: last receive 90 s ago, previously connected, last send 2 s ago gives
		// true.
		long	now = System.nanoTime();
		
		if (debug)
		{
			Log.info(LOG_ID ,"%s.connected: last traffic time: %s seconds ago, lastSentTraffictime - lastReceivedTrafficTime = %f seconds ago (last connected status == %b)", logTag, (now - lastReceivedTrafficTime)/1000000000l, (lastSentTrafficTime - lastReceivedTrafficTime)/1000000000.0, lastConnectedStatusReturned);
		}

		// If it's been more than one minute, and if we've sent more than one second's worth
		// of traffic longer than it's been since we've received traffic, we may not be connected.
		if((now - lastReceivedTrafficTime) < 60000000000l || (lastSentTrafficTime - lastReceivedTrafficTime) < 1000000000l) {  // one minute since traffic
			// Remembering the result makes the grace rules below apply only after a connected
			// answer.
			lastConnectedStatusReturned = true;
			return true;
		}
		
		if(lastConnectedStatusReturned) {
	
			if((now - lastSentTrafficTime) < 3000000000l) {
				return true;
			}

			if((now - firstSentDataAfterSilence) < 40000000000l) {
				return true;
			}
			
			lastConnectedStatusReturned = false;
			
			return false;
		} else {
			return false;
		}
	}



	@Override
	public void dispose() {
		synchronized(connectionlessProtocols) {
			connectionlessProtocols.remove(this);
		}
	}


	@Override
	public void packet(String host, int port, byte []data) {

		// The MAC check runs on the datagram as received, before decryption. Datagrams that fail
		// it are dropped with no reply.
		if ( signingKey == null || verifySignature(data)) {
			if (encryptionKey != null) {
				data = decrypt(data);
			}

			processIncomingPacket(new ConnectionlessPacket(host, port, data));

		}
	}

	/**
	 * The last 8 bytes of the datagram carry the MAC. The HMAC is computed over everything before
	 * them and its first 8 bytes are compared with them. Example: a 100-byte datagram is hashed
	 * over bytes 0 to 91 and compared with bytes 92 to 99.
	 */
	private boolean verifySignature(byte []data) {

		byte result[];

		// The calculator is also used on sending threads through getDatagramData, so each use is
		// locked.
		synchronized(macCalculator) {
			result = macCalculator.get(data, 0, data.length - 8);
		}

		return Utilities.equals(data, data.length - 8, result, 0, 8);
	}

	/**
	 * Decrypts all but the trailing 8 MAC bytes. If doFinal fails, the error is logged and the
	 * original bytes, MAC included, are returned and parsed as a packet.
	 */
	private byte[] decrypt(byte[] data) {
		byte result[];

		try {
			synchronized(decryptionCipher) {
				result = decryptionCipher.doFinal(data, 0, data.length - 8);
			}
			return result;
		} catch(Exception | Error  ex1) {
			Log.error(LOG_ID, ex1);
		}

		return data;
	}


	/**
	 * Called for every accepted datagram. Each datagram updates the receive time, including
	 * duplicates, pings and ACKs. Any ACK is handled before the packet's own number, so a packet
	 * can both retire our outgoing packets and deliver data.
	 */
	private void processIncomingPacket(ConnectionlessPacket p) {
		
		debug("processIncomingPacket(%s) ++++++++++++++++", p);
		log("Processing packet %s", p);
		
		lastTrafficTime = lastReceivedTrafficTime = System.nanoTime();

		// A packet with no number, no ACK and no control data is a ping; answering with a
		// cumulative ACK of our current position tells the other side where we stand.
		if (!p.sequenceNumberPresent  && !p.ackPresent && !p.controlPacket) {
			debug("Got an empty packet ping, replying with an ACK");
			if (p.priority) {
				sendAck(true, true, lastReceivedHighPriorityPacketNumber);
			} else {
				sendAck(false, true, lastReceivedLowPriorityPacketNumber);
			}
			return;
		}

		if (p.priority) {

			debug("Processing high priority packet %s", p);

			debug("        lastReceivedHighPriorityPacketNumber == %d lastAckedHighPriorityPacketNumber == %d / lastSentHowPriorityPacketNumber == %d lastHighPriorityPacketNumberAcked == %d", lastReceivedHighPriorityPacketNumber, lastAckedHighPriorityPacketNumber, lastSentHighPriorityPacketNumber, lastHighPriorityPacketNumberAcked);

			// Still gotta deal with an ACK if it's there.
			if (p.ackPresent) {
				processHighPriorityAck(p);
			}

			// High priority numbers are compared without wrap handling, so any number at or below
			// lastReceived counts as a duplicate.
			if (p.sequenceNumberPresent && p.sequenceNumber > lastReceivedHighPriorityPacketNumber) {

				// If we have multiple packets in a row, we send an ACK for the last one.

				// These are packets we can process.
				ArrayList<ConnectionlessPacket> in_order = new ArrayList<>();

				// We assume that we'll do one increase at a time.
				long highest_packet_index = lastReceivedHighPriorityPacketNumber;


				// Adding a number that is already buffered leaves the set unchanged, because the
				// set compares by sequence number.
				receivedHighPriorityPackets.add(p);

				// Collect all packets we will process.
				synchronized(receivedHighPriorityPackets) {
					// Walks upward from lastReceived+1 and stops at the first gap. Example:
					// lastReceived 10 with 11, 12 and 14 buffered gives in_order 11 and 12 and
					// highest 12, and 14 waits for 13.
					for(ConnectionlessPacket r : receivedHighPriorityPackets) {
						if (r.sequenceNumber == highest_packet_index + 1) {
							in_order.add(r);
							highest_packet_index++;
						} else {
							break;
						}
					}
				}

				// Even if we have just one packet, we send an ACK.
				if (!in_order.isEmpty()) {
					
					lastReceivedValidPacketTime = System.nanoTime();

					// Pull out all our processed packets. Again, synchronization needed.
					synchronized(receivedHighPriorityPackets ) {
						for(ConnectionlessPacket r : in_order)
							receivedHighPriorityPackets.remove(r);
					}

					// The counter moves before the payloads are queued, so a packet arriving
					// meanwhile is judged against the new position.
					lastReceivedHighPriorityPacketNumber = highest_packet_index;

					// Actually process them.
					for(ConnectionlessPacket r : in_order) {
						// processPayload only queues the payload on the work queue; parsing
						// happens later on a worker.
						processPayload(r);
					}

					lastAckedHighPriorityPacketNumber = highest_packet_index;

					// Send one cumulative ACK packet.
					sendAck(true, true, lastReceivedHighPriorityPacketNumber);
				} else {
					// Sending the unchanged cumulative number shows the sender where the gap
					// starts.
					debug("We have a bunch of packets, but none in order. (lastReceivedHighPriorityPacketNumber ==  %d)", lastReceivedHighPriorityPacketNumber);

					sendAck(true, true, lastReceivedHighPriorityPacketNumber);
				}

			} else if (p.sequenceNumberPresent) {
				// A duplicate packet; send another ACK immediately.
				debug("Received duplicate high priority packet %d", p.sequenceNumber);
				// The earlier ACK may have been lost, so a duplicate is acknowledged again right
				// away.
				sendAck(true, true, lastReceivedHighPriorityPacketNumber);
			}
		} else {

			debug("Processing low priority packet %s", p);
			if (p.ackPresent) {
				processLowPriorityAck(p);
			}

			if (p.controlPacket) {
				try {
					// Only resync packets are acted on; parse errors are logged and the packet's
					// number is still handled below.
					ConnectionlessControlPacket cp = ConnectionlessControlPacket.readPacket(p.payload);
					
					debug("Received control packet: %s", cp);
					
					if (cp instanceof ConnectionlessControlResyncPacket) {
						controlReset((ConnectionlessControlResyncPacket)cp);
					}					
				} catch(Exception | Error ex) {
					Log.error(LOG_ID, logTag, ex);
				}
			}

			// A 32-bit window. Half of it (2^31) separates a recent duplicate from a number that
			// has wrapped around.
			long 		window_mask = 0xffffffffl;

			boolean		send_ack_anyway = false;


			// Packets marked with the big window are compared with a plain greater-than; others
			// use the 128-wide small window rule.
			if (p.sequenceNumberPresent && sequenceNumberLater(p.sequenceNumber, lastReceivedLowPriorityPacketNumber, !p.bigSequenceNumberWindow)) {

				debug("        lastReceivedLowPriorityPacketNumber == %d lastAckedLowPriorityPacketNumber == %d / lastSentLowPriorityPacketNumber == %d lastLowPriorityPacketNumberAcked == %d", lastReceivedLowPriorityPacketNumber, lastAckedLowPriorityPacketNumber, lastSentLowPriorityPacketNumber, lastLowPriorityPacketNumberAcked);

				// These are packets we can process.
				ArrayList<ConnectionlessPacket> in_order = new ArrayList<>();

				// We assume that we'll do one increase at a time.
				long highest_packet_index = lastReceivedLowPriorityPacketNumber;

				synchronized(receivedLowPriorityPackets) {
					// contains() uses the sequence comparator, so a packet whose number is already
					// buffered is not added again.
					if(!receivedLowPriorityPackets.contains(p)) {
						receivedLowPriorityPackets.add(p);
					}

					for(ConnectionlessPacket r : receivedLowPriorityPackets ) {
						// Buffered numbers at or below lastReceived within half the window are
						// duplicates and force an ACK. They are skipped unless lastReceived equals
						// 0xffffffff. In that one case low numbers fall through and are checked as
						// wrapped successors.
						if (r.sequenceNumber <= lastReceivedLowPriorityPacketNumber) {
							if (lastReceivedLowPriorityPacketNumber - r.sequenceNumber < window_mask >> 1) {
								debug("    duplicate of a packet we've received (window mask == %x, difference == %d)", window_mask, lastReceivedLowPriorityPacketNumber - r.sequenceNumber); 
								send_ack_anyway = true;
							}
							
							if (lastReceivedLowPriorityPacketNumber < window_mask) {
								// Don't process packets here - they've been taken care of
								continue;
							}
						}
	
						// The expected number wraps, so after 0xffffffff the next in order is 0.
						if (r.sequenceNumber == ((highest_packet_index + 1) & window_mask)) {
							in_order.add(r);
							highest_packet_index = r.sequenceNumber;
						} else {
							break;
						}
					}

					// Removal and the counter update happen under the same lock as the scan, so
					// another thread sees the set and the counter change together.
					if (in_order.size() > 0) {
						
						lastReceivedValidPacketTime = System.nanoTime();

						debug("        We have %d in order! (highest_packet_index == %d)", in_order.size(), highest_packet_index);

						// Pull out all our processed packets.
						for(ConnectionlessPacket r : in_order) {
							receivedLowPriorityPackets.remove(r);
						}

						lastReceivedLowPriorityPacketNumber = highest_packet_index;
					}
				}

				// Actually process them.
				for(ConnectionlessPacket r : in_order) {
					processPayload(r);
				}

				if (in_order.isEmpty()) {
					debug("Got a packet out of order, sending an individual ACK for it.");
					// Nothing could be delivered, so only this number is acknowledged
					// (non-cumulative); the sender can then retire just this packet.
					sendAck(false, false, p.sequenceNumber);
				}

				// An outgoing packet may already have carried the ACK.
				if (lastAckedLowPriorityPacketNumber >= lastReceivedLowPriorityPacketNumber 
				&&  (lastAckedLowPriorityPacketNumber - lastReceivedLowPriorityPacketNumber) <= 128
				&&  !in_order.isEmpty() && !send_ack_anyway) {
					debug("Not sending ACK because an outgoing packet took care of that. %d vs %d", lastAckedLowPriorityPacketNumber, lastReceivedLowPriorityPacketNumber);
				} 
				else {
					lastAckedLowPriorityPacketNumber = lastReceivedLowPriorityPacketNumber;
					// Send one cumulative ACK packet.
					sendAck(false, true, lastReceivedLowPriorityPacketNumber);
				}
				
		
			} else if (p.sequenceNumberPresent) {
				// A duplicate packet; acknowledge it again.
				if (debug) Log.info(LOG_ID, "Received duplicate low priority packet %d", p.sequenceNumber);
				// Unlike the high priority path, the low priority duplicate is answered with
				// lastAcked rather than lastReceived.
				sendAck(false, true, lastAckedLowPriorityPacketNumber);
			}		
		}	
		
		debug("processIncomingPacket(%s) ----------------", p);
	}

	/**
	 * Applies a resync request from the other side. It drops buffered incoming packets numbered
	 * below newPacketNumber, or all of them, then sets lastReceived to newPacketNumber. Example:
	 * newPacketNumber 100 makes 101 the next packet delivered. Comparisons here ignore wrap.
	 */
	private void controlReset(ConnectionlessControlResyncPacket p) {
		if (p.highPriority) {
			if (p.dropEarlierPackets) {
				debug("Dropping high packets before %d", p.newPacketNumber);
				synchronized(receivedHighPriorityPackets) {
					for(Iterator<ConnectionlessPacket> itr = receivedHighPriorityPackets.iterator(); itr.hasNext();) {
						ConnectionlessPacket rp = itr.next();

						if (rp.sequenceNumber < p.newPacketNumber) {
							itr.remove();
						}
					}
				}
			}

			if (p.dropAllPackets) {
				debug("dropping all packets in the inbound high priority queue");

				synchronized(receivedHighPriorityPackets) {
					receivedHighPriorityPackets.clear();
				}
			}

			lastReceivedHighPriorityPacketNumber = p.newPacketNumber;
		} else {
			if (p.dropEarlierPackets) {
				debug("Dropping low priority packets before %d", p.newPacketNumber);

				synchronized(receivedLowPriorityPackets) {
					for(Iterator<ConnectionlessPacket> itr = receivedLowPriorityPackets.iterator(); itr.hasNext();) {
						ConnectionlessPacket rp = itr.next();

						if (rp.sequenceNumber < p.newPacketNumber) {
							itr.remove();
						}
					}
				}
			}

			if (p.dropAllPackets) {
				debug("dropping all packets in the inbound low priority queue.");
				synchronized(receivedLowPriorityPackets) {
					receivedLowPriorityPackets.clear();
				}
			}

			lastReceivedLowPriorityPacketNumber = p.newPacketNumber;
		}
	}


	/**
	 * Stores whatever number the ACK carries, selective or cumulative; resendPackets reloads
	 * unacknowledged packets from disk starting after this value. A cumulative ACK removes queued
	 * high priority packets numbered at or below it, and a selective one removes only the exact
	 * number.
	 */
	private void processHighPriorityAck(ConnectionlessPacket p) {
		debug("    processHighPriorityAck(%s)", p);

		lastHighPriorityPacketNumberAcked = p.ackedNumber;
		longTermStorage.store(this.getClass(), LAST_HP_PACKET_NUMBER_ACKED, lastHighPriorityPacketNumberAcked);
		
		long ack_number = p.ackedNumber;

		synchronized(outgoingPacketQueue) {
			// A cumulative ACK retires every high priority packet up to and including its number.
			if (p.ackCumulative) {
				for(Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator(); itr.hasNext();) {
					ConnectionlessPacket r = itr.next();
					if (r.priority && r.sequenceNumber <= ack_number) {
						itr.remove();
					}
				}
			} else {
				for(Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator(); itr.hasNext();) {
					ConnectionlessPacket r = itr.next();
					if (r.priority && r.sequenceNumber == ack_number) {
						itr.remove();
					}
				}
			}		
		}
	}

	private void processLowPriorityAck(ConnectionlessPacket p) {
		
		debug("    processLowPriorityAck(%s)", p);

		// small_window stays false, so the 128 check below never returns and the retire test is a
		// plain equal-or-greater comparison.
		boolean small_window = false;


		lastLowPriorityPacketNumberAcked = p.ackedNumber;
		longTermStorage.store(this.getClass(), LAST_LP_PACKET_NUMBER_ACKED, lastLowPriorityPacketNumberAcked);

		// The other side has acked past what we think we sent; catch up.
		if (lastLowPriorityPacketNumberAcked > lastSentLowPriorityPacketNumber) {
			if (small_window && lastLowPriorityPacketNumberAcked - lastSentLowPriorityPacketNumber > 128) {
				// false positive
				return;
			}
			debug("        We've gotten out of sync with the low priority packet numbers");
			lastSentLowPriorityPacketNumber = lastLowPriorityPacketNumberAcked;
		}

		// If the other side keeps acking below our lowest unacked packet and hasn't acked
		// anything for 60 seconds, resynchronize the low priority stream.
		if (!p.sequenceNumberPresent && p.ackCumulative && p.ackedNumber < lowestUnackedLowPrioritySequenceNumber - 1 
		&& System.nanoTime() - lastTimeOtherSideAckedAPacket > 60000000000l) {
			long	earliest_packet_in_queue = getEarliestPacketNumberInQueue(false);
			
			if (earliest_packet_in_queue != -1) {
				if (debug) Log.info(LOG_ID, "%s: We seem to have dropped low priority packets on the floor. Earliest unacknowledged packet is %d but %d was just acked. Resyncing.", logTag, lowestUnackedLowPrioritySequenceNumber, p.ackedNumber);
				resyncLowPriorityStream(lowestUnackedLowPrioritySequenceNumber);
			}
		}

		long ack_number = p.ackedNumber;


		synchronized(outgoingPacketQueue) {
			debug("        ================================");
			// A cumulative ACK retires every low priority packet up to and including its number.
			if (p.ackCumulative) {
				debug("        Cumulative ACK, retiring packets <= %d.", ack_number);
				for(Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator(); itr.hasNext();) {
					ConnectionlessPacket r = itr.next();

					if (!r.priority && sequenceNumberEqualOrLater(ack_number, r.sequenceNumber, small_window)) {
						itr.remove();
						lastTimeOtherSideAckedAPacket = System.nanoTime();
					}
				}
			} else {
				debug("        Retiring packet %d", ack_number);
				for(Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator(); itr.hasNext();) {
					ConnectionlessPacket r = itr.next();
					if (!r.priority && r.sequenceNumber == ack_number) {
						itr.remove();
						lastTimeOtherSideAckedAPacket = System.nanoTime();
					}
				}
			}

			// Recomputed after retiring: start at the next number to be sent, then lower it to the
			// smallest queued numbered low priority packet. Example: lastSent 120 with 115 and 117
			// queued gives 115; with none queued it is 121.
			lowestUnackedLowPrioritySequenceNumber = wrapLowPrioritySequenceNumber(lastSentLowPriorityPacketNumber + 1); 

			// Find the lowest low priority packet still in the queue.
			if (!outgoingPacketQueue.isEmpty()) {
				for(ConnectionlessPacket op: outgoingPacketQueue) {
					if (!op.priority && op.sequenceNumberPresent) {
						if (op.sequenceNumber < lowestUnackedLowPrioritySequenceNumber) {
							lowestUnackedLowPrioritySequenceNumber = op.sequenceNumber;
						}
					}
				}
			}

			debug("        after: %s", outgoingPacketQueue);
			debug("        ================================");

		}
	}

	/**
	 * This resets low priority stream packet delivery.
	 * */
	RateLimitPool resyncLimiter = new RateLimitPool(2, 60000, 2, 500);
	
	/**
	 * Pauses retry-counted transmissions for 5 s, which covers normal sends, ACKs and the resend
	 * thread. It then sends a resync control packet straight through transmitPacket without
	 * counting a retry, so the pause does not block it. The packet has no number, so it is never
	 * queued and not resent if lost.
	 */
	private void resyncLowPriorityStream(long resetToNumber) {
		debug("resyncLowPriorityStream(%d)", resetToNumber);
		

		if (!resyncLimiter.consumeAttempt()) {
			debug("    not attempting a resync because there are no tries left in the pool.");
			return;
		}
		
		// Pause transmission for five seconds.
		transmissionPauseTimer = System.nanoTime() + 5000000000l;
		
		ConnectionlessControlResyncPacket resync = new ConnectionlessControlResyncPacket();
		
		resync.highPriority = false;
		resync.dropAllPackets = false;
		resync.dropEarlierPackets = true;
		// The receiver drops buffered packets below this number and then expects this number plus
		// one.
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
	 * In the small window, a counts as later than b if it is ahead by less than 128, or if b is
	 * ahead by more than 128 (a has wrapped). Example: a=3, b=250 gives 247 > 128, so true. a=130,
	 * b=1 differ by 129, so false. The big window is a plain greater-than.
	 */
	private final boolean sequenceNumberLater(long a, long b, boolean small_window) {
		if (small_window) {
			return (a > b && a - b < 128) || (b - a > 128);
		} else {
			return (a > b);
		}
	}
	
	/**
	 * Same rule as sequenceNumberLater, plus equality.
	 */
	private final boolean sequenceNumberEqualOrLater(long a, long b, boolean small_window) {
		if (a == b) {
			return true;
		}
		if (small_window) {
			return (a > b && a - b < 128) || (b - a > 128);
		} else {
			return (a > b);
		}
	}
	
	//////////////////////////////////////////////////////////////
	//
	// Packet transmision stuff

	private void sendAck(boolean priority, boolean cumulative, long packetNumber) {
		debug("sendAck(%b, %b, %d)", priority, cumulative, packetNumber);

		ConnectionlessPacket p = new ConnectionlessPacket();
		p.ackPresent = true;
		p.ackCumulative = cumulative;
		p.ackedNumber = packetNumber;

		p.priority = priority;

		p.sequenceNumberPresent = false;
		p.timestampPresent = false;
		p.payload = new byte[0];

		// Marks the packet for plain number comparison, which the receiver uses when a packet
		// carries a number.
		p.bigSequenceNumberWindow = true;

		sendPacket(p);	
	}

	/**
	 * This sends an outbound packet. It returns the packet's sequence number.
	 * */
	private long sendPacket(ConnectionlessPacket p) {
		debug("sendPacket(%s)", p);
		
		p.firstTransmitTime = p.lastTransmitTime = System.nanoTime();
		p.transmitCount = 0;
		
		if (p.priority) {

			if (p.sequenceNumberPresent || (p.payload != null && p.payload.length > 0)) {
				p.sequenceNumberPresent = true;

				p.bigSequenceNumberWindow = true;

				// Add the packet to the list of outgoing packets and give it a sequence number.
				synchronized(outgoingPacketQueue) {
					// High priority numbers wrap at 32 bits.
					lastSentHighPriorityPacketNumber = (lastSentHighPriorityPacketNumber + 1) & 0xffffffffl;
					
					longTermStorage.store(this.getClass(), LAST_SENT_HP_PACKET_NUMBER, lastSentHighPriorityPacketNumber);
					p.sequenceNumber = lastSentHighPriorityPacketNumber;
					outgoingPacketQueue.add(p);
				}

				// TODO this could be saved in the background.
				if (highPriorityDirectory != null) {
					// Store the packet to long term file system.
					File f = new File(highPriorityDirectory + "/" + p.sequenceNumber + ".packet");

					try {
						FileOutputStream out = new FileOutputStream(f);

						try {
							p.store(out);
							out.flush();
							out.getFD().sync();
							FileUtils.fsyncDirectory(f);
						} finally {
							if (out != null) {
								out.close();
							}
						}
					} catch(Exception | Error ex1) {
						Log.error(LOG_ID, ex1);
					}
				}
			}

			if (p.ackPresent && p.ackCumulative) {
				this.lastAckedHighPriorityPacketNumber = p.ackedNumber;
				longTermStorage.store(this.getClass(), LAST_ACKED_HIGH_PRIORITY_PACKET_NUMBER, lastAckedHighPriorityPacketNumber);
			}

		} else {
			// Assign it a number.
			if (p.sequenceNumberPresent || (p.payload != null && p.payload.length > 0)) {
				synchronized(outgoingPacketQueue) {
					p.bigSequenceNumberWindow = true;

					lastSentLowPriorityPacketNumber = wrapLowPrioritySequenceNumber(lastSentLowPriorityPacketNumber + 1);
					longTermStorage.store(this.getClass(), LAST_SENT_LP_PACKET_NUMBER, lastSentLowPriorityPacketNumber);
					p.sequenceNumber = lastSentLowPriorityPacketNumber;

					debug("Assigning low priority packet number %d", p.sequenceNumber);

					outgoingPacketQueue.add(p);
				}
			}

			// Piggyback an ACK for received packets.
			if (p.sequenceNumberPresent) {
				synchronized (outgoingPacketQueue) {
					if (lastAckedLowPriorityPacketNumber < lastReceivedLowPriorityPacketNumber) {
						p.ackPresent = true;
						p.ackedNumber = lastReceivedLowPriorityPacketNumber;
					}
				}
			}

			// This runs for sendAck's packets and for piggybacked ones marked cumulative, so
			// lastAcked reflects what actually left.
			if (p.ackPresent && p.ackCumulative) {
				debug("Recording the last acked low priority packet number");
				this.lastAckedLowPriorityPacketNumber = p.ackedNumber;
				longTermStorage.store(this.getClass(), LAST_ACKED_LOW_PRIORITY_PACKET_NUMBER, lastAckedLowPriorityPacketNumber);
				debug("Recording finished.");
			}

		}
		
		debug("sendPacket: sending the packet");
		
		// A numbered packet is only queued, not sent, when more than 127 packets are queued or the
		// first one in send order was first sent over 10 s ago; the resend pass sends it later.
		// Example: 130 queued packets means the new one just waits.
		boolean		recent = true;
		
		if (p.sequenceNumberPresent) {
			int		out_count;
			
			synchronized(outgoingPacketQueue) {
				out_count = outgoingPacketQueue.size();
			}
			
			if (out_count > 0) {
				
				if (out_count > 127) {
					recent = false;
				} else {
					synchronized(outgoingPacketQueue) {
						if (!outgoingPacketQueue.isEmpty()) {
							if (System.nanoTime() - outgoingPacketQueue.first().firstTransmitTime > 10000000000l) {
								recent = false;
							}
						}
					}
				}
			}
		}
		
		debug("sendPacket(%s): recent == %b", p, recent);
		
		// As things stand today, the queue can grow without bound as part of this.
		if (recent) {
			transmitPacket(p, true);
		} else {		
			// A deferred packet's age counts from now, so the 30-minute expiry in resendPackets
			// starts from the deferral.
			p.firstTransmitTime = System.nanoTime();
		}

		debug("sendPacket(%s) finished", p);
		
		return p.sequenceNumber;
	}

	/**
	 * The flag is fixed at true, so this always masks to 32 bits: 0xffffffff + 1 becomes 0.
	 */
	private long wrapLowPrioritySequenceNumber(long sequenceNumber) {
		boolean		big_sequence_number_window = true;
		
		long		window_mask = big_sequence_number_window ? 0xffffffffl : 255; 
		return sequenceNumber & window_mask;
	}

	private void transmitPacket(ConnectionlessPacket p, boolean incrementRetryCount) {

		try {
			// The pause applies only to retry-counted sends. Subtracting before comparing keeps
			// the test correct if nanoTime values wrap.
			if (incrementRetryCount && transmissionPauseTimer - System.nanoTime() > 0) {
				debug("Transmission is suspended (%dms left)", (transmissionPauseTimer-System.nanoTime())/1000000l);
				return;
			}
			
			debug("transmitPacket(%s, %b)", p, incrementRetryCount);
			
			log("Transmitting packet %s", p);

			p.lastTransmitTime = System.nanoTime();

			if (incrementRetryCount) {
				p.transmitCount++;
			}

			
			// Produces the wire bytes using the encryption cipher and the MAC calculator.
			byte[] data = p.getDatagramData(encryptionCipher, macCalculator);
			
			// Small packets go out as datagrams, rotating through the unit addresses.
			if (data.length < 1500) {
				int	index = 0;
				
				synchronized(unitIndexLock) {
					index = unitIndex;
					unitIndex = (unitIndex + 1) % unitAddresses.length;
				}

				connectionManager.sendDatagram(unitAddresses[index], unitPorts[index], data, bindSendingToEthernetAddress);
			} else {
				// Large packets go over an ad-hoc TCP connection.
				synchronized(adHocConnectionLock) {
				if (adHocConnection == null || adHocConnection.isClosed()) {
					int	index = 0;
					
					synchronized(unitIndexLock) {
						index = unitIndex;
						unitIndex = (unitIndex + 1) % unitAddresses.length;
					}
					
					debug("Creating the ad-hoc TCP connection to %s:%d.", unitAddresses[index],  unitPorts[index]);
					
					adHocConnection = connectionManager.getConnection(unitAddresses[index], unitPorts[index], bindSendingToEthernetAddress);
				}
				
				OutputStream	out = adHocConnection.getOutputStream();			

				byte[] size = new byte[4];
				// Each frame is a 4-byte length followed by the packet bytes.
				Utilities.storeInt(size, 0, true, data.length);
				out.write(size);
				out.write(data);
				
				Log.info(LOG_ID,"    wrote %d bytes over the ad-hoc connection.", data.length);
				}
			}

			// Only numbered packets count as sent traffic for connected().
			// firstSentDataAfterSilence is moved when, while connected, nothing was sent for 60 s
			// and something was received since the previous mark; connected() allows 40 s from
			// that mark.
			if (p.sequenceNumberPresent) {
				if (lastConnectedStatusReturned
				&&   lastReceivedTrafficTime - firstSentDataAfterSilence > 0 
				&&   System.nanoTime() - lastSentTrafficTime >= 60000000000l)
				{
					firstSentDataAfterSilence = System.nanoTime();
				}
				
				lastTrafficTime = lastSentTrafficTime = System.nanoTime();
			}
		} catch(Exception | Error ex1) {
			// Failures are logged and swallowed. A numbered packet stays queued and is retried on
			// a later pass.
			Log.error(LOG_ID, ex1);
		}
	}

	// Run periodically by the resend thread.
	private final Runnable packetResender = new Runnable() {
		@Override
		public void run() {
			resendPackets(false);
		}
	};

	/**
	 * Reads "<i>.packet" from the high priority directory. It returns null on any failure,
	 * including a missing file.
	 */
	ConnectionlessPacket readPacket(long i)
	{
		try {
			DataInputStream in2 = new DataInputStream(new BufferedInputStream(new FileInputStream(highPriorityDirectory +  "/" + i + ".packet")));

			try {
				return new ConnectionlessPacket(in2);
			} finally {
				if (in2 != null) {
					in2.close();
				}
			}
		} catch(Exception | Error ex1) {
			Log.error(LOG_ID, ex1);
			return null;
		}
	}

	/**
	 * Resends packets which haven't been acknowledged. The resend thread runs this every few seconds.
	 * */
	public void resendPackets(boolean retryImmediately) {
		if (transmissionPauseTimer - System.nanoTime() > 0) {
			debug("resendPacket: transmission is suspended (%dms left)", (transmissionPauseTimer-System.nanoTime())/1000000l);
			return;
		}

		// If unacknowledged high priority packets are missing from memory, load them from disk.
		if (highPriorityDirectory != null) {
			// Runs only when high priority packets are unacknowledged and the next expected one
			// (acked+1) is not in memory, as after a restart. Example: acked 5, sent 8 and an
			// empty queue load 6, 7 and 8.
			if (lastHighPriorityPacketNumberAcked < lastSentHighPriorityPacketNumber)
			{
				boolean	do_not_have_them_all = true;

				synchronized(outgoingPacketQueue) {
					for (ConnectionlessPacket p : outgoingPacketQueue)
					{
						debug("    considering %s", p);

						if (p.priority && p.sequenceNumberPresent && p.sequenceNumber == lastHighPriorityPacketNumberAcked + 1) {
							do_not_have_them_all = false;
							break;
						}
					}

					if (do_not_have_them_all) {
						debug("Do not have all the high priority packets. ");

						HashSet<Long>	packets_we_have = new HashSet<>();

						for (ConnectionlessPacket p : outgoingPacketQueue) {
							if (p.priority && p.sequenceNumberPresent)
							{
								packets_we_have.add(p.sequenceNumber);
							}
						}

						for (long i = lastHighPriorityPacketNumberAcked + 1; i <= lastSentHighPriorityPacketNumber; i++) {
							if (!packets_we_have.contains(i)) {
								ConnectionlessPacket	p = readPacket(i);

								if (p != null) {
									// contains() uses the send-order comparator, so a loaded
									// packet whose priority and number match a queued one is not
									// added.
									if (!outgoingPacketQueue.contains(p)) {
										outgoingPacketQueue.add(p);
									} else {
										Log.error(LOG_ID, "Unable to read high priority packet %d from disk!", i);
									}
								}
							}
						}
					}
				}
			}
		}
		ArrayList<ConnectionlessPacket> queue = null;
		synchronized(( outgoingPacketQueue)) {
			if (outgoingPacketQueue.isEmpty()) {
				return;
			}
			
			// Drop undeliverable low priority packets and renumber the rest consecutively.
			int 	removed = 0;
			
			long	sn = -1;
			
			for(Iterator<ConnectionlessPacket> itr = outgoingPacketQueue.iterator(); itr.hasNext(); ) {
				ConnectionlessPacket p = itr.next();
			
				if (p.priority) {
					continue;
				}
				
				if (sn == -1) {
					sn = p.sequenceNumber;
				}
				
				if (p.transmitCount > 128 || System.nanoTime() - p.firstTransmitTime > 30*60*1000000000l) {
					debug("resendPackets: removing %s as undeliverable (%d, %d)", p, p.transmitCount, (System.nanoTime()-p.firstTransmitTime)/60000000000l);
					
					itr.remove();
					removed++;
				} else {
					p.sequenceNumber = sn;
					sn = wrapLowPrioritySequenceNumber(sn + 1);
				}
			}

			if (removed > 0) {
				lastSentLowPriorityPacketNumber -= removed;
			}
			
			if (outgoingPacketQueue.isEmpty()) {
				if (System.nanoTime() - lastReceivedTrafficTime < 30000000000l) {
					debug("No packets to resend");
				}
				return;
			}

			// The copy keeps send order and lets the sends below run without holding the queue
			// lock.
			queue = new ArrayList<>(outgoingPacketQueue);
		}


		debug("resendPackets: after sorting, the packets are %s", queue);

		long	now = System.nanoTime();
		// 240 s. With nothing received for longer, only the first packet is retried, at most once
		// per cutoff. A connected status is turned off and disconnection listeners are told.
		long	cutoff = 240000000000l;
		
		if (now - lastReceivedTrafficTime > cutoff) {
			// Nothing has come in for a while; only retry the first packet in the queue.
			debug("resendPackets:    It's been a while since things were ACKed, so we're not doing a general resend.");

			if (now - queue.get(0).lastTransmitTime > cutoff) {
				debug("resendPackets:    Resending the first packet (%s)", queue.get(0));
				transmitPacket(queue.get(0), true);
				
				if(lastConnectedStatusReturned) {
					debug("Switching status to not connected since obviously we're not.");
					lastConnectedStatusReturned = false;
					notifyDisconnectionListeners();
				}
			}
			return;
		}

		debug("resendPackets:    resending packets. (queue.size() == %d)", queue.size());

		log("resending packets.");

		int resent_low_priority_packets = 0;

		if (!retryImmediately) {
			int max_inflight_low_priority_packets = LOW_PRIORITY_MAX_INFLIGHT_PACKETS;

			int high_priority_transmit_count = -1;
			int low_priority_transmit_count = -1;

			long transmit_window;

			// After 5 s of silence, windows grow with the transmit count of the first queued high
			// and low priority packet. If neither is found, the count stays -1.
			if ((now - lastReceivedTrafficTime) >= 5000000000l) {
				// Back off based on how often the first packet of each priority has been sent.
				for(ConnectionlessPacket p : queue) {
					if (p.priority) {
						if (high_priority_transmit_count == -1) {
							high_priority_transmit_count = p.transmitCount;
						}
					} else {
						if (low_priority_transmit_count == -1) {
							low_priority_transmit_count = p.transmitCount;
						}
					}

					if (high_priority_transmit_count != -1 && low_priority_transmit_count != -1) {
						break;
					}
				}

				// High window is min(40, max(1, c*(c-3))) times 15 s. c=-1 gives 4 and 60 s; c=0
				// or 2 gives 15 s; c=5 gives 150 s; c of 9 or more gives 600 s. Low window is
				// max(1, min(15, c)) seconds, e.g. c=3 gives 3 s, and only counts when c > 0.
				long high_priority_transmit_window = Math.min(40, Math.max(1, high_priority_transmit_count*(high_priority_transmit_count-3)))*15000000000l;

				long low_priority_transmit_window = Math.max(1, Math.min(15, low_priority_transmit_count)) * 1000000000l;

				if (low_priority_transmit_count > 0) {
					transmit_window = Math.min(high_priority_transmit_window, low_priority_transmit_window);
				} else {
					transmit_window = high_priority_transmit_window;
				}

				// The more often low priority packets have been resent, the fewer we resend at once.
				if (low_priority_transmit_count >= 8) {
					max_inflight_low_priority_packets = 1;
				} else if (low_priority_transmit_count >= 4) {
					max_inflight_low_priority_packets = 2;
				} else if (low_priority_transmit_count >= 2) {
					max_inflight_low_priority_packets = 4;
				} else if (low_priority_transmit_count >= 1) {
					max_inflight_low_priority_packets = 8;
				}
				
			} else {
				// Traffic is recent, so use a short window scaled by the queue size.
				transmit_window = Math.min(20, outgoingPacketQueue.size()) * 50000000l;
			}
			
			// Resend high priority packets.
			for(ConnectionlessPacket p : queue) {
				if (p.priority) {
					// High priority packets are in number order, so the loop stops at the first
					// one sent within the window.
					if (now - p.lastTransmitTime <= transmit_window){
						break;
					}
					
					transmitPacket(p, true);
				}
			}

			// Resend low priority packets
			for(ConnectionlessPacket p : queue) {
				if (!p.priority) {
					// Low priority resends stop at the first packet not yet due or when the cap is
					// reached.
					if (now - p.lastTransmitTime > transmit_window && resent_low_priority_packets < max_inflight_low_priority_packets) {
						transmitPacket(p, true);
						resent_low_priority_packets++;
						continue;
					}
					break;
				}
			}
		} else {
			// Resend everything not sent in the last 50ms, with a limit on low priority packets.
			for(ConnectionlessPacket p : queue) {
				if (p.priority) {		
					if (p.timeSinceLastSent() > 50000000l) {
						transmitPacket(p, false);
					}
				} else {
					if (p.timeSinceLastSent() > 50000000l && resent_low_priority_packets < LOW_PRIORITY_MAX_INFLIGHT_PACKETS) {
						transmitPacket(p, false);
						resent_low_priority_packets++;
					}
				}
			}
		}

		debug("resendPackets: done");
	}


	/**
	 * Returns the number of the first packet of that priority in send order, or -1 when none is
	 * queued.
	 */
	private long getEarliestPacketNumberInQueue(boolean priority) {
		synchronized(outgoingPacketQueue) {
			for(ConnectionlessPacket p: outgoingPacketQueue) {
				if (p.priority == priority ) {
					return p.sequenceNumber;
				}
			}
		}

		return -1;
	}


	// Hands the payload of a received packet to the work queue for parsing.
	private void processPayload(final ConnectionlessPacket p) {
		if (p.payload == null || p.payload.length == 0)
		{
			return;
		}

		packetWorkQueue.submit(this, new Runnable() {
			@Override
			public void run() {
				debug("    processPayload(%s)", p);

				try {
					ByteArrayInputStream is = new ByteArrayInputStream(p.payload);

					try {
						proxyInputStream.setBuffer(is);
						readPacket();
					} finally {
						if (is != null) {
							is.close();
						}
					}
				} catch(Exception | Error ex1) {
					Log.error(LOG_ID, ex1);
				}
			}
		});

	}

	////////////////////////////////
	//
	//  Protocol setup
	//

	@Override
	public void startPacket(int identifier) throws IOException {
		packetBuffer.reset();

		out.writeByte(identifier);
	}

	@Override
	public void finishPacket(int identifier) throws IOException {
		out.flush();
		ConnectionlessPacket packet = new ConnectionlessPacket();

		if ((identifier & 0x100) == 0x100) {
			// High priority
			packet.timestamp = System.currentTimeMillis() / 1000l;
			packet.timestampPresent = true;
			packet.priority = true;
		} else {
			packet.priority = false;
		}

		// We always have a sequence number, no matter how 
		// small the packet, so that it gets acknowledged.
		packet.sequenceNumberPresent = true;
		packet.payload = packetBuffer.toByteArray();
		packetBuffer.reset();

		sendPacket(packet);
	}


	/**
	 * which must be 0 to 15 to fit the slot array; the embedded protocol gets this connection's
	 * log.
	 */
	public void setHighPriorityDisplayDriverProtocol(EmbededDisplayDriverProtocol ddp, int which) {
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


	// Used for testing.
	public void setDestinationPortForTesting(int port)  {
		unitPorts[0] = port;
	}

	/**
	 * -1 selects the highest supported version. Every embedded protocol reads from the same in
	 * stream, so each parsed payload is available to all of them.
	 */
	public void connect(int protocolVersion) {
		int pv = (protocolVersion == -1 ? getMaxProtocolVersion() : protocolVersion);

		connect(new FakeConnection(), in, out, pv, false);

		if (highPriorityLibrarianProtocol != null) {
			highPriorityLibrarianProtocol.setInput(in, pv);
		}


		for (EmbededDisplayDriverProtocol p : highPriorityDisplayDriverProtocol) {
			if (p != null) {
				p.setInput(in, pv);
			}
		}

		if (highPrioritySourceProtocol != null) {
			highPrioritySourceProtocol.setInput(in, pv);
		}

		if (highPriorityInfoProtocol != null) {
			highPriorityInfoProtocol.setInput(in, out, pv);
		}

		for (EmbededSchedulerProtocol p : highPrioritySchedulerProtocol) {
			if (p != null) {
				p.setInput(in, pv);
			}
		}


		// This is a pretty good low priority handshake packet.
		sendAck(false, true, lastReceivedLowPriorityPacketNumber);

		// Then an empty low priority packet.
		ConnectionlessPacket p = new ConnectionlessPacket();

		p.priority = false;
		p.sequenceNumberPresent = false;
		p.payload = new byte[0];

		sendPacket(p);
	}


	/**
	 * Starting a day back keeps the 40-second grace in connected() from applying at startup.
	 */
	protected volatile long firstSentDataAfterSilence = System.nanoTime() - ( 86400*1000000000l);

	/**
	 * Starting at now means no pause; resyncLowPriorityStream sets it 5 s ahead.
	 */
	private long transmissionPauseTimer = System.nanoTime();

	/**
	 * Logs only when the inherited debug flag is set, prefixed with logTag.
	 */
	private final void debug(String format, Object...args) {
		if (this.debug) {
			Log.info(LOG_ID, logTag + ": " + format, args);
		}
	}
}
