package com.seltanex.net.ntcip;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.info.Log;
import com.seltanex.net.CommunicatorPreferences;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.OidObject;
import com.seltanex.net.VpnPiercerOrganization;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.DisconnectedException;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.smi.Integer32;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.net.CustomPmppTransportMapping;
import com.seltanex.net.CustomTcpTransportMapping;
import com.seltanex.net.CustomUdpTransportMapping;
import com.seltanex.net.FontInfoPackage;
import com.seltanex.net.MessageCache;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class NtcipCommunicator extends MessageBoardCommunicator {
	/**
	 * Futures of get and getWithUnsupported calls, keyed by task id so that disconnect can cancel
	 * them; each call removes its own entry in its finally block. set does not register its future
	 * here.
	 */
	HashMap<Integer32,CompletableFuture<Void>> tasks = new HashMap<Integer32,CompletableFuture<Void>>();

    @FunctionalInterface
    public interface ThrowingConsumer<T> extends Consumer<T> {
	@Override
	default void accept(final T elem) {
	    try {
		acceptThrows(elem);
	    } catch (RequestFailedException e) {
		throw new RuntimeException(new RequestFailedException(e.getMessage()));
	    }
	}

	void acceptThrows(T elem) throws RequestFailedException;
    }

    private TransportMapping transport;
    private Snmp snmp;
    private int numRetries = DEFAULT_RETRIES;
    private int timeout    = DEFAULT_TIMEOUT; // Timeout in milliseconds
    private final int snmpVersion = 0; // 0 for SNMPv1
    /**
     * Staleness window in nanoseconds for isConnected: the base value from
     * calculateTimeoutFromAddress scaled by 1,000,000, plus 300,000,000,000 ns, which is 300
     * seconds. With a base of 0 the window is exactly 300 s.
     */
    private final long timeout_window = MessageBoardCommunicator.calculateTimeoutFromAddress("ntcip", "") * 1_000_000L + 300_000_000_000L;
    /**
     * Both traffic stamps start one full window in the past, so a new object reports no recent
     * traffic and isConnected stays false until a reply sets timeOfLastResponse. They hold
     * System.nanoTime values, not wall-clock times.
     */
    private volatile long timeOfLastRequest  = System.nanoTime() - timeout_window;
    private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
    NtcipObjectDefinitions ntcipObjs;
    /**
     * When true, request blocks the caller on an internal reconnection before sending anything
     * except the one OID that request exempts, and fails with DisconnectedException if the flag is
     * still set afterwards.
     */
    public volatile boolean remoteClosedUs = false;
    /**
     * Largest number of PDUs the SNMP request thread keeps outstanding at once. It starts at 1, so
     * sends go strictly one after another, until connect or setMaxInFlightLimit replaces it with
     * another value.
     */
    protected int maxInFlightLimit = 1;

    // These fields are used to send a request to the unit.
    private final String address;
    private final String community;
    private String port;
    
    /**
     * 1 for UDP, 2 for TCP, 3 for PMPP. Any other value falls through to UDP in startSession and
     * getTarget, while verifyConnection rejects it.
     */
    private int transportType;

    // These fields are used to know which VPN to go through.
    protected UnitData unitData;
    protected VpnPiercerOrganization organization;

    boolean connected = false;
    /**
     * Display geometry that putMessage and setMessage pass to toMulti when plain text has to be
     * laid out as MULTI.
     */
    private MessageBoardDisplayInfo mbDisplayInfo;
    protected NtcipQuirks quirks = new NtcipQuirks();    

    /**
     * Stored per-type defaults such as limits, fonts, tag support and unsupported OIDs. It is null
     * until setDefaultInfo or testSetup runs, and cleanObjs tolerates that null.
     */
    protected NtcipBoardDefaultInfo defaultInfo;
    /**
     * Monitor that putMessage notifies after a successful store and that getMessage waits on for
     * up to ten seconds before reading a slot.
     */
    private final Object uploadLock = new Object();
    
    /**
     * One of "charcell", "linematrix" or "fullmatrix", taken from getSignTypeConstant during
     * connect; it decides which height limits fonts and whether graphics count as supported.
     */
    protected String signType;

    /**
     * Character cell height and sign height in pixels, read in connect before setDefaultInfo
     * because getValidFontNums compares each font's height with one of them.
     */
    protected int charCellHeight, signHeight;
    
    private CommunicatorPreferences preferences;
    
    private static final String LOG_ID = "NtcipComm";

    public ConnectionLog connectionLog;
    public PrintWriter writer;
    
    /**
     * Worker runnables. The constructor with an explicit address starts threads for them at once,
     * and connect starts threads when they are not flagged as started and running.
     */
    SnmpRequestThread snmpReqThread = new SnmpRequestThread();
    FontRequestThread fontReqThread = new FontRequestThread();
    
    // Compile-time flag for debugging message feature
    private final boolean message_debug = false;
    private final boolean graphics_debug = false;
    private final NtcipBoardDefaultInfoProvider boardDefaultInfoProvider;
    
    /**
     * Single consumer of the send queue. Each queued packet is a runnable that sends one PDU; this
     * thread decides which packet may go next from the in-flight count and from whether a font
     * read is outstanding.
     */
    private class SnmpRequestThread implements Runnable {
	/**
	 * Pending send packets in FIFO order; its own monitor guards it and is also the condition the
	 * run loop waits on.
	 */
	ArrayDeque<SnmpRequestPacket> mainReqQueue = new ArrayDeque<SnmpRequestPacket>();
	/**
	 * Request id of every PDU sent but not yet answered, mapped to whether that PDU reads font
	 * data; requestStarted and requestFinished change it only under its own monitor.
	 */
	HashMap<Integer32, Boolean>   inFlightPdus = new HashMap<Integer32, Boolean>();
	volatile int inFlightCount = 0;

	volatile boolean running = true, started = false;

	public SnmpRequestThread() {

	}

	// Only ever process a font request if we absolutely have nothing else to process.
	@Override
	public void run() {
	    // Loops until disconnect clears running. Any Error or Exception thrown while sending is
	    // logged and the loop goes on, so one bad packet does not stop later sends.
	    while (running) {
		try {
		    synchronized (mainReqQueue) {
			// Sleeps while there is nothing to send or the in-flight limit is reached. Wake-ups
			// come from pendSnmpRequest, from a listener after a reply frees a slot, and from
			// disconnect's notifyAll. With a limit of 1 and one PDU outstanding, the thread waits
			// here until that PDU's reply arrives.
			while ((mainReqQueue.isEmpty() || inFlightCount >= maxInFlightLimit) && running) {
			    mainReqQueue.wait();
			}
		    }
		    
		    if (running) {
			// While any outstanding PDU is a font read, only the oldest non-font packet may be
			// sent. If only font packets are queued, nothing is taken and the loop checks again
			// until the font reply lowers the count.
			if (inFlightPdus.containsValue(true)) {
			    SnmpRequestPacket p = null;
			    
			    synchronized (mainReqQueue) {
				// There is a font: we can only process non-font requests if any exist,
				// otherwise, we will have to wait for the in-flight font requests to return.
				
				for (SnmpRequestPacket srp2 : mainReqQueue) {
				    if (!srp2.isFont) {
					// There's a non-font request, but we have to remove that one, and only that one.
					mainReqQueue.remove(srp2);
					// The loop breaks right after the removal, so the deque is never iterated
					// again after being changed.
					p = srp2;
					break;
				    }
				}
			    }
			    if (p != null) {
				// The packet's runnable registers the request as in flight and sends it on this
				// thread; continue goes back to the wait with the count already raised.
				p.r.run();
				continue;
			    }
			} else {
			    // Nothing else is in flight: just pop what we must and run it.
			    try {
				SnmpRequestPacket p = null;
				
				synchronized (mainReqQueue) {
				    // remove throws NoSuchElementException on an empty deque, which the catch
				    // below logs instead of stopping the thread.
				    p = mainReqQueue.remove();
				}
				
				p.r.run();
				continue;
				
			    } catch (NoSuchElementException e) {
				logError("Notified but there's nothing in the queue to process: " + e);
				continue;
			    }
			}
		    } else {
			break;
		    }
		} catch (Error | Exception e) {
		    logException("SNMP request thread: ", e);
		}
	    }
	    
	    Log.info("NtcipComm", "SNMP REQUEST THREAD RUN LOOP EXITED.");
	}

	/**
	 * Records a sent PDU; the count is raised under the same monitor that guards the map, so the
	 * two stay consistent.
	 */
	private void requestStarted(Integer32 reqID, boolean isFontReq) {
	    synchronized (inFlightPdus) {
		inFlightPdus.put(reqID, isFontReq);
		inFlightCount += 1;
	    }
	}
	
	/**
	 * Removing only a known id means a repeated call for the same id, or a call for an id never
	 * recorded, does not lower the count again.
	 */
	private void requestFinished(Integer32 reqID) {
	    synchronized (inFlightPdus) {
		if (inFlightPdus.containsKey(reqID)) {
		    inFlightPdus.remove(reqID);
		    inFlightCount -= 1;
		}
	    }
	}
	
	/**
	 * Appends at the tail and wakes the waiting run loop.
	 */
	public void pendSnmpRequest(SnmpRequestPacket srp) {
	    synchronized (mainReqQueue) {
		// We're dropping into the critical section: commence the requests!
		mainReqQueue.add(srp);
		mainReqQueue.notify();
	    }
	}
	
	/**
	 * Drops every still-queued packet of one handle, matched by reference. PDUs already sent are
	 * not affected and their replies still arrive. get calls this in its finally block, and a
	 * listener calls it when a PDU error fails the whole handle.
	 */
	public void cancelRequest(PduHandle h) {
	    synchronized (mainReqQueue) {
		mainReqQueue.removeIf(srp -> srp.h == h);
	    }
	}
    }
    
    /**
     * One queued send: the runnable that sends the PDU, the handle shared by all PDUs of one get
     * or set call, and whether the PDU reads font data.
     */
    private static class SnmpRequestPacket {
	Runnable r;
	PduHandle h;
	boolean isFont;
	
	SnmpRequestPacket(Runnable r, PduHandle h, boolean isFont) {
	    this.r = r;
	    this.h = h;
	    this.isFont = isFont;
	}
    }
    
    /**
     * Runs font jobs one at a time on its own thread. The jobs call get and wait for replies
     * themselves, so their blocking reads run here rather than on the requestIn executor thread.
     */
    private class FontRequestThread implements Runnable {
	ArrayDeque<Runnable> fontRequestQueue = new ArrayDeque<Runnable>();

	/**
	 * Font names with a download queued or running; a second request for the same name is dropped
	 * until the download job removes the name in its finally block.
	 */
	HashMap<String, Runnable> pendingFontDownloadRequests = new HashMap<String, Runnable>();
	
	volatile boolean running = true, started = false;
	
	public FontRequestThread() {

	}
	
	@Override
	public void run() {
	    // Exits when disconnect clears running and notifies; an exception in one job is logged and
	    // the next job still runs.
	    while (running) {
		try {
		    synchronized (fontRequestQueue) {
			while (fontRequestQueue.isEmpty() && running) {
			    fontRequestQueue.wait();
			}
		    }
		    
		    if (running) {
			// The queue is read under its lock, since a producer may be adding at the same moment;
			// the request itself runs outside the lock.
			Runnable next;
			synchronized (fontRequestQueue) {
			    next = fontRequestQueue.remove();
			}
			next.run();
		    } else {
			break;
		    }
		} catch (Error | Exception e) {
		    logException("Font request thread: ", e);
		}
	    }
	    
	    Log.info("NtcipComm", "FONT REQUEST THREAD RUN LOOP EXITED.");
	}
	
	/**
	 * Queues a font download at the tail, once per font name. Example: two requests for the same
	 * font name before the first finishes leave only one job queued.
	 */
	public void pendFontDownloadRequest(Runnable r, String name) {
	    synchronized (pendingFontDownloadRequests) {
		if (pendingFontDownloadRequests.containsKey(name)) {
		    logInfo("Received a duplicate font request for " + name + ". Discarding.");
		    return;
		} else {
		    // Mark it as pending...
		    pendingFontDownloadRequests.put(name, r);
		}
	    }
	    
	    synchronized (fontRequestQueue) {
		// We're dropping into the critical section: commence the requests!
		logInfo("Inserting a request to download " + name + " into the font request queue.");
		
		fontRequestQueue.add(r);
		fontRequestQueue.notify();
	    }
	}
	
	public void pendFontInfoRequest(Runnable r, String desc) {
	    synchronized (fontRequestQueue) {
		// We're dropping into the critical section: commence the requests!
		logInfo("Inserting a request for font information (" + desc + ") into the font request queue.");
		
		// Digest and description jobs go to the head of the queue, so they run before any
		// downloads already waiting; unlike downloads they are not deduplicated.
		fontRequestQueue.addFirst(r);
		fontRequestQueue.notify();
	    }
	}
    }

    /**
     * Set by the address-based constructor; defineAndStoreMessage then skips the basicDefInfo gate
     * and the status read some quirks need, and uses 10 as the slot limit for both memories.
     */
    public boolean local_testing = false;
    
    /**
     * Builds a communicator from an explicit address, port and community, with quirks for the
     * given make, model and version. Both worker threads start before any field is assigned; they
     * wait on their empty queues until requests arrive.
     */
    public NtcipCommunicator(String address, String port, String community, int transportType, String make, String model, String version, NtcipBoardDefaultInfoProvider bdiprovider) throws Exception {
	ntcipObjs = new NtcipObjectDefinitions(); 
	quirks = new NtcipQuirks(make, model, version);

	new Thread(snmpReqThread, "SNMP Request").start();
	new Thread(fontReqThread, "Font Request").start();

	this.address = address;
	this.port = port;
	this.community = community;
	this.transportType = transportType;
	local_testing = true;
	this.boardDefaultInfoProvider = bdiprovider;
    }    
    
    /**
     * Builds a communicator from stored unit data. No worker threads are started here; connect
     * starts them.
     */
    public NtcipCommunicator(VpnPiercerOrganization org, UnitData unit, CommunicatorPreferences preferences, NtcipBoardDefaultInfoProvider bdiprovider) {
	super();
	Log.info(LOG_ID, "NtcipCommunicator() to %s", unit.connectionAddress);
	ntcipObjs = new NtcipObjectDefinitions(); 

	this.organization = org;
	this.unitData = unit;

	// Splits "host:port". When the part after the colon is empty, split drops it and port 161 is
	// used. Example: "signhost:1161" gives address "signhost" and port "1161", while "signhost:"
	// gives port "161".
	if (this.unitData.connectionAddress.contains(":")) {
	    String[] address = this.unitData.connectionAddress.split(":");

	    this.address = address[0];
	    if (address.length > 1) {
		this.port = address[1];
	    } else {
		// set the default port
		this.port = "161";
	    }
	} else {
	    this.address = this.unitData.connectionAddress;
	    this.port = "161";
	}

	// The unit's password serves as the SNMP community string.
	this.community = this.unitData.password;
	
	// Any name other than "tcp" or "pmpp" selects UDP.
	switch (unit.ntcipTransportType) {
	case "tcp":
	    this.transportType = 2;
	    break;
	case "pmpp":
	    this.transportType = 3;
	    break;
	case "udp":
	default:
	    this.transportType = 1;
	}

	if (preferences != null) {
	    this.preferences = preferences;
	}
	
	this.boardDefaultInfoProvider = bdiprovider;
    }
    
    /**
     * Leaves the address, community and board default provider empty; no worker threads are
     * started.
     */
    public NtcipCommunicator() {
	community = "";
	address = "";
	boardDefaultInfoProvider = null;
    }
    
    /**
     * Writes one object and waits for the reply. The callback sees "all done" only when every PDU
     * answered without a failing error status; anything else is thrown as RequestFailedException.
     * The return value is true only when the listener stored its success text in the first result
     * slot.
     */
    public boolean set(OidObject o, Object target) throws RequestFailedException {
        final PduHandle h = createHandle();
        final Object[] outcome = new Object[1];

	CompletableFuture<Void> f = new CompletableFuture<Void>();
	
        try {
            // Passing false, false means a timeout is reported as a disconnection and a non-zero
            // error status fails the call instead of being recorded.
            request(f, h, PDU.SET, new OidObject(o, target), false, false, r->{
                    outcome[0] = r;
                });
        } catch (Exception e) {
	    throw new RequestFailedException(e.getMessage());  
        }
	
        try {
            f.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RequestFailedException(e.getMessage());
        }   
	
        if (!"all done".equals(outcome[0])) {
            throw new RequestFailedException(outcome[0].toString());
        }
	
        logInfo("Set success.");
        // handles_results holds the list for this handle once "all done" was delivered.
        return "SNMP set request successful.".equals(handles_results.get(h).get(0).toString());
    }

    /**
     * Returns the first value of a one-object read; mapping sentinels and unsupported objects to
     * defaults is left to the callers.
     */
    public Object get(OidObject o) throws IOException {
	return get(new OidObject[] { o }).get(0);
    }
    
    public ArrayList<Object> get(ArrayList<OidObject> o) throws IOException {
	return get(ListConverter.ConvertOidObject.listToFixed(o));
    }

    /**
     * Reads several objects as one logical request and returns their values in request order. The
     * caller's thread blocks on the future until the listener or the send-failure path completes
     * it.
     */
    public ArrayList<Object> get(OidObject[] o) throws IOException {
	final PduHandle h = createHandle();
	final Object[] outcome = new Object[1];

	CompletableFuture<Void> f = new CompletableFuture<Void>();
	// Registered so disconnect can cancel the wait.
	Integer32 id = addFutureTask(f);

	try {
	    request(f, h, PDU.GET, o, false, false, r->{
		    outcome[0] = r;
		});
	    // Blocks until every PDU of this handle answered, one failed, or the send failed.
	    f.get();
	} catch (RequestFailedException e) {
	    logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
	    throw new RequestFailedException(e.getMessage());
	} catch (InterruptedException | ExecutionException e) {
	    logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
	    // Sad excrement -- we were interrupted, or our request failed.
	    throw new RequestFailedException(e.getMessage());
	} catch (DisconnectedException e) {
	    logError("SNMP REQUEST FAILED. Unit Disconnected. !![" + h + "]: " + e.getMessage());
	    // After a disconnection the exception is passed on to the caller.
	    handleDisconnection();
	    throw e;
	} finally {
	    // Removes sibling PDUs that are still queued, for example when one PDU failed or the wait
	    // was interrupted, so they are not sent after the caller has given up.
	    snmpReqThread.cancelRequest(h);
	    
	    // Cleanup the task when we're done.
	    synchronized (tasks) {
		if (tasks.containsKey(id)) {
		    tasks.remove(id);
		}
	    }
	}

	// A timeout alone does not prove the link is down, so the clocks are read as a probe. If the
	// sign answers the probe, the timed-out objects are reported as unsupported, which most
	// getters turn into a default value.
	if (outcome[0].toString().startsWith("No response; the sign is disconnected.")) {
	    // A clock read of the probe itself only answers the probe, or the probe would ask again and again.
	    if (probingConnection.get()) {
		throw new RequestFailedException(outcome[0].toString());
	    }
	    if (isSignReallyDisconnected()) {
		handleDisconnection();
		throw new RequestFailedException(outcome[0].toString());
	    } else {
		logInfo(h + " failed but we can confirm connection.");
		throw new UnsupportedObjectException(
		    "Request " + h + " contained unsupported object(s) and sign did not respond.");
	    }
	} else if (outcome[0].toString().startsWith("PDU error")) {
	    throw new UnsupportedObjectException(
		"Request " + h
		+ " contained unsupported object(s) and sign responded with a no such name error.");
	}

	if (!"all done".equals(outcome[0])) {
	    logError("SNMP RESPONSE !!ERROR!!: " + outcome[0]);
	    throw new RequestFailedException(outcome[0].toString());
	}

	// The list stays in handles_results after it is returned.
	return handles_results.get(h);
    }

    /**
     * Values of OIDs under the oidsToTemp prefixes, copied from replies. cleanObjs turns later
     * reads of these OIDs into local placeholders, so they are answered from here without a send
     * until disconnect or setDefaultInfo clears the map.
     */
    HashMap<String, Object> temporaryResultsStorage = new HashMap<String, Object>();
    public ArrayList<Object> getWithUnsupported(ArrayList<OidObject> o, boolean dontFail) throws IOException {
	return getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(o), dontFail);
    }

    /**
     * Reads objects that may be unsupported without failing the whole call: request sends each OID
     * alone, a timeout on one becomes the text "This object is not supported by the sign: " plus
     * its OID, and with dontFail a non-zero error status becomes a "PDU error" text in that
     * position. addUnsupportedOids later collects the timeout texts.
     */
    public ArrayList<Object> getWithUnsupported(OidObject[] o, boolean dontFail) throws IOException {
	// Retries are cut to 1 while probing objects that may be unsupported, and put back however the
	// probe ends.
	final int origRetries = numRetries;

	// Example: with the default 4 retries, each probed object costs at most one resend here, and
	// the finally block restores 4. getTarget still forces 0 retries for TCP and PMPP.
	if (numRetries > 1) {
	    setRetries(1);
	}

	final PduHandle h = createHandle();
	final Object[] outcome = new Object[1];

	CompletableFuture<Void> f = new CompletableFuture<Void>();
	Integer32 id = addFutureTask(f);
	
	try {
	    request(f, h, PDU.GET, o, true, dontFail, r->{
		    outcome[0] = r;
		});
	    f.get();
	} catch (RequestFailedException e) {
	    logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
	    throw new RequestFailedException(e.getMessage());
	} catch (InterruptedException | ExecutionException e) {
	    logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
	    // Sad excrement -- we were interrupted, or our request failed.
	    throw new RequestFailedException(e.getMessage());
	} catch (DisconnectedException e) {
	    logError("SNMP REQUEST FAILED. Unit Disconnected. !![" + h + "]: " + e.getMessage());
	    handleDisconnection();
	    throw e;
	} finally {
	    // Restored whether the read succeeded or threw.
	    numRetries = origRetries;
	    snmpReqThread.cancelRequest(h);

	    // Cleanup the task when we're done.
	    synchronized (tasks) {
		if (tasks.containsKey(id)) {
		    tasks.remove(id);
		}
	    }
	}

	if (!"all done".equals(outcome[0])) {
	    logError("SNMP RESPONSE !!ERROR!!: " + outcome[0]);
	    throw new RequestFailedException(outcome[0].toString());
	}

	return handles_results.get(h);
    }
    
    /**
     * Each call gets a new transaction id, so concurrent calls do not share a handle in
     * handles_results or in cancelRequest.
     */
    private PduHandle createHandle() {
	PduHandle ph = new PduHandle();
	ph.setTransactionID(handlePool.getAndIncrement());
	return ph;
    }
    
    private final AtomicInteger handlePool = new AtomicInteger();
    
    private Integer32 createReqId() {

	// Request ids start at 1,000,000,000 and count up for every PDU; listener results are keyed by
	// the id the reply carries, so each PDU needs its own. getAndIncrement wraps to negative
	// values after Integer.MAX_VALUE.
	Integer32 reqId  = new Integer32(reqIdPool.getAndIncrement());

	return reqId;
    }
    
    private final AtomicInteger reqIdPool = new AtomicInteger(1_000_000_000);

    /**
     * Task ids only key the tasks map.
     */
    private Integer32 createTaskId() {
	return new Integer32(taskPool.getAndIncrement());
    }
    
    private final AtomicInteger taskPool = new AtomicInteger();

    /**
     * Per handle, the values of all its PDUs flattened in group order; written under its own
     * monitor by the listener or the local path, read by get after the future completes.
     */
    private volatile HashMap<PduHandle,  ArrayList<Object>> handles_results = new HashMap<PduHandle, ArrayList<Object>>();
    /**
     * Future that callers arriving while the remote has closed the transport wait on;
     * attemptInternalReconnection completes it in its finally block.
     */
    CompletableFuture<Void> reconnection_attempt;

    private void request(CompletableFuture<Void> f, PduHandle handle, int type, OidObject obj, boolean unsuppObj, boolean dontFail, ThrowingConsumer<Object> c) throws IOException {
	ArrayList<OidObject> o = new ArrayList<OidObject>(); o.add(obj);
	request(f, handle, type, o, unsuppObj, dontFail, c);
    }

    private void request(CompletableFuture<Void> f, PduHandle handle, int type, OidObject[] objs, boolean unsuppObj,
			 boolean dontFail, ThrowingConsumer<Object> c) throws IOException {
	request(f, handle, type, ListConverter.ConvertOidObject.fixedToList(objs), unsuppObj, dontFail, c);
    }

    private boolean reconnecting = false;

	
	/**
	 * Completed once the valid font numbers and font list are stored in defaultInfo; the
	 * font-dependent requestIn cases answer busy until then, and addUnsupportedOids with updating
	 * waits on it.
	 */
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<>();

	
	/**
	 * Core of every read and write. It filters the objects, waits for a reconnection when needed,
	 * splits the rest into groups, and for each group either answers locally or queues a send. It
	 * returns right after queuing; results reach the caller through callback and done.
	 */
	private void request(CompletableFuture<Void> done, PduHandle handle, int type, ArrayList<OidObject> objs, boolean unsuppObj, boolean dontFail, ThrowingConsumer<Object> callback) throws IOException {
		logInfo(">>["+handle+"] contains: "+Arrays.asList(OidObject.getDescs(ListConverter.ConvertOidObject.listToFixed(objs))));
		
		// Unsupported OIDs are dropped and cached or quirk-fixed ones become "hard-coded value"
		// placeholders, so the list can be shorter than the caller's, and positions in the result
		// then no longer match the request.
		objs=cleanObjs(objs);
		if (objs.isEmpty()) {
			throw new UnsupportedObjectException("Discarding request. No valid OIDs. Request handle: "+handle);
		}
		
		// Results per request id, one array per group; the call is complete once it holds an entry
		// for every group.
		HashMap<Integer32, Object[]> results = new HashMap<>();
	  
		if (true==remoteClosedUs) {
			// Only the first object's OID is checked; that one OID may pass while the transport is
			// marked closed.
			if (false==objs.get(0).oid.equalsIgnoreCase("1.3.6.1.4.1.1206.4.2.6.3.6.0")) { // this OID is let through even while disconnected
				// The first caller runs the reconnection on its own thread before reaching the
				// wait, so the future is already complete when it calls get; callers arriving
				// during the attempt wait for it. If the attempt throws, the exception leaves
				// request before the wait.
				if (!reconnecting) {
					reconnection_attempt = new CompletableFuture<Void>();
					attemptInternalReconnection();
				}
				
				try {
					reconnection_attempt.get();
				} catch (InterruptedException | ExecutionException e) {
					throw new RequestFailedException(e.getMessage());
				}
				
				// The flag is cleared only by a successful reconnection, so a refused or failed
				// attempt fails this request.
				if (remoteClosedUs) {
					throw new DisconnectedException("Failing this request because the internal reconnection attempt was unsuccessful."); 
				}
			}
		}
		
		ArrayList<ArrayList<OidObject>> all;
		// A single object never needs splitting.
		if (objs.size()>1)
			all = splitRequest(objs, handle, unsuppObj);
		else {
			all = new ArrayList<ArrayList<OidObject>>();
			all.add(objs);
		}
		// Each group becomes one PDU with its own request id; requestIds keeps them in group order
		// for flattening.
		int numReq=all.size();
		Integer32[] requestIds = new Integer32[numReq];
		for (int requestIndex=0; requestIndex < numReq; requestIndex++) {
			final ArrayList<OidObject> group = all.get(requestIndex);
			final PDU pdu = new PDU();
			pdu.setType(type);
			// -96 is the SNMP4J value of PDU.GET. Placeholders get no binding because their values
			// come from the local maps.
			if (-96 == type) {

				for (int i = 0; i < group.size(); i++) {
					if (!group.get(i).desc.equals("hard-coded value")) {
						pdu.add(new VariableBinding(new OID(group.get(i).oid)));
					}
				}

			} else if (-93 == type) {
				// SET (-93 in SNMP4J): the Java type of the value picks the SNMP type. A String is
				// sent as its text, a byte array as raw octets, an Integer as Integer32; values of
				// other types add no binding.
				for (int i = 0; i < group.size(); i++) {
					if (group.get(i).value instanceof String) {
						OctetString os = new OctetString(group.get(i).value.toString());
						pdu.add(new VariableBinding(new OID(group.get(i).oid), os));
					} else if (group.get(i).value instanceof byte[]) {
						OctetString os = new OctetString(((byte[]) group.get(i).value));
						pdu.add(new VariableBinding(new OID(group.get(i).oid), os));
					} else if (group.get(i).value instanceof Integer) {
						pdu.add(new VariableBinding(new OID(group.get(i).oid), new Integer32(((Integer) group.get(i).value).intValue())));
					}
				}
			}

			// No binding means every object of this group is a placeholder, or a SET value of
			// another type, so the group is answered without any traffic and non-placeholder
			// positions stay null.
			if (pdu.getVariableBindings().isEmpty()) {
				logInfo("NO REQUEST TO SEND. RETURNING VALUE(S) FROM HARD-CODED IN QUIRKS OR TEMPORARY MAP.");
				
				Object[] result = new Object[group.size()];
				for (int i = 0; i < result.length; i++) {
					if (group.get(i).desc.equals("hard-coded value")) {
						if (temporaryResultsStorage.containsKey(group.get(i).oid)) {
							result[i] = temporaryResultsStorage.get(group.get(i).oid);
						} else {
							result[i] = quirks.getHardCodedOidValues().get(group.get(i).oid);
						}
					}
				}
				
				// A local group still takes a request id so the completion count works the same as
				// for sent groups.
				requestIds[requestIndex] = createReqId();
				results.put(requestIds[requestIndex], result);
				// Completes here only when this local group is the last one to report; otherwise
				// the listener of a sent group completes the call.
				if (results.size() == requestIds.length) {
					// Flattening keeps group order and then position within the group. Example:
					// groups [a, b] and [c] produce [a, b, c].
					ArrayList<Object> finals = new ArrayList<>();
					for (int i=0;i<requestIds.length;i++) {
						if (results.containsKey(requestIds[i])) {
							for (int j=0;j<results.get(requestIds[i]).length;j++)
								finals.add(results.get(requestIds[i])[j]);
						} else {
							logInfo("Received a response for which there was no matching request in the queue. Request ID: "+requestIds[i]);
						}
					}
					synchronized(handles_results) {
						handles_results.put(handle,finals);
					}
					callback.accept("all done");
					done.complete(null);
				} 
			} else {

				ResponseListener listener = new ResponseListener() {
					@Override
					public void onResponse(ResponseEvent event) {
						// Each slot is filled in place; for SET only the first slot is used.
						// Cancelling at once releases SNMP4J's record of this asynchronous
						// request, so it is not resent or reported again.
						Object[] result = new Object[group.size()];
						((Snmp) event.getSource()).cancel(event.getRequest(), this);

						Exception error = event.getError();
						PDU response = event.getResponse();
						// SNMP4J delivers a null response when every retry timed out.
						if (response != null) {
							// Any reply counts as traffic for isConnected, even one carrying an
							// error status.
							timeOfLastResponse = System.nanoTime();
							
							int errorStatus = response.getErrorStatus();
							int errorIndex = response.getErrorIndex();
							String errorStatusText = response.getErrorStatusText();
							// Status 0 means the sign accepted every binding of the PDU.
							if (errorStatus == 0) {
								if (-96 == type) {
									for (int i = 0; i < result.length; i++) {
										if (!group.get(i).desc.equals("hard-coded value")) {
											
											// Variables are looked up by OID rather than by
											// position, so a reply with reordered bindings still
											// matches; a missing binding gets the type's empty
											// value.
											Variable v = response.getVariable(new OID(group.get(i).oid));

											int valueType = group.get(i).type;
											// Type codes: 0 string, 1 long, 2 int. Missing values
											// become "" or the -12345 sentinel used throughout
											// this class; any other code leaves the slot null.
											switch (valueType) {
											case 0:
												if (v != null) {
													result[i] = v.toString();
												} else {
													result[i] = "";
												}
												break;
											case 1:
												if (v != null) {
													result[i] = v.toLong();
												} else {
													result[i] = -12345l;
												}
												break;
											case 2:
												if (v != null) {
													result[i] = v.toInt();
												} else {
													result[i] = -12345;
												}
												break;
											}
											
											// Values of OIDs under the oidsToTemp prefixes are
											// kept, so later reads of them are answered locally.
											for (String s : oidsToTemp) { if (group.get(i).oid.startsWith(s)) { synchronized(temporaryResultsStorage) { temporaryResultsStorage.put(group.get(i).oid, result[i]);  } }  }
											
										} else {
											// Placeholders take the cached value first and fall
											// back to the quirks' fixed values.
											if (temporaryResultsStorage.containsKey(group.get(i).oid)) {
												synchronized(temporaryResultsStorage) {
													result[i] = temporaryResultsStorage.get(group.get(i).oid);
												}
											} else {
												result[i] = quirks.getHardCodedOidValues().get(group.get(i).oid);
											}
										}
									}
								} else if (-93 == type) {
									// set compares this exact text to decide success.
									result[0] = "SNMP set request successful.";
								}
								
								// Keyed by the id in the reply, which SNMP4J matches to the
								// request's id.
								results.put(response.getRequestID(), result);
								logInfo("SNMP RESPONSE[" + handle + ", "+pdu.getRequestID()+"] " + event.getResponse().getBERLength()
										+ " bytes:  " + Arrays.asList(group) + ": " + Arrays.asList(result));

							} else {
								
								// A non-zero status either stays a note in that position
								// (dontFail) while the other groups continue, or fails the whole
								// handle: queued siblings are dropped and the caller gets the PDU
								// error text.
								if (dontFail) {
									result[0] = "PDU error [" + handle + ", "+pdu.getRequestID()+"]" + "> error: " + error + ", error status: "
											+ errorStatus + ", error index: " + errorIndex + ", error status text: "
											+ errorStatusText;
									results.put(response.getRequestID(), result);
									logInfo(handle + " returned a no such name error but we've been told not to fail.");
								}else {
									snmpReqThread.cancelRequest(handle);
									callback.accept("PDU error [" + handle + ", "+pdu.getRequestID()+"]" + "> error: " + error + ", error status: "
											+ errorStatus + ", error index: " + errorIndex + ", error status text: "
											+ errorStatusText);
									done.complete(null);
								}
							
								
							}
						} else {
							// A timeout on a probe is recorded as unsupported; with
							// getWithUnsupported every group holds one object, so index 0 is that
							// object. Otherwise the timeout is reported as a disconnection, which
							// get then checks.
							if (unsuppObj) {
								result[0] = "This object is not supported by the sign: " + event.getRequest().get(0).getOid();
								results.put(event.getRequest().getRequestID(), result);
							}else {
								callback.accept("No response; the sign is disconnected. [" + handle + ", "+pdu.getRequestID()+"]");
								done.complete(null);
							}
						}
						
						// In-flight accounting is settled for every outcome; the request thread is
						// woken only when there is room for another PDU.
						snmpReqThread.requestFinished(pdu.getRequestID());
						if (snmpReqThread.inFlightCount < maxInFlightLimit) {
							synchronized (snmpReqThread.mainReqQueue) {
								snmpReqThread.mainReqQueue.notify();
							}
						}

						// Checked on every reply, so the last group to answer completes the call.
						// A failing group stores no entry, so a failed handle does not also report
						// "all done".
						if (results.size() == requestIds.length) {
							ArrayList<Object> finals = new ArrayList<>();
							for (int i=0;i<requestIds.length;i++) {
								if (results.containsKey(requestIds[i])) {
									for (int j=0;j<results.get(requestIds[i]).length;j++)
										finals.add(results.get(requestIds[i])[j]);
								} else {
									logInfo("Received a response for which there was no matching request in the queue. Request ID: "+requestIds[i]);
								}
							}
							synchronized(handles_results) {
								handles_results.put(handle, finals);
							}
							callback.accept("all done");
							done.complete(null);
						}
					}
				};

				// The id is set before queuing, so requestIds is complete by the time the loop
				// ends.
				pdu.setRequestID(createReqId());
				requestIds[requestIndex] = pdu.getRequestID();

				final Integer32 requestID = requestIds[requestIndex];
				// A group counts as a font read if any of its OIDs is under the font prefix.
				final boolean isFontReq = isFontRequest(group);
				snmpReqThread.pendSnmpRequest(new SnmpRequestPacket(new Runnable() {
					@Override
					public void run() {
						try {
							logInfo("SNMP REQUEST[" + handle + ", "+requestID+"] " + pdu.getBERLength() + " bytes: " + group);
							// Counted before sending: a reply can arrive, and finish it, before send returns.
							snmpReqThread.requestStarted(requestID, isFontReq);
							// handle ties the send to this call for cancelling and logging;
							// listener receives the reply or the timeout.
							snmp.send(pdu, getTarget(), handle, listener);
							timeOfLastRequest = System.nanoTime();
						} catch (IOException e) {
							snmpReqThread.requestFinished(requestID);
							String exception_description = "";
							if (e instanceof MessageException) {
								exception_description = e.getMessage() + ". Error status: "
										+ ((MessageException) e).getSnmp4jErrorStatus() + ". Status info: "
										+ ((MessageException) e).getStatusInformation();
							} else {
								exception_description = e.getMessage();
							}
							logException("SNMP REQUEST FAILED !![" + handle + ", "+requestID+"] " + exception_description, e);
							callback.accept("Request failed. ");
							done.complete(null);

							handleDisconnection();
						}
					}
				}, handle, isFontReq));
			}
		}
	
	}

	
	/**
	 * Prefixes of OIDs whose replies are cached in temporaryResultsStorage; filled by the static
	 * block near the end of the class.
	 */
	static ArrayList<String> oidsToTemp = new ArrayList<String>();


	/**
	 * Probes the link by reading the global and then the local clock; both returning the sentinel
	 * counts as disconnected. The thread-local flag makes a timeout inside the probe fail at once
	 * in get instead of probing again.
	 */
	private boolean isSignReallyDisconnected() throws IOException {
		probingConnection.set(true);
		try {
			// getGlobalTime and getLocalTime turn every IOException into the sentinel, so this
			// check does not throw on a timeout.
			if (getGlobalTime()==-12345l && getLocalTime()==-12345l) {
				logInfo("No response when attempting to confirm a disconnection.");
				return true;
			} else {
				logInfo("Confirmed that sign is still connected.");
				return false;
			}
		} finally {
			probingConnection.set(false);
		}
	}

	/** Set on a thread while it probes the clocks in isSignReallyDisconnected. */
	private final ThreadLocal<Boolean> probingConnection = ThreadLocal.withInitial(() -> false);


	/**
	 * Adds OIDs that timed out during a getWithUnsupported read to the stored unsupported list and
	 * saves it. With updating it first waits for fontDefInfo, and a false result skips saving.
	 * OIDs are saved only after the clocks confirm the sign is still reachable, since a dropped
	 * link times out the same way an unsupported object does.
	 */
	protected void addUnsupportedOids(ArrayList<Object> obj, boolean updating) throws IOException {
		boolean canSave=true;
		if (updating) {
			try {
				canSave = fontDefInfo.get();
			} catch (InterruptedException | ExecutionException e) {
				logException("NtcipComm", e);
			}
		}
		
		if (canSave) {
			ArrayList<String> current = new ArrayList<>();
			
			for (Object o : obj) {
				if (o.toString().startsWith("This object is not supported by the sign: ")) {
					current.add(o.toString().substring("This object is not supported by the sign: ".length()));
				}
			}
			
			if (!current.isEmpty()) {
				if (!isSignReallyDisconnected()) {
					// New OIDs come first, then the stored ones. Example: new [x] and stored [y]
					// give [x, y]; a repeated OID is not removed.
					Collections.addAll(current, defaultInfo.unsuppOids);
					defaultInfo.unsuppOids = ListConverter.ConvertString.listToFixed(current);
					boardDefaultInfoProvider.saveInfo(defaultInfo);
					logInfo("Updated the unsupported OID list in default info: " + Arrays.asList(defaultInfo.unsuppOids));
				}else {
					logInfo("We are not adding the following suspected bad OIDs to the list in default info because a disconnection occurred and the list may not be accurate: "+Arrays.asList(current));
				}
			}
			
		} else {
			logInfo("We didn't successfully update the default info so we will not store these OIDs.");
		}
	}


	/**
	 * True when any OID in the group begins with the font table prefix; such groups are held back
	 * while another font read is in flight.
	 */
	private boolean isFontRequest(ArrayList<OidObject> objs){
		for (int i=0;i<objs.size();i++) {
			if (objs.get(i).oid.startsWith("1.3.6.1.4.1.1206.4.2.3.3.")) return true;
		}
		return false;
	}


	/**
	 * Runs on the calling thread. verifyConnection may switch transport and throws if no transport
	 * answers; the finally block always clears the flag and completes the future, so waiting
	 * callers wake either way.
	 */
	private void attemptInternalReconnection() throws IOException { 
		reconnecting = true; 

		try {
		// When the quirks forbid reconnecting, the flag stays set and every waiting request fails
		// with DisconnectedException.
		if (quirks.mayWeReconnect()) { 
			logInfo("Attempting to reconnect the transport."); 
			verifyConnection(); 
			logInfo("Successfully reconnected."); 
			remoteClosedUs = false; 
		    
		} else { 
			logInfo("We're disconnected because remote closed us but quirks says we should not attempt a reconnection."); 
		    
		} 

		} finally {
			reconnecting = false;
			reconnection_attempt.complete(null);
		}
	}
 

	/**
	 * Splits a request into groups that each fit one PDU. Probes, and lists that hit one table row
	 * twice when the quirks forbid multi-row requests, go out one object per PDU; otherwise
	 * objects are packed greedily in order by estimated size.
	 */
	private ArrayList<ArrayList<OidObject>> splitRequest(ArrayList<OidObject> objs, PduHandle handle, boolean unsuppObj) throws RequestFailedException {
		ArrayList<ArrayList<OidObject>> batches = new ArrayList<ArrayList<OidObject>>();
		if (( quirks.noMultiTableReqs() && doesReqSpanMultipleTables(objs)) || unsuppObj) { 
			for (int i=0; i<objs.size(); i++) { 
				ArrayList<OidObject> single = new ArrayList<OidObject>(); 
				single.add(objs.get(i)); 
				batches.add(single);
			}
			return batches; 
		} 
			
		// The first group starts at 63 bytes of overhead (20 + 14 + 29), later groups at 34, and
		// each object adds its byteload plus 20.
		int loading = 20+14; // allow for the packet overhead 
		loading+=29;
		ListIterator<OidObject> itr = objs.listIterator(); 
		while (itr.hasNext()){ 
			ArrayList<OidObject> batch = new ArrayList<OidObject>(); 
			
			// An object that alone would reach maxByteload cannot be sent. Example with
			// maxByteload 1200: an object of byteload 1140 at the start of the first group costs
			// 1140 + 20 + 63 = 1223 and throws.
			int nextByteload = objs.get(itr.nextIndex()).byteload+20+(loading);
			
			if (nextByteload >= maxByteload) { 
				throw new RequestFailedException("The potential byteload for "+ objs.get(itr.nextIndex()).desc + " is too large to send in an SNMP request for this sign.");
			}
			// Example with maxByteload 1200 and byteloads 500, 500, 500: the first raises loading
			// to 583, the second to 1103, the third would need 1623, so the group closes with two
			// objects; the next group starts at 34 and takes the third. Because the start check
			// uses >= and this one <=, every group gets at least its first object.
			while(itr.hasNext() && (objs.get(itr.nextIndex()).byteload+20+(loading)) <= maxByteload) {
				OidObject obj = itr.next(); 
				batch.add(obj); 
				loading+=obj.byteload+20 ; 
			} 
			logInfo("Calculated maximum byte load of "+loading+" for request handle: "+handle);
			batches.add(batch); 
			loading = 20+14;
		} 
		return batches; 
	}
 

	/**
	 * Upper bound on a PDU's estimated size; getQuirks raises it to 1472 for one quirk set.
	 */
	int maxByteload = 1200;


	protected void setMaxByteload(int max){
		maxByteload = max;
	}



	/**
	 * True when two different OIDs are equal after dropping their last character. Example: "a.b.1"
	 * and "a.b.2" share "a.b." and match; "a.b.9" and "a.b.10" do not, since only one character is
	 * dropped. The nested loop compares every pair.
	 */
	private boolean doesReqSpanMultipleTables(ArrayList<OidObject> objs) { 
		for (int i=0; i<objs.size(); i++) { 
			String oid = objs.get(i).oid; 
			for (int A=0; A<objs.size(); A++) {
				if(!(objs.get(A).oid.equals(oid))) { 
					if( (objs.get(A).oid.substring(0, objs.get(A).oid.length()-1)).equals(oid.substring(0, oid.length()-1)) ) { 
						logInfo("Found an instance of multi-row in this request, splitting it up into singles."); 
						
						return true; 
					} 
				} 
			} 
		} 
		return false; 
	}
 


	/**
	 * Builds the list request actually sends. An OID in the quirks' unsupported list or in
	 * defaultInfo's stored list is dropped; defaultInfo may still be null before setDefaultInfo.
	 * An OID with a cached or quirk-fixed value is replaced by a placeholder whose description
	 * marks it for local lookup.
	 */
	private ArrayList<OidObject> cleanObjs(ArrayList<OidObject> objs) {
		ArrayList<OidObject> goodOids = new ArrayList<>();
		for (int i=0;i<objs.size();i++) {
			if (!quirks.getUnsupportedOids().contains(objs.get(i).oid) && ( defaultInfo==null || !Arrays.asList(defaultInfo.unsuppOids).contains((objs.get(i).oid)))) {
				// the OID has not been marked as unsupported
				if (temporaryResultsStorage.containsKey(objs.get(i).oid) || quirks.getHardCodedOidValues().containsKey(objs.get(i).oid)) {
					// Type 0 is the string code in the listener's switch, but placeholders skip
					// that switch and take the stored value as it is.
					goodOids.add(new OidObject(objs.get(i).oid, "hard-coded value", 0));
				}else {
					goodOids.add(objs.get(i));
				}
			}
		}
		return goodOids;
	}




	/**
	 * Opens a fresh transport of the current type and the Snmp session over it. Every send goes
	 * through this session, so verifyConnection calls this before any probe; an open transport is
	 * closed first.
	 */
	public void startSession() throws IOException {
		if (transport!=null) 
			transport.close();
		
		switch(transportType) {
		case 2:
			this.transport = new CustomTcpTransportMapping(this);
			logInfo("Creating a TCP Transport");
			break;
		case 3:
			// PMPP binds to the remote address when created, so an unparsable port or unknown host
			// fails here rather than at send time.
			int portNumber = Integer.parseInt(port);
			InetAddress addressValue = InetAddress.getByName(address);
			TcpAddress tcpAddress = new TcpAddress(addressValue, portNumber);			
			this.transport = new CustomPmppTransportMapping(tcpAddress, this);
			logInfo("Creating a PMPP Transport");
			break;
		default: 
			this.transport = new CustomUdpTransportMapping(this);
			logInfo("Created a UDP Transport");
			break;
		}
		logInfo("IP: "+ address + ", Port: " + port);
		this.snmp = new Snmp(transport);
		// listen starts receiving; without it no reply would reach the listeners.
		transport.listen();
	}


	private static final int DEFAULT_RETRIES = 4;

	private static final int DEFAULT_TIMEOUT = 5000;

	
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();


	/**
	 * Builds the target for each send from the current fields, so changes to timeout or retries
	 * apply to the next PDU. SNMP4J resends a PDU up to retries times, waiting timeout
	 * milliseconds each time, before reporting a timeout.
	 */
	private Target getTarget() throws UnknownHostException
	{
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community));

		switch(transportType)
		{
		case 2:
		case 3:
			// TCP transports
			timeout = 30000;
			// TCP and PMPP overwrite the fields themselves, so from the first such send on, values
			// given to setTimeout and setRetries are replaced by 30000 ms and 0 retries.
			numRetries = 0;
			
			int portV = Integer.parseInt(port);
	        InetAddress addressV = InetAddress.getByName(address);
			
			target.setAddress(new TcpAddress(addressV, portV));
			
			break;
		default:
			// UdpAddress parses the "host/port" form.
			target.setAddress(new UdpAddress(address+"/"+port));
			break;
		}
		
		target.setRetries(numRetries);
		target.setTimeout(timeout);
		target.setVersion(SnmpConstants.version1);
		
		return target;
	}


	/** Close the transport, if there is one. */
	public void closeTransport() {
		try {
			if(transport!=null) {
				transport.close();
			}
			logInfo("Closed the transport.");
		} catch (IOException e) {
			logError(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}


	public void setRetries(int numRetries) {
		this.numRetries = numRetries;
	}

	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public int getRetries() { return numRetries; }

	public int getTimeout() { return timeout; }

	
	protected void setMaxInFlightLimit(int limit) {
		maxInFlightLimit = limit;
	}

	
	/**
	 * Acts only while connected: it drops every queued send, clears the flag and reports the
	 * change, so repeated calls report once until verifyConnection sets the flag again.
	 */
	public void handleDisconnection() {
		if(connected) {
			synchronized (snmpReqThread.mainReqQueue) {
				snmpReqThread.mainReqQueue.clear();
			}
			
			logInfo("Letting MessageBoard know we're disconnected.");
			connected = false;
			
			invokeConnectionChanged(false);
		}
		
	}


	// Get number of permanent messages.
	public int getNumPermMsgs() throws IOException {
		// An unsupported object maps to 0 permanent messages.
		int numPermMsg = 0;
		try {
			Object numPermMsgObj = get(ntcipObjs.numPermMsg);
			numPermMsg = (Integer) numPermMsgObj;
		} catch (UnsupportedObjectException e) {
		}
		return numPermMsg;
	}


	// Get graphics info package for the graphics at index 'graphicsIndex'.
	public GraphicsInfoPackage getGraphicInfo(int graphicsIndex) throws IOException {
		// The sentinel from getNumGraphics means the graphics objects are unsupported, so no table
		// read is tried.
		if (getNumGraphics() == -12345)
			return null;
		try {
			ArrayList<Object> graphicsTableInfo = get(ntcipObjs.graphicTable(graphicsIndex));
			return new GraphicsInfoPackage(graphicsTableInfo);
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}


	public int getNumGraphics() throws IOException {
		int numGraphics = -12345;
		try {
			Object numGraphicsObj = get(ntcipObjs.numGraphics);
			numGraphics = (Integer) numGraphicsObj;
		} catch (UnsupportedObjectException e) {
			//XXX:Log an error for numGraphicsObj
		}
		return numGraphics;
	}


	// Defines Alphanumeric or RGB models
	public int getColorScheme() throws IOException {
		// Defaults to 1 when the sign does not support the object.
		int colorScheme = 1;
		try {
			Object colorSchemeObj = get(ntcipObjs.colorScheme);
			colorScheme = (Integer) colorSchemeObj;
		} catch (UnsupportedObjectException e) {
			//instantiated signs with no colorScheme default to 1
		}
		return colorScheme;
	}


	// Get info for the error in message activation.
	public int getActivateMsgErr() throws IOException {
		// An unsupported object maps to error code 0.
		int activateMsgErr = 0;
		try {
			Object activateMsgErrObj = get(ntcipObjs.activateMsgErr);
			activateMsgErr = (Integer) activateMsgErrObj;
		} catch (UnsupportedObjectException e) {
		}
		return activateMsgErr;
	}


	// Number of illumBrightLvl supported by this sign.
	public int getNumIllumBrightLevels() throws IOException {
		// Unsupported objects give 0 levels here and 0 characters in getMaxCharsPerFont.
		int numIllumBrightLevels = 0;
		try {
			Object numIllumBrightLvlObj = get(ntcipObjs.numIllumBrightLvl);
			numIllumBrightLevels = (Integer) numIllumBrightLvlObj;
		} catch (UnsupportedObjectException e) { }
		return numIllumBrightLevels;
	}


	// Maximum number of characters per font.
	public int getMaxCharsPerFont() throws IOException {
		int maxCharsPerFont = 0;
		try {
			Object maxCharsPerFontObj = get(ntcipObjs.maxCharactersPerFont);
			maxCharsPerFont = (Integer) maxCharsPerFontObj;
		} catch (UnsupportedObjectException e) { }
		return maxCharsPerFont;
	}


	// Returns a Character Information Package, containing information of the
	// character at index charIndex in the font at index fontIndex
	public CharInfoPackage getCharInfo(int fontIndex, int charIndex) throws IOException {
		// Returns null when any object of the character row is unsupported.
		CharInfoPackage ret;
		try {
			ret = new CharInfoPackage(get(ntcipObjs.charTable(fontIndex, charIndex)));
		} catch (UnsupportedObjectException e) {
			ret = null;
		}
		return ret;
	}


	/** Returns a Font Information Package, which contains information about the font at fontIndex. */
	public FontInfoPackage getFontInfo(int fontIndex) throws IOException {
		FontInfoPackage f;
		try {
			f = new FontInfoPackage(get(ntcipObjs.fontTable(fontIndex)));
			// A font without a name is treated as undefined.
			if (f.name.isEmpty()) {
				f = null;
			}
		} catch (UnsupportedObjectException e) {
			logError(e.getMessage());
			f = null;
		}
		return f;
	}


	public String getCommunityName() throws IOException {
		String ret;
		try {
			Object retObj = get(ntcipObjs.communityName);
			ret = retObj.toString();
		} catch (UnsupportedObjectException e) {
			ret = "";
			//XXX:Log error here
		}
		return ret;
	}

	public int getStdTimeZone() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.stdTimeZone);
		} catch (UnsupportedObjectException e) {
			ret = 0;
			//XXX:Log error here
		}
		return ret;
	}

	/**
	 * Decodes the supported-tag bitmap. The octet string "80:01" has 5 characters, so (5 + 1) / 3
	 * = 2 bytes, 0x80 and 0x01; bit j is read most significant bit first, so bit 0 ("cb") and bit
	 * 15 ("f2") are set.
	 */
	public String[] getSupportedMultiTags(boolean graphicsSupported) throws IOException {
		try {
			Object tags = get(ntcipObjs.supportedMultiTags);
			String s = tags.toString();
			if(!s.isEmpty()) {
				// convert hex string to bytes
				byte[] dest = new byte[(s.length() + 1) / 3];
				int i = 0;
				for(String part : s.split(":")) {
					dest[i++] = (byte)Integer.parseInt(part, 16);
				}
				// separate bits
				int[] bits = new int[dest.length * 8];
				for(int j = 0; j < bits.length; j++) {
					bits[j] = (dest[j >> 3] >> (7 - (j & 0x7))) & 1;
				}
				// Names in bit order; the table covers 32 bits, so a longer bitmap indexes past it
				// and the general catch below returns an empty array.
				String[] strings = {
						"cb",
						"cf",
						"fl",
						"fo",
						"gn",
						"hc",
						"jl",
						"jp",
						"ms",
						"mv",
						"nl",
						"np",
						"pt",
						"sc",
						"f1",
						"f2",
						"f3",
						"f4",
						"f5",
						"f6",
						"f7",
						"f8",
						"f9",
						"f10",
						"f11",
						"f12",
						"f13",
						"tr",
						"cr",
						"pb",
						"unk1",
						"unk2"
				};
				// put tags into an ArrayList
				ArrayList<String> supportedTags = new ArrayList<>();
				for(int j = 0; j < bits.length; j++) {
					if(bits[j] == 1) {
						supportedTags.add(strings[j]);
					}
				}
				// The graphic tag comes from the caller's flag, not from the bitmap.
				if(graphicsSupported) {
					supportedTags.add("g");
				}
				String[] allTags = new String[supportedTags.size()];
				for(int t=0;t<allTags.length;t++) {
					allTags[t] = supportedTags.get(t);
				}
				return allTags;
			} else {
				return new String[0];
			}
		} catch (UnsupportedObjectException e) {
			// Unsupported or malformed data yields an empty list, while request failures are
			// passed on as IOException.
			return new String[0];
		} catch(IOException e) {
			throw new IOException(e);
		}catch(Exception e) { //oops, didn't expect that
			logError("Something happened in our processing of the supported MULTI tag string: "+e);
			return new String[0];
		}
	}


	/**
	 * Graphics sizes and counts map an unsupported object to the sentinel -12345.
	 */
	public int getGraphicBlockSize() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.graphicBlockSize);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getMaxGraphicSize() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.maxGraphicsSize);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getMaxNumGraphics() throws IOException{
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.maxNumGraphics);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}


	public int getIllumControl() throws IOException {
		int ret = 2;
		try {
			ret = (Integer) get(ntcipObjs.illumCtrl);
		} catch (UnsupportedObjectException e) { /* log probably? */}
		return ret;
	}

	
	/**
	 * A reply of 1 and an unsupported object both yield 3.
	 */
	public int getDefaultPageJustif() throws IOException {
		int defPageJustif = 3;
		try {
			defPageJustif = (Integer)get(ntcipObjs.defaultPageJustification);
			if (defPageJustif == 1) {
				logInfo("OVERWRITING A DEFAULT VALUE: The sign returned 1 for page justification. Storing the default value (3).");
				defPageJustif=3;
			}
		} catch (UnsupportedObjectException e) {
			logInfo("OVERWRITING A DEFAULT VALUE: The sign does not support the page justification object. Storing the default value (3).");
		}
		return defPageJustif;
	}


	public int getDefaultLineJustif() throws IOException {
		int defLineJustif = 3;
		try {
			defLineJustif = (Integer)get(ntcipObjs.defaultLineJustification);
			if (defLineJustif == 1) {
				logInfo("OVERWRITING A DEFAULT VALUE: The sign returned 1 for line justification. Storing the default value (3).");
				defLineJustif=3;
			}
		} catch (UnsupportedObjectException e) {
			logInfo("OVERWRITING A DEFAULT VALUE: The sign does not support the line justification object. Storing the default value (3).");
		}
		return defLineJustif;
	}


	/**
	 * Unsupported objects give font 1 here, 0 for page off time and 30 for page on time below.
	 */
	public int getDefaultFont() throws IOException {
		int defaultFont = 1;
		try {
			defaultFont = (Integer)get(ntcipObjs.defaultFont);
		} catch (UnsupportedObjectException e) { }
		return defaultFont;
	}


	public int getDefaultPageOffTime() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.defaultPageOffTime);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = 0;
		}
		return ret;
	}

	public int getDefaultPageOnTime() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.defaultPageOnTime);
		} catch (UnsupportedObjectException e) {
			ret = 30;
		}
		return ret;
	}

	public int getMaxNumVolatileMessages() throws IOException {
		int numMsgs;
		try {
			numMsgs = (Integer) get(ntcipObjs.maxNumVolatileMsg);
		} catch (UnsupportedObjectException e) {
			numMsgs = 0;
		}
		return numMsgs;
	}

	
	/**
	 * @return the smallest limit between the SNMP max number of messages
	 * and any local restrictions we have programmed for the specific 
	 * sign type. Returns 0 if the maximum number of messages
	 * is unsupported or UnsupportedObjectException is thrown.
	 * @throws IOException
	 */
	public int getMaxNumChangeMessages() throws IOException {
		// Example: the sign reports 50 and the quirks limit 20, giving 20.
		int numMsgs;
		try {
			numMsgs = (Integer) get(ntcipObjs.maxNumChangeMsg);
			numMsgs = Math.min(numMsgs, quirks.getMaxChangeMsgLimit());
		} catch (UnsupportedObjectException e) {
			numMsgs = 0;
		}
		return numMsgs;
	}


	/**
	 * Unsupported sign width and height map to 0.
	 */
	public int getSignWidthPx() throws IOException {
		int width;
		try {
			width = (Integer) get(ntcipObjs.signWidthPx);
		} catch (UnsupportedObjectException e) {
			width = 0;
			logError("NOTE: This sign width (px) object unsupported. Storing as default ("+width+")");
		}
		return width;
	}

	public int getSignHeightPx() throws IOException {
		int height;
		try {
			height = (Integer) get(ntcipObjs.signHeightPx);
		} catch (UnsupportedObjectException e) {
			height = 0;
			logError("NOTE: This sign width (px) object unsupported. Storing as default ("+height+")");
		}
		return height;
	}

	
	public int getSignType() throws IOException {
		int signType;

		// A non-zero quirk value wins without any traffic.
		if( quirks != null && quirks.getSignType() != 0) {
			// A quirk has supplied this value, so just use that.
			signType = quirks.getSignType();
		} else {
			try {
				signType = (Integer) get(ntcipObjs.signType);
			} catch (UnsupportedObjectException e) {
				signType = 134; // Default to a full matrix; 134 is a portable full matrix sign
				logError("NOTE: Sign type object unsupported. Storing as default (full matrix)");
			}
		}
		return signType;
	}

    
	public boolean testing = false;

	
	/**
	 * With useDefaultInfo the stored type is used, but only once basicDefInfo has completed;
	 * before that the answer is "fullmatrix" without touching defaultInfo, which may still be
	 * null.
	 */
	public String getSignTypeConstant(boolean useDefaultInfo) throws IOException {
		int signType;
		if(useDefaultInfo) {
			if(!basicDefInfo.isDone()) return "fullmatrix";
			signType = defaultInfo.signType;
		} else {
			signType = getSignType();
		}
		// Every type other than the two character matrix and the two line matrix codes is treated
		// as full matrix.
		switch (signType) {
			default: return "fullmatrix"; //default to full matrix for any other types
			
			case 4: // character matrix
			case 132: // portable character matrix
				return "charcell";
			
			case 5: // line matrix
			case 133: // portable line matrix
				return "linematrix";
		}
	}

	
	/**
	 * Turns the sign type code into a readable name for the "Sign Type" configuration variable;
	 * unknown codes give "Unknown".
	 */
	private String getSignTypePrettyPrinted() throws IOException {
		switch (getSignType()) {
			default: return "Unknown";
			
			case 1:
				return "Other (refer to device manual)";
			
			case 2:
				return "Blank-Out Sign";
				
			case 3:
				return "Changeable Message Sign";
				
			case 4:
				return "Variable Message Sign - Character Matrix Setup";
				
			case 5:
				return "Variable Message Sign, Line Matrix Setup";
				
			case 6:
				return "Variable Message Sign, Full Matrix Setup";
				
			case 129:
				return "Portable, Other (refer to device manual)";
				
			case 130:
				return "Portable Blank-Out Sign";
				
			case 131:
				return "Portable Changeable Message Sign";
				
			case 132:
				return "Portable Variable Message Sign - Character Matrix Setup";
				
			case 133:
				return "Portable Variable Message Sign, Line Matrix Setup";
				
			case 134:
				return "Portable Variable Message Sign, Full Matrix Setup";
		}
	}


	/**
	 * Pixel test, pixel failure rows, free memory, light output, photocell level and uptime all
	 * map an unsupported object to the sentinel -12345.
	 */
	public int getPixTestActiv() throws IOException {

		int ret;
		try {
			Object retObj = get(ntcipObjs.pixTestActivation);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getNumRowsPixFailTable() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.numRowsPixFailTable);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}


	public int getFreeBytesVolatileMemory() throws IOException {
		int ret;
		try {
			Object retObj = get(ntcipObjs.freeBytesVolatileMem);
			ret = (Integer) retObj;
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getFreeBytesChangeMemory() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.freeBytesChangeMem);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}


	public int getStatIllumLightOut() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.illumLightOutput);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	public int getMaxIllumPhotoLvl() throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.maxIllumPhotocellLvl);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}


	public long getSysUptime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.sysUptime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}


	private boolean gpsFieldsUnsupported = false;

	/**
	 * Once either coordinate came back as the sentinel, later calls return the fixed no-fix
	 * position with uncertainty 0 without asking the sign.
	 */
	public GpsPosition getPosition() throws IOException {
		if(gpsFieldsUnsupported)
			return new GpsPosition(-1000,-1000,0);
		try {
			int rawLat = (Integer) get(ntcipObjs.gpsPositionLatitude);
			int rawLon = (Integer) get(ntcipObjs.gpsPositionLongitude);
			
			if(rawLat == -12345 || rawLon == -12345)
				gpsFieldsUnsupported = true;
			
			// Raw values are millionths of a degree: 45123456 becomes 45.123456.
			double latitude = rawLat/1000000.0;
			double longitude = rawLon/1000000.0;

			double uncertainty = quirks.getUncertainty();
			
			// Check for out-of-range or unsupported values, meaning no GPS fix.
			if(latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180 || rawLat == -12345 || rawLon == -12345) {
				// Out-of-range coordinates or sentinels give -1000, -1000 with the large
				// uncertainty constant.
				logInfo("Setting GPS position as no fix.");
				latitude = -1000;
				longitude = -1000;
				uncertainty = 20015086.79602057;
			}

			return new GpsPosition(latitude,longitude,uncertainty);
		} catch (UnsupportedObjectException e) {
			return new GpsPosition(-1000,-1000,0);
		}
	}

	
	/**
	 * Every IOException, including timeouts and failed disconnection checks, becomes the sentinel,
	 * which isSignReallyDisconnected and verifyConnection test for.
	 */
	public long getGlobalTime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.globalTime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		} catch (IOException e){
			ret = -12345;
		}
		return ret;
	}

	public long getLocalTime() throws IOException {
		long ret;
		try {
			ret = (Long) get(ntcipObjs.localTime);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		} catch (IOException e){
			ret = -12345;
		}
		return ret;
	}

	/**
	 * An unsupported voltage object gives the sentinel, which callers pass on unchanged.
	 */
	public int getSignVolts() throws IOException {
		int signVolts;
		try {
			signVolts = (Integer) get(ntcipObjs.signVolts);
		} catch (UnsupportedObjectException e) {
			signVolts = -12345;
		}
		return signVolts;
	}

	public String getPowerSource() throws IOException {
		String powerSrc;
		try {
			// Codes 1 to 7 map to names; any other code or an unsupported object gives "N/A".
			switch((Integer) get(ntcipObjs.powerSource))
			{
				case 1: powerSrc = "Other"; break;
				case 2: powerSrc = "Power shut down"; break;
				case 3: powerSrc = "No sign power"; break;
				case 4: powerSrc = "AC line"; break;
				case 5: powerSrc = "Generator"; break;
				case 6: powerSrc = "Solar"; break;
				case 7: powerSrc = "Battery UPS"; break;
				default: powerSrc = "N/A"; break;
			}
		} catch (UnsupportedObjectException e) {
			powerSrc = "N/A";
		}
		return powerSrc;
	}

	
	public String getMsgString(int memType, int msgNum) throws IOException {
		String msgString;
		try {
			// Index 2 of a message table row is the MULTI string, as defineAndStoreMessage writes
			// it.
			msgString = get(ntcipObjs.messageTable(memType, msgNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			msgString="";
		}
		return msgString;
	}

	public int getTemperature() throws IOException {
		int temp;
		try {
			// Reports the larger of the first temperature sensor reading and the minimum housing
			// temperature.
			int sensorTemp = (Integer) get(ntcipObjs.tempTable(1)[2]);
			int housingTemp = (Integer) get(ntcipObjs.minTempSignHousing);
			if (sensorTemp>housingTemp) {
				temp=sensorTemp;
			}
			else {
				temp=housingTemp;
			}
		} catch (UnsupportedObjectException e) {
			temp = -12345;
		}
		return temp;
	}

	/**
	 * Beacon, owner, status and font table reads below each read one column of one row and map an
	 * unsupported object to the sentinel or "".
	 */
	public int getBeaconStatus(int memType, int msgNum) throws IOException {
		int beaconStat;
		try {
			beaconStat = (Integer) get(ntcipObjs.messageTable(memType, msgNum)[5]);
		} catch (UnsupportedObjectException e) {
			beaconStat = -12345;
		}
		return beaconStat;
	}

	public String getMsgOwner(int memType, int msgNum) throws IOException {
		String owner;
		try {
			owner = get(ntcipObjs.messageTable(memType, msgNum)[3]).toString();
		} catch (UnsupportedObjectException e) {
			owner = "";
		}
		return owner;
	}

	public int getFontStatus(int fontNum) throws IOException {
		int fontStatus;
		try {
			fontStatus = (Integer) get(ntcipObjs.fontTable(fontNum)[7]);
		} catch (UnsupportedObjectException e) {
			fontStatus = -12345;
		}
		return fontStatus;
	}

	public String getMessageTableSource() throws IOException {
		String msgTableSource;
		try {
			msgTableSource = get(ntcipObjs.msgTableSource).toString();
		} catch (UnsupportedObjectException e) {
			msgTableSource = "";
		}
		return msgTableSource;
	}

	
	public String getFontName(int fontNum) throws IOException {
		String fontName;
		try {
			fontName = get(ntcipObjs.fontTable(fontNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			fontName = "";
		}
		return fontName;
	}

	
	public int getFontHeight(int fontNum) throws IOException {
		int fontHeight;
		try {
			fontHeight = (Integer) get(ntcipObjs.fontTable(fontNum)[3]);
		} catch (UnsupportedObjectException e) {
			fontHeight = -12345;
		}
		return fontHeight;
	}

	
	/**
	 * The character bitmap is returned as the octet string text of the reply.
	 */
	public String getCharBitmap(int fontIndex, int ascii) throws IOException {
		String ret;
		try {
			ret = get(ntcipObjs.charTable(fontIndex, ascii)[2]).toString();
		} catch (UnsupportedObjectException e) {
			ret = "";
		}
		return ret;
	}

	
	public int getCharWidth(int fontIndex, int ascii) throws IOException {
		int ret;
		try {
			ret = (Integer) get(ntcipObjs.charTable(fontIndex, ascii)[1]);
		} catch (UnsupportedObjectException e) {
			ret = -12345;
		}
		return ret;
	}

	
	public int getMsgStatus(int msgMemType, int msgNum) throws IOException {
		int msgStatus;
		try {
			msgStatus = (Integer) get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		} catch (UnsupportedObjectException e) {
			msgStatus = -12345;
		}
		return msgStatus;
	}


	public int getGraphicStatus(int index) throws IOException {
		int graphicStatus;
		try {
			graphicStatus = (Integer) get(ntcipObjs.graphicTable(index)[9]);
		} catch (UnsupportedObjectException e) {
			graphicStatus = -12345;
		}
		return graphicStatus;
	}


	/**
	 * Reads one bitmap block of a graphic row; constructBitmapImage calls it block by block.
	 */
	@SuppressWarnings("unused")
	private String getGraphicBitmapBlock(int graphicNum, int i) throws IOException {
		String graphicBitMap;
		try {
			graphicBitMap = get(ntcipObjs.graphicsBitmapTable(graphicNum,i)[2]).toString();
		} catch (UnsupportedObjectException e) {
			graphicBitMap = "";
		}	
		return graphicBitMap;
	}

	
	/**
	 * Returns null, not an empty set, when no tags are stored.
	 */
	public Set<String> getDefaultSupportedMultiTags() {
		Set<String> returnVal = null;
		if(defaultInfo != null 
			&& defaultInfo.supportedMultiTags != null
			&& defaultInfo.supportedMultiTags.length > 0) {
			returnVal = new HashSet<String>(Arrays.asList(defaultInfo.supportedMultiTags));
		}
		return returnVal;
	}
 //Can be used if several getRequest-type methods need to access the same result.

	public ArrayList<String> fontList = new ArrayList<String>();


	
	/**
	 * Each access code from 1 to 15 maps to a fixed description; anything else or an unsupported
	 * object gives "Unknown".
	 */
	private String getSignAccess() throws IOException {
		try {
			switch ((Integer) get(ntcipObjs.signAccess)) {
				case 1:
					return "Other";
				case 2:
					return "Walk-in";
				case 3:
					return "Other, Walk-in";
				case 4:
					return "Rear";
				case 5:
					return "Rear, Other";
				case 6:
					return "Rear, Walk-in";
				case 7:
					return "Rear, Walk-in, Other";
				case 8:
					return "Front";
				case 9:
					return "Front, Other";
				case 10:
					return "Front, Walk-in";
				case 11:
					return "Front, Walk-in, Other";
				case 12:
					return "Front, Rear";
				case 13:
					return "Front, Rear, Other";
				case 14:
					return "Front, Rear, Walk-in";
				case 15:
					return "Front, Rear, Walk-in, Other";
				default:
					return "Unknown";
			}	
		} catch (UnsupportedObjectException e) {
			return "Unknown";
		}	
	}

	
	
	
	/**
	 * Completes basicDefInfo with minimal limits so requests gated on it can run without a sign.
	 */
	public boolean testSetup() {
		basicDefInfo.complete(true);
		defaultInfo = new NtcipBoardDefaultInfo();
		defaultInfo.maxChangeMsgs = 100;
		defaultInfo.maxVolatileMsgs = 100;
		return true;
	}

	protected void setDefaultInfo() throws IOException {
		// Look up the stored default info for this make, model and version.
		// If several font sets are stored, find the one whose fonts all exist on the unit;
		// if none match, store a copy under a new font set id.
		// If nothing is stored, request the basic default info from the unit and store it.
		String id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version;
		// The key is quoted, so characters in the make, model or version that have regex meaning
		// are matched literally. The provider is expected to return every
		// stored entry for this make, model and version, across font set ids.
		Pattern p = Pattern.compile(Pattern.quote(id));

		// Every stored entry whose key contains make::::model::::version counts, so the size tells
		// whether several font sets exist for this type.
		List<NtcipBoardDefaultInfo> defaultInfoResults = boardDefaultInfoProvider.getDefaultInfo(p);
		if (defaultInfoResults.size() == 1) {
			defaultInfo = defaultInfoResults.get(0);
			logInfo("Using stored default board information: " + defaultInfo.toString());
		} else if (defaultInfoResults.size() > 1) {
			// With several font sets and none confirmed for this unit, the sets are tried from the
			// most fonts to the fewest; the first whose every font number has a non-empty name on
			// the unit is chosen and reported through invokeFontSetId.
			if (unitData.fontSetId == 0) {
				HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
				// Looks up font set ids 1 to the number of results and records how many valid
				// fonts each holds.
				for (int i = 1; i <= defaultInfoResults.size(); i++) {
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + i;
					NtcipBoardDefaultInfo tdi = boardDefaultInfoProvider.getDefaultInfo(id);
					map.put(tdi.fontSetId, tdi.validFontNums.length);
				}
				// Descending by font count. Example: set 1 with 5 fonts and set 2 with 8 fonts are
				// tried as 2, then 1.
				LinkedHashMap<Integer, Integer> sorted =
						map.entrySet().stream()
						.sorted(Collections.reverseOrder((e1, e2) -> e1.getValue().compareTo(e2.getValue())))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
				
				mainLoop:
				for (Integer i : sorted.keySet()) {
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + i;
					int set[] = boardDefaultInfoProvider.getDefaultInfo(id).validFontNums;
					boolean match = false;
					for (int j = 0; j < set.length; j++) {
		    			// Clearing the cache makes each name come from the sign rather than from a
		    			// cached reply.
		    			temporaryResultsStorage.clear();
		    			match = true;
		    			try {
		    				// An empty name or an unsupported object means the font is missing,
		    				// and the whole set is skipped. A set with no font numbers never
		    				// enters this loop, so match stays false and it is skipped too.
		    				if (!get(ntcipObjs.fontTable(set[j])[2]).equals("")) {
		    					continue;
		    				} else {
		    					match = false;
		    				}
		    			} catch (UnsupportedObjectException e) {
		    				match = false;
		    			}
		    			if (!match) {
		    				logInfo("Font set " + i + " is not a match." );
		    				continue mainLoop;
		    			}
					}
	    			if (match) {
		    			logInfo("We matched this unit's font set to font set " + i);
		    			invokeFontSetId(i);
		    			defaultInfo = boardDefaultInfoProvider.getDefaultInfo(id);						
		    			break;
		    		}
	    			logInfo("Font set " + i + " is not a match." );
				}
					
				// No stored set matched: a new set one above the highest id is stored as a copy of
				// the first result with empty font lists, which the font step below fills.
				if (defaultInfo == null) {
					// Example: stored ids 1 and 2 with no match give id 3.
					int num = sorted.entrySet().stream().max(Map.Entry.comparingByKey(Integer::compareTo)).get().getKey();
					num++;
					id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + num;
					NtcipBoardDefaultInfo newDI = new NtcipBoardDefaultInfo(defaultInfoResults.get(0), id);
					invokeFontSetId(num);
					newDI.fontSetId = num;
					newDI.validFontNums = new int[0];
					newDI.fontList = new String[0];
					boardDefaultInfoProvider.saveInfo(newDI);
					defaultInfo = newDI;
					logInfo("Storing basic default information for the sign based on information we've copied from another sign with the same make, model and version: " + defaultInfo.toString());
				}
				
			} else {
				// A font set already confirmed for this unit is loaded directly.
				id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + unitData.fontSetId;				
				defaultInfo = boardDefaultInfoProvider.getDefaultInfo(id);
				logInfo("Using stored default board information with a confirmed font set(" + unitData.fontSetId + "): " + defaultInfo.toString());
			}
		} else {
			// Nothing stored for this type: every basic value is read from the sign and saved as
			// font set 1.
			logInfo("No default information stored for this board type. Requesting basic default information.");
			int num;
			HashMap<String, Object> h = new HashMap<String, Object>();
			h.put("manufacturer", quirks.manufacturer);
			h.put("model", quirks.model);
			h.put("softwareVersion", quirks.version);
			h.put("fontSetId", 1);
			invokeFontSetId(1);
			h.put("signType", getSignType());
			h.put("signHeightPx", getSignHeightPx());
			h.put("signWidthPx", getSignWidthPx());
			h.put("charCellWidthPx", getCharCellWidth());
			h.put("charCellHeightPx", charCellHeight);
			h.put("maxChangeMsgs", getMaxNumChangeMessages());
			h.put("maxVolatileMsgs", getMaxNumVolatileMessages());
			h.put("numPermMsgs", getNumPermMsgs());
			h.put("colorScheme", getColorScheme());
			h.put("defPageOnTime", getDefaultPageOnTime());
			h.put("defPageOffTime", getDefaultPageOffTime());
			h.put("defFont", getDefaultFont());
			h.put("defLineJust", getDefaultLineJustif());
			h.put("defPageJust", getDefaultPageJustif());
			h.put("brightnessManualModeType", getIllumControl());
			boolean graphicsSupported;
			// Graphics count as supported only when the sign reports a graphics count and is not a
			// character matrix sign; signType was set by connect before this runs.
			if ((num = getMaxNumGraphics()) != -12345 && !signType.equals("charcell")) {
				graphicsSupported = true;
				h.put("graphicsSupported", graphicsSupported);
				h.put("maxNumGraphics", num);
				h.put("maxGraphicSize", getMaxGraphicSize());
				h.put("maxGraphicBitmapBlockSize", getGraphicBlockSize());
			} else {
				graphicsSupported = false;
				h.put("graphicsSupported", graphicsSupported);
				h.put("maxNumGraphics", "0");
				h.put("maxGraphicSize", "0");
				h.put("maxGraphicBitmapBlockSize", "0");
			}
			h.put("supportedMultiTags", getSupportedMultiTags(graphicsSupported));
			h.put("unsuppOids", ListConverter.ConvertString.listToFixed(quirks.getUnsupportedOids()));
			defaultInfo = new NtcipBoardDefaultInfo(h);
			boardDefaultInfoProvider.saveInfo(defaultInfo);
		}
		// Releases requests that need only basic info before the slower font scan starts.
		basicDefInfo.complete(true);
		logInfo("Released the methods waiting on basic default info.");
		
		// Font numbers are computed only when the stored entry has none, using known quirk font
		// numbers when available; getValidFontNums also fills fontList, which is copied right
		// after.
		if (defaultInfo.validFontNums == null || defaultInfo.validFontNums.length == 0) {
			defaultInfo.validFontNums = getValidFontNums(true, false);
			defaultInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
			boardDefaultInfoProvider.saveInfo(defaultInfo);
		}
		// Releases the font-dependent requests.
		fontDefInfo.complete(true);     
		logInfo("Released the methods waiting on font default info.");

	}


	/**
	 * Rebuilds the font data under a new font set id after a font read failed. Both gates are
	 * replaced with incomplete futures first, so gated requests answer busy until the scan ends;
	 * then new digest and description requests are sent.
	 */
	private void correctValidFontNums() throws IOException {
		basicDefInfo = new CompletableFuture<Boolean>();
		fontDefInfo = new CompletableFuture<Boolean>();
		// Example: font set 2 becomes 3. The new entry copies the old one with an empty font list
		// and with font numbers read from the sign, ignoring quirk font numbers.
		int num = defaultInfo.fontSetId;
		num++;
		String id = quirks.manufacturer + "::::" + quirks.model + "::::" + quirks.version + "::::" + num;
		defaultInfo.fontList = new String[0];
		NtcipBoardDefaultInfo newInfo = new NtcipBoardDefaultInfo(defaultInfo, id);
		invokeFontSetId(num);
		newInfo.fontSetId = num;
		newInfo.validFontNums = getValidFontNums(false, true);
		newInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
		boardDefaultInfoProvider.saveInfo(newInfo);
		defaultInfo = newInfo;

		basicDefInfo.complete(true);
		fontDefInfo.complete(true);
		
		try {
			requestFontsDigest();
			requestFontsDescription(false);
		} catch (IOException e) {
			logError(e.getMessage());
		}
		
	}

	
	/**
	 * Set when getQuirks had to read make, model and version from the sign, so request 20 answers
	 * from quirks instead of reading them again.
	 */
	boolean alreadyVerifiedBaseUnitData = false;
 //Set once the base unit data has been read from the unit.
	
	public NtcipQuirks getQuirks() throws IOException {
		logInfo("***METHOD CALL***");
		String make = "";
		String model = "";
		String version = "";
		// Stored make, model and version are used only when all three are non-empty; otherwise all
		// three are read from the sign.
		if (unitData != null && unitData.manufacturer != null && unitData.model != null && unitData.version != null && !unitData.manufacturer.isEmpty() && !unitData.model.isEmpty() && !unitData.version.isEmpty()) {
			make = unitData.manufacturer;
			model = unitData.model;
			version = unitData.version;
		} else {
			ArrayList<Object> o = getBaseNtcipUnitData();
			make = o.get(0).toString();
			model = o.get(1).toString();
			version = o.get(2).toString();
			alreadyVerifiedBaseUnitData = true;
		}
		
		//First check for any quirk packages that should be used on every unit made by that manufacturer.
		if (make.equalsIgnoreCase("Solar Technology, Inc.")) {
			// Quirk classes are chosen from broadest to most specific: make, then model, then
			// exact version. A more specific match replaces the broader one, and an unmatched
			// model or version keeps the broader one.
			quirks = new NtcipSolartechQuirks(make, model, version);
			//Then check for the model
			if (model.equalsIgnoreCase("TRAFIX")) {
				quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks(make, model, version);
				//Then for the version
				if (version.startsWith("TRAFIX-3")) {
					quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix3Quirks(make, model, version);
					// This quirk set also raises the PDU size limit used by splitRequest.
					setMaxByteload(1472);
					logInfo("Setting up this client with Solartech TRAFIX version 3 quirks.");
				} else if (version.startsWith("TRAFIX-1")) {
					quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix1Quirks(make, model, version);
					// This quirk set also raises the timeout from the default 5000 ms to 10000 ms.
					setTimeout(10000);
					logInfo("Setting up this client with Solartech TRAFIX version 1 quirks.");
				} else {
					logInfo("Couldn't find a match on the version " + version + ". Using base Solartech TRAFIX quirks.");
				}
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Solartech quirks.");
			}
		} else if (make.equalsIgnoreCase("Signalisation VER-MAC Inc.") || make.equalsIgnoreCase("Signalisation Ver-Mac Inc")) {
			quirks = new NtcipVermacQuirks(make, model, version);
			//Then check for the model
			if (model.equalsIgnoreCase("TMG")) {
				//Then for the version
				if (version.equals("1.24, 1.43")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks.NtcipVermacTMG124_143Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMG124_143Quirks");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacTMGQuirks");
				}
			} else if (model.equalsIgnoreCase("TMG VMS")) {
				if (version.equals("2.75, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS275_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS275_225Quirks");
				} else if (version.equals("2.86, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS286_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS286_225Quirks");
				} else if (version.equals("2.89, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS289_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS289_225Quirks");
				} else if (version.equals("2.114, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2114_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS2114_225Quirks.");
				} else if (version.equals("2.153, 2.25")) {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2153_225Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacTMGVMS2153_225Quirks.");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacTMGVMSQuirks");
				}
			} else if (model.equalsIgnoreCase("Ver-Mac/SignCore (tm)")) {
				if (version.equals("20101007 - v6.80.15")) {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20101007v68015Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacSignCoretm20101007v68015Quirks");
				} else if (version.equals("20120225 - v9.70.00")) {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20120225v97000Quirks(make, model, version);
					logInfo("Setting up this client with NtcipVermacSignCoretm20120225v97000Quirks");
				} else {
					quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks(make, model, version);
					logInfo("Couldn't find a match on the version " + version + ". Using base NtcipVermacSignCoretmQuirks");
				}
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Vermac quirks.");
			}
		} else if (make.equalsIgnoreCase("Wanco, Inc.")) {
			quirks = new NtcipWancoQuirks(make, model, version);
			//Then check for other model-version quirks.
			if (model.equalsIgnoreCase("XyberteX.com")) {
				quirks = new NtcipWancoQuirks.NtcipWancoXyberteXQuirks(make, model, version);
				logInfo("Setting up this client with Wanco XyberteX quirks.");
			} else if (model.equalsIgnoreCase("LP-STANDARD-V001")) {
				quirks = new NtcipWancoQuirks.NtcipWancoLPSTANDARDV001Quirks(make, model, version);
				logInfo("Setting up this client with Wanco LP-STANDARD-V001 quirks.");
			} else {
				logInfo("Couldn't find a match on the model " + model + ". Using base Wanco quirks.");
			}
		} else if (make.equalsIgnoreCase("American Signal")) {
			quirks = new NtcipAmericanSignalQuirks(make, model, version);
		} else {
			// Unknown makes get the base quirks.
			logInfo("We don't yet have quirks set up for this manufacturer. Using the defaults.");
			quirks = new NtcipQuirks(make, model, version);
		}
		return quirks;
	}


	public void setQuirks(NtcipQuirks q) {
		quirks = q;
	}

	
	////////
	//Codes for the requests that can be made of the unit.
	////////
	
	protected final int REQUEST_BATTERY_VOLTAGE = 0;

	/**
	 * requestIn switches on these same numbers as literals rather than on these fields.
	 */
	protected final int REQUEST_CONFIGURATION_VARIABLE = 1;

	protected final int REQUEST_CURRENTLY_DISPLAYING_MESSAGE = 2;

	protected final int REQUEST_LIBRARY_LIST = 3;

	protected final int REQUEST_MESSAGE = 4;

	protected final int REQUEST_OPERATING_STATUS = 5;

	protected final int REQUEST_POSITION = 6;

	protected final int REQUEST_PHOTOCELL_LEVEL = 7;

	protected final int REQUEST_TEMPERATURE = 8;

	protected final int REQUEST_UPTIME = 9;

	protected final int REQUEST_DISPLAY_PARAMATERS = 10;

	protected final int REQUEST_FONT_LIST = 11;

	protected final int REQUEST_MULTI_FONT = 12;

	protected final int REQUEST_CURRENT_TIME = 13;

	protected final int REQUEST_FLASHING_BEACONS_STATUS = 14;

	protected final int REQUEST_FONTS_DIGEST = 15;

	protected final int REQUEST_FONTS_DESCRIPTION = 16;

	protected final int REQUEST_FONT = 17;

	protected final int REQUEST_DEFAULT_MESSAGE = 18;

	protected final int REBOOT_UNIT = 19;

	protected final int REQUEST_BASE_NTCIP_UNIT_DATA = 20;

	protected final int REQUEST_MESSAGE_BOARD_TYPE = 21;


	/**
	 * MULTI text per slot title "NTCIP Library-<memType>-<slot>", filled by getLibraryList and
	 * updated by putMessage and deleteMessage; guarded by its own monitor.
	 */
	private volatile HashMap<String, String> messages = new HashMap<>(150);

	
	/**
	 * System.currentTimeMillis at the end of the last working and graphics library scans, reported
	 * through configuration variables.
	 */
	protected long ntcip_library_last_updated_time;

	protected long ntcip_graphics_library_last_updated_time;


	/**
	 * Runs one numbered request and answers only through the invoke callbacks. When not connected,
	 * status 254 is reported at once but the request is still attempted. Each call gets a new
	 * single-thread executor, so requests run concurrently and the caller does not wait.
	 */
	public void requestIn(int request_type, Object... args)
	{
		if (!connected)
		{
			// It's okay to do this directly (not on a thread) because
			// it just quickly sends out a String response - it does
			// not make a query to the board and therefore does not
			// block waiting in a synchronous manner for a response.
			invokeOperationStatus(0, 254);
		}
		Executors.newSingleThreadExecutor().submit(() -> {
			String value = "";
			try
			{
				// Gate: codes 1, 10 and 21 need basic default info, and codes 5, 11, 12, 15, 16
				// and 17 need font info as well; otherwise status 4 is reported and nothing else
				// is done.
				switch (request_type)
				{
					// These are request in for which we need basic definition
					// information before proceeding
					case 1:
					case 10:
					case 21:
						if (!basicDefInfo.isDone())
						{
							invokeOperationStatus(0, 4);
							return;
						}
						break;
					
					// These are request in for which we need both basic
					// definition and font information before proceeding
					case 5:
					case 11:
					case 12:
					case 15:
					case 16:
					case 17:
						if (!basicDefInfo.isDone() || !fontDefInfo.isDone()) {
							invokeOperationStatus(0, 4);
							return;
						}
				}
				
				switch (request_type)
				{
					case 0:
					{
						// A sentinel voltage is passed on unchanged and the power source is not
						// reported.
						int sign_volts = getSignVolts();
						if (sign_volts == -12345)
						{
							invokeBatteryVoltage(sign_volts);
							return;
						}
						// Hundredths of a volt: 1275 becomes 12.75 V.
						double volts = sign_volts / 100.0;
						invokeBatteryVoltage(volts);
						value = getPowerSource();
						invokeConfigurationVariable("Power Source", value);
						break;
					}
					case 1:
					{

						String id = args[0].toString();

						// Most identifiers are answered from defaultInfo or fixed text; only the
						// power source, pixel test, sign type, access and default color and flash
						// entries cause reads.
						if (id.equals("MULTI Page On Time")
								|| id.equals("Default Page On Time"))
						{
							value = defaultInfo.defaultPageOnTime + "";
						}
						else if (id.equals("MULTI Page Off Time")
								|| id.equals("Default Page Off Time"))
						{
							value = defaultInfo.defaultPageOffTime + "";
						}
						else if (id.equals("MULTI Font")
								|| id.equals("Default Font"))
						{
							value = defaultInfo.defaultFont + "";
						}
						else if (id.equals("MULTI Justification Line")
								|| id.equals("Default Line Justification"))
						{
							value = defaultInfo.defaultLineJustification + "";
						}
						else if (id.equals("MULTI Justification Page")
								|| id.equals("Default Page Justification"))
						{
							value = defaultInfo.defaultPageJustification + "";
						}
						else if (id.equals("Module Row Count"))
						{
							value = "1";
						}
						else if (id.equals("Modules Per Row"))
						{
							value = "1";
						}
						else if (id.equals("Compass Reading"))
						{
							value = "N/A";
						}
						else if (id.equals("Can Upgrade FPGA"))
						{
							value = "false";
						}
						else if (id.equals("EMS Data Available"))
						{
							value = "false";
						}
						else if (id.equals("Display Intensity Override"))
						{
							value = "-1";
						}
						else if (id.equals("Scrolling Enabled"))
						{
							value = "true";
						}
						else if (id.equals("Power Source"))
						{
							value = getPowerSource() + "";
						}
						else if (id.equals("Request Pixel Failure Data Available"))
						{
							// Pixel failure data counts as available only when the failure table
							// reports more than 0 rows; the sentinel is not above 0.
							value = "false";
							if (getNumRowsPixFailTable() > 0)
								value = "true";
						}
						else if (id.equals("Modules Can Do Pixel Failure Detection"))
						{
							value = "false";
							if (getPixTestActiv() != -1)
								value = "true";
						}
						else if (id.equals("Incremental Pixel Failure Detection Mode"))
						{
							value = "off";
						}
						else if (id.equals("Manufacturer"))
						{
							value = quirks.manufacturer;
						}
						else if (id.equals("Model"))
						{
							value = quirks.model;
						}
						else if (id.equals("Version"))
						{
							value = quirks.version;
						}
						else if (id.equals("Sign Type"))
						{
							value = getSignTypePrettyPrinted();
						}
						else if (id.equals("Sign Access"))
						{
							value = getSignAccess();
						}
						else if (id.equals("Default Background Color"))
						{
							value = get(ntcipObjs.defaultBackgroundColor).toString();
						}
						else if (id.equals("Default Foreground Color"))
						{
							value = get(ntcipObjs.defaultForegroundColor).toString();
						}
						else if (id.equals("Default Flash On Time"))
						{
							value = get(ntcipObjs.defaultFlashOnTime).toString();
						}
						else if (id.equals("Default Flash Off Time"))
						{
							value = get(ntcipObjs.defaultFlashOffTime).toString();
						}
						else if (id.equals("Font Info"))
						{
							// Checked here because code 1 is gated only on basic info.
							try
							{
								if (!fontDefInfo.isDone())
								{
									invokeOperationStatus(0, 4);
									return;
								}
								StringBuilder sb = new StringBuilder();
								// One "number::::name~" entry per valid font. Example: fonts 1 and
								// 3 named A and B give "1::::A~3::::B~".
								for (int i = 0; i < defaultInfo.validFontNums.length; i++)
									sb.append(defaultInfo.validFontNums[i] + "::::" + defaultInfo.fontList[i] + "~");
								value = sb.toString();
							}
							catch (Exception e)
							{
								throw new IOException("Problem compiling font information. " + e);
							}
						}
						else if (id.equals("NTCIP Library Cache Update Time"))
						{
							value = ntcip_library_last_updated_time + "";
						}
						else if (id.equals("NTCIP Graphics Library Cache Update Time"))
						{
							value = ntcip_graphics_library_last_updated_time + "";
						}
						else if (id.startsWith("NTCIP-default-change"))
						{
							// Split the id string into its subparts using the
							// delimiter "::::"
							boolean result = false;
							// Format "NTCIP-default-change::::<name>::::<value>". Example:
							// "NTCIP-default-change::::Default Font::::3" writes 3 to the default
							// font and answers "success"; an unknown name, a bad number or a
							// failed write answers "failure".
							try
							{
								String[] parts = id.split("::::");
								if (parts[1].startsWith("Default Background Color"))
									result = set(ntcipObjs.defaultBackgroundColor, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Foreground Color"))
									result = set(ntcipObjs.defaultForegroundColor, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Flash On Time"))
									result = set(ntcipObjs.defaultFlashOnTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Flash Off Time"))
									result = set(ntcipObjs.defaultFlashOffTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Font"))
									result = set(ntcipObjs.defaultFont, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Line Justification"))
									result = set(ntcipObjs.defaultLineJustification, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page Justification"))
									result = set(ntcipObjs.defaultPageJustification, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page On Time"))
									result = set(ntcipObjs.defaultPageOnTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page Off Time"))
									result = set(ntcipObjs.defaultPageOffTime, Integer.parseInt(parts[2]));
							}
							catch (Exception e)
							{
								logError(e.getMessage());
							}
							if (result)
							{
								value = "success";
							}
							else
							{
								value = "failure";
							}
						}
						else
						{
							value = "";
						}

						invokeConfigurationVariable(id, value);
						logInfo("Responded to a request for " + id + " by invoking with: " + value);
						break;

					}
					case 2:
					{
						// The message table source names the active message's memory type and
						// slot; its MULTI text is then read from that row.
						MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
						MultiString     ms  = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString());
						invokeNowPlaying(0, new Message(ms, ms.getTitle(), 255));
						break;
					}
					case 3:
					{
						
						String libraryName = args[0].toString();
						String[] messageList = getLibraryList(libraryName);

						// The cached and empty library names are reported under "Working".
						if (libraryName.equals("NTCIP Cached") || libraryName.equals("") || libraryName == null)
						{
							// The full list is invoked under the "Working" library.
							invokeMessageList("Working", messageList);
						}
						else
						{
							invokeMessageList(libraryName, messageList);
						}
						break;
					}
					case 4:
					{
						String libraryName = args[0].toString();
						String messageName = args[1].toString();
						Message message = null;
						String msg = "";

						if (libraryName.equals("NTCIP-Graphic-"))
						{
							// The graphic number follows the "::::" delimiter
							// in the message name.
							int graphicNum = Integer.parseInt(messageName.split("::::")[1]);
							// A graphic that cannot be read leaves message null, so the lookups
							// below decide.
							Image img = constructBitmapImage(graphicNum);
							if (img != null)
							{
								message = new Message(new Image(img), messageName, 255);
							}
						}
						
						// Row 255 of memory type 7 is read for the blank message.
						if (messageName.equals("_blank"))
						{
							// "_blank" is a special message name for the blank
							// message.
							msg = getMsgString(7, 255);
						}
						else if (messages.containsKey(messageName))
						{
							msg = messages.get(messageName);
						}
						else if (messageName.startsWith("NTCIP Library-"))
						{
							String s = messageName;
							// Example: "NTCIP Library-3-12" gives memory type 3 and slot 12; the
							// first '-' follows "Library" and the last precedes the slot.
							int memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
							int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
							msg = getMsgString(memType, slot);
						}

						// matches("") is true only for an empty string.
						if (!msg.matches(""))
						{    // i.e.if it was found
							MultiString ms = new MultiString(msg);
							message = new Message(ms, messageName, 255);
						}
						boolean found = false;
						if (message != null)
						{
							// Found
							found = true;
							// The message is reported twice, under "Working" and under the empty
							// library name.
							invokeMessage("Working", message);
							invokeMessage("", message);
							return;
						}
						
						invokeNoSuchMessage(libraryName, messageName);
						break;
					}
					case 5:
					{
						// Status 0 is only sent when both default info futures are done and
						// isConnected agrees.
						int s = 0; // 0 = connected
						if (basicDefInfo.isDone() && fontDefInfo.isDone())
						{
							if (!isConnected())
								s = 1;  // 1 = disconnected
						}
						else
						{
							s = 4; // 4 = busy
						}
						invokeOperationStatus(0, s);
						break;
					}
					case 6:
					{
						invokePosition(getPosition());
						break;
					}
					case 7:
					{
						// The light output is shifted right by 4 bits, so 320 becomes 20.
						invokePhotocellReading(getStatIllumLightOut() >> 4);
						break;
					}
					case 8:
					{
						int temp = getTemperature();
						if (temp == -12345)
						{
							invokeTemperature(-12345.0);
							return;
						}
						Double degreesC = (double) temp;
						// Celsius to Fahrenheit: 20 C gives 68 F.
						Double degreesF = degreesC * 1.8 + 32;
						invokeTemperature(degreesF);
						break;
					}
					case 9:
					{
						long up = getSysUptime();
						if (up == -12345)
						{
							invokeUptime(-12345L);
							return;
						}
						// Request time is in centiseconds, we have to convert
						invokeUptime(up / 100);
						// Example: 360000 centiseconds are reported as 3600 seconds.
						break;
					}
					case 10:
					{
						// Only the pixel size comes from the sign; index, frame delay and bit
						// depths are fixed.
						int boardIndex = 0;
						int boardWidth = defaultInfo.signWidthPx;
						int boardHeight = defaultInfo.signHeightPx;
						int frameDelay = 100;
						int bitsPerPixel = 1;
						int bitsPerColor = 1;
						invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
						break;
					}
					case 11:
					{
						invokeFontList(defaultInfo.fontList);
						break;
					}
					case 12:
					{
						invokeDefaultMULTIFontNumber(defaultInfo.defaultFont);
						break;
					}
					case 13:
					{
						// Request time is in seconds, we have to convert
						invokeCurrentTime(getGlobalTime() * 1000, TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(getStdTimeZone())));
						// The offset from getStdTimeZone is in seconds; ZoneOffset.ofTotalSeconds
						// throws for offsets beyond 18 hours either way.
						break;
					}
					case 14:
					{
						String msgTableSource = getMessageTableSource();
						MessageLocation msgLoc = parseMsgTblSrcForMsgLoc(msgTableSource);
						int beaconStatus = getBeaconStatus(msgLoc.memType, msgLoc.msgNum);

						// Beacon value 1 means on; every other value, including the sentinel,
						// reports off.
						if (beaconStatus == 1)
							invokeFlashingBeaconsOn(true);
						else
							invokeFlashingBeaconsOn(false);
						break;
					}
					case 15:
					{
						// The digest runs on the font thread, ahead of queued downloads.
						fontReqThread.pendFontInfoRequest(new Runnable() {
							@Override
							public void run()
							{
								int[] fontNums = defaultInfo.validFontNums;
								try
								{

									MessageDigest md = MessageDigest.getInstance("MD5");
									OidObject[] fontVersionOids = new OidObject[fontNums.length];
									OidObject[] fontNameOids = new OidObject[fontNums.length];

									for (int i = 0; i < fontNums.length; i++)
									{
										fontVersionOids[i] = ntcipObjs.fontTable(fontNums[i])[6];
										fontNameOids[i] = ntcipObjs.fontTable(fontNums[i])[2];
									}

									Object[] fontVersionIds = ListConverter.ConvertObject
											.listToFixed(get(fontVersionOids));
									Object[] fontNames = ListConverter.ConvertObject.listToFixed(get(fontNameOids));

									// Each font contributes an MD5 built from its version id, its
									// name without spaces, the make and the sign type; the order
									// of validFontNums fixes the order fed to the digest.
									for (int j = 0; j < fontNums.length; j++)
									{
										md.update(Utilities.calculateMd5((int) fontVersionIds[j],
												fontNames[j].toString().replaceAll(" ", ""), quirks.manufacturer,
												defaultInfo.signType));
									}

									invokeFontsDigest(md.digest());
									
									return;
								}
								catch (NoSuchAlgorithmException | IOException e)
								{
									logError(e.getMessage());
									// When connected, a failed read means the stored font numbers
									// may be wrong, so they are rebuilt; a failure while
									// disconnected is only logged.
									if (connected)
									{
										logInfo("Font digest information failed. We are retrieving correct font numbers now.");
										try
										{
											correctValidFontNums();
										}
										catch (IOException e1)
										{
											logInfo("Couldn't retrieve valid font numbers:");
										}
									}
								}
							}
						}, "Font Digest");
						break;
					}
					case 16:
					{
						fontReqThread.pendFontInfoRequest(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									int[] fontNumbers = defaultInfo.validFontNums;
									FontDescriptionBlock[] fonts = new FontDescriptionBlock[fontNumbers.length];

									for (int i = 0; i < fontNumbers.length; i++)
									{
										// A font that no longer reads while connected triggers a
										// rebuild of the font numbers, which sends a new
										// description itself, so this job stops. While
										// disconnected the entry stays null and the array is still
										// sent.
										FontInfoPackage f = getFontInfo(fontNumbers[i]);

										if (f != null)
										{
											byte[] md5 = Utilities.calculateMd5(f.versionId, f.name, quirks.manufacturer,
													defaultInfo.signType);
											fonts[i] = new FontDescriptionBlock(f, md5);
										}
										else if (connected) // Results from a disconnected board are ignored.
										{
											logInfo("We expected to receive valid font info for font " + fontNumbers[i]
													+ " but did not. We need to retrieve valid font numbers.");
											correctValidFontNums();
											// We have a new list of font numbers.
											return;
										}
									}

									if (fonts != null)
									{
										InfoFontsDescriptionPacket desc = new InfoFontsDescriptionPacket(fonts);
										invokeFontsDescription(desc);
									}
								}
								catch (IOException e)
								{
									logError(e.getMessage());
									return;
								}
							}
						}, "Fonts Description");
						break;
					}
					case 17:
					{
						FontDescriptionBlock description = (FontDescriptionBlock) args[0];

						// Downloads are keyed by font name; the name is released in the finally
						// block so a later request can download it again.
						fontReqThread.pendFontDownloadRequest(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									logInfo("Now requesting font " + description.ntcipNumber);
									long start = System.nanoTime();
									// Builds the font with every character, which can take many
									// requests; the elapsed time is logged in whole seconds.
									DisplayFont displayFont = assembleDisplayFont(description.ntcipNumber, true);
									long time = System.nanoTime() - start;
									logInfo("It took " + time / 1000000000 + " seconds to download font " + description.fontName + " on " + unitData.id);
									if (displayFont != null)
									{
										invokeFont(displayFont);
									}
								}
								catch (Exception e)
								{
									String err = "Couldn't assemble the display font. Exception: " + e;
									logError(err);
								}
								finally
								{
									// Allow future requests
									synchronized (fontReqThread.pendingFontDownloadRequests)
									{
										fontReqThread.pendingFontDownloadRequests.remove(description.fontName);
									}
								}
							}
						}, description.fontName);

						break;
					}
					case 18:
					{
						int boardIndex = Integer.parseInt(args[0].toString());
						String s = "";

						try
						{
							// Any failure, including a malformed source string, reports "_blank"
							// as the default message.
							MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
							s = new MultiString(
									get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString()).getPrettyText();
							invokeDefaultMessage(boardIndex, s);
						}
						catch (Exception e)
						{
							invokeDefaultMessage(boardIndex, "_blank");
							logError("Request failed. " + e.getMessage());
						}
						break;
					}
					case 19:
					{
						resetController();
						break;
					}
					case 20: // Make, model, version
					{
						// When getQuirks did not read the values, they are read now and compared
						// with the active quirks; a mismatch calls handleDisconnection.
						if (!alreadyVerifiedBaseUnitData)
						{
							try
							{
								ArrayList<Object> o = get(new OidObject[] {
										ntcipObjs.moduleMake,
										ntcipObjs.moduleModel,
										ntcipObjs.moduleVersion
								});
								invokeBaseNtcipUnitData(o.get(0).toString(), o.get(1).toString(), o.get(2).toString());
								if (!quirks.equals(new Object[] { o.get(0).toString(), o.get(1).toString(), o.get(2).toString() }))
								{
									logInfo("The base unit info data is incorrect and we" +
											" need to be completely remade to reset" +
											" default and quirks information that" +
											" has propogated.");
									handleDisconnection();
								}
								else
								{
									logInfo("Base unit info data matches.");
								}
							}
							catch (UnsupportedObjectException e)
							{
								logError("Request failed. " + e.getMessage());
							}
						}
						else
						{
							logInfo("We just requested the make, model and version from the sign for quirks.");
							invokeBaseNtcipUnitData(quirks.manufacturer, quirks.model, quirks.version);
						}
						break;
					}
					case 21:
					{
						invokeMessageBoardType(getSignTypeConstant(false), defaultInfo.charCellHeightPx, defaultInfo.charCellWidthPx);
						break;
					}
				}
			}
			catch (IOException e)
			{
				// An IOException from any case reports status 2.
				e.printStackTrace();
				logError("request type " + request_type + " failed. " + e);
				invokeOperationStatus(0, 2);
			}
		});
	}



	@Override
	public UnitData getUnitData() {
		logInfo("***METHOD CALL***");
		return unitData;
	}


	public void setMessageBoardDisplayInfo(MessageBoardDisplayInfo mb) {
		mbDisplayInfo = mb;
	}


	@Override
	protected void setCapabilityFlags() {
		// Only keep-alives and temporary messages are advertised; everything else is answered on
		// request.
		sendKeepAlives = true;
		asynchronousFontNotification = false;
		fontDigests = false;
		asynchronousLibraryNotification = false;
		asynchronousPixelFailureNotification = false;
		asynchronousScheduleNotification = false;
		asynchronousDisplayNotification = false;
		asynchronousPositionInformation = false;
		asynchronousNtcipStatus = false;
		canUpgradeUnit = false;
		supportsLibraryRevisionID = false;
		supportsBatteryHistory = false;
		asynchronousBatteryVoltage = false;
		asynchronousTemperature = false;
		canSetTemporaryMessage = true;
	}


	volatile boolean connect_attempt_started = false;


	/**
	 * Starts the worker threads and verifies the connection to the unit.
	 */
	@Override
	public void connect(NetworkConnectClient client, PasswordFetcher passwordProvider) throws IOException {
		logInfo("***Attempting connection***");
		logInfo("Connection Information [Address: " + address + ". Port: " + port + ". Transport type: " + transportType
				+ "]");

		try {

			// Threads are started again when disconnect has stopped them; running is set before
			// each start so that the new thread does not exit at once.
			if (!snmpReqThread.started || !snmpReqThread.running) { // If for some reason these threads weren't started on construction.
											// IE: Connect after disconnect was called, or object re-use?
				snmpReqThread.running = true;
				new Thread(snmpReqThread, "SNMP Request").start();
				snmpReqThread.started = true;
			}

			if (!fontReqThread.started || !fontReqThread.running) {
				fontReqThread.running = true;
				new Thread(fontReqThread, "Font Request").start();
				fontReqThread.started = true;
			}

			if (!snmpReqThread.running) {
				snmpReqThread.running = true; // If not set, flag as ready.
			}

			if (!fontReqThread.running) {
				fontReqThread.running = true;
			}
		} catch (Exception | Error e) {
			logError("An error occurred while starting up the working threads: " + e.getMessage());
			throw new IOException(e);
		}

		// Opens the session and sets connected; it throws if no transport answers, leaving the
		// later steps undone.
		verifyConnection();
		logInfo("We've established a successful connection.");
		// Quirks are chosen once the link works, because they may need the make, model and version
		// read from the sign.
		getQuirks();
		// Replaces the default in-flight limit of 1 with the quirks' value.
		maxInFlightLimit = this.quirks.getMaxPdusInFlightLimit();
		// we can officially detect this to be the sign type
		signType = getSignTypeConstant(false);
		// used by message uploads
		charCellHeight = getCharCellHeight();
		// The sign type, character cell height and sign height are read before setDefaultInfo,
		// because the font scan there filters fonts by them and graphics support checks the sign
		// type.
		signHeight = getSignHeightPx();
		// Start retrieving stuff post-connect.
		setDefaultInfo();
	}


	/**
	 * This is pretty expensive but it allows us to try with different transport
	 * methods.
	 */
	protected void verifyConnection() throws IOException {
		// The order of transports to try starts with the stored one. Example: stored TCP tries
		// TCP, then PMPP, then UDP.
		int storedTransportType = this.transportType;
		int[] typesToTry;

		// 1 = UDP, 2 = TCP, 3 = PMPP
		if (storedTransportType == 1)
			typesToTry = new int[] { 1, 2, 3 };
		else if (storedTransportType == 2)
			typesToTry = new int[] { 2, 3, 1 };
		else if (storedTransportType == 3)
			typesToTry = new int[] { 3, 2, 1 };
		else
			throw new RequestFailedException("Unable to verify a connection. Transport type undefined.");
		File f = new File("/home/crm/conditional_test_file.txt");

		// With the marker file present or the unit's make already known, only the current
		// transport is tried, and one of the two clocks must answer.
		if ((f.exists())
				|| (!(this.unitData == null || this.unitData.manufacturer == null || this.unitData.manufacturer.isEmpty()))) {
			startSession();
			if (getGlobalTime() == -12345 && getLocalTime() == -12345) {
				throw new RequestFailedException("Can't verify connection. No response from the unit.");
			}

			this.connected = true;
			invokeConnectionChanged(true);
			return;
		}
		int i;
		for (i = 0; i < typesToTry.length; ++i) {
			// Each attempt opens a new session of that type; the first type for which a global
			// time read returns a value other than the sentinel is kept, with a second read when
			// the first fails.
			transportType = typesToTry[i];
			startSession();

			// Just try getting global time
			if (getGlobalTime() != -12345 || getGlobalTime() != -12345) {
				this.connected = true;
				invokeConnectionChanged(true);
				break;
			}
		}

		// i reaches the array length only when no type answered.
		if (i >= typesToTry.length)
			throw new RequestFailedException("Can't verify connection. No response from the unit.");

		// A fallback that worked is reported so it is tried first next time.
		if (storedTransportType != transportType)
			editStoredTransportType(transportType);
	}


	/**
	 * Reports the transport type that worked so that it is used next time.
	 * 
	 * @param newTransportType - the "fallback" type
	 */
	private void editStoredTransportType(int newTransportType) {
		String name;
		// Uses the field, which verifyConnection has already set to the new type.
		switch (transportType) {
		case 1:
			name = "udp";
			break;
		case 2:
			name = "tcp";
			break;
		case 3:
			name = "pmpp";
			break;
		default:
			name = "";
		}
		logInfo("Changing the unit's transport type to " + name);
		invokeTransportType(name);
	}


	/**
	 * Queues a request for the given configuration variable.
	 */
	@Override
	public void requestConfigurationVariable(String id) throws IOException {
		logInfo("***METHOD CALL***: (" + id + ")");
		requestIn(1, id);
	}


	@Override
	public void disconnect() {
		logInfo("***METHOD CALL***");
		// Cancelling makes each waiting get throw a CancellationException out of its wait, which
		// unblocks the caller.
		if (!tasks.isEmpty()) {
			try {
				for (Map.Entry<Integer32, CompletableFuture<Void>> entry : tasks.entrySet()) {
					entry.getValue().cancel(true);
					logInfo("Cancelled a future task.");
				}
			} catch (Exception e) {
				logException("Future task cancellation failed", e);
			}
		}

		try {
			// Stopping a worker needs both steps: clearing running and notifying, so a thread
			// sleeping in wait wakes and sees the flag.
			if (snmpReqThread != null) {
				snmpReqThread.running = false;
				if (snmpReqThread.mainReqQueue != null) {
					synchronized (snmpReqThread.mainReqQueue) {
						snmpReqThread.mainReqQueue.notifyAll();
					}
				}
			}
		} catch (Exception e) {
			logException("SNMP request thread stop exception", e);
		}

		try {
			if (fontReqThread != null) {
				fontReqThread.running = false;
				if (fontReqThread.fontRequestQueue != null) {
					synchronized (fontReqThread.fontRequestQueue) {
						fontReqThread.fontRequestQueue.notifyAll();
					}
				}
			}
		} catch (Exception e) {
			logException("Font request thread stop exception", e);
		}

		try {
			if (connected) {
				logInfo("We were connected and are cleaning up in response to a disconnect instruction.");
				// Cached replies are dropped, so the next connection reads them from the sign
				// again.
				synchronized (temporaryResultsStorage) {
					temporaryResultsStorage.clear();
				}
				connected = false;
				// Unfinished default info futures are cancelled so threads blocked on them wake
				// with a CancellationException.
				if (!basicDefInfo.isDone())
					basicDefInfo.cancel(true);
				if (!fontDefInfo.isDone())
					fontDefInfo.cancel(true);
			}
		} catch (Exception e) {
			logException("An exception occurred while cleaning up waits on default info.", e);
		}

		try {
			closeTransport();
		} catch (Exception e) {
			Log.error("NtcipComm", "SNMP TRANSPORT CLOSURE FAILED: ", e);
		}
	}


	@Override
	public void dispose() {
		Log.info("NtcipComm", "dispose: %s", address);
		logInfo("***METHOD CALL***");

		// disconnect stops the threads; they stay referenced for the requests and replies still
		// finishing. connect must not be called again on this object.
		disconnect();
	}


	@Override
	public boolean isConnected() {
		// Connected means the flag is set and a reply arrived within timeout_window; a long quiet
		// period makes this false even with the flag set.
		if (!connected)
			return false;

		if (System.nanoTime() - timeOfLastResponse < timeout_window) {
			return true;
		} else {
			return false;
		}
	}


	@Override
	public void getInitialData() throws IOException {
		logInfo("***METHOD CALL***");
	}


	@Override
	public void requestBatteryVoltage() throws IOException {
		// Runs on the caller's thread, unlike request code 0.
		logInfo("***METHOD CALL***");
		int volts = getSignVolts();

		if (volts == -12345) {
			invokeBatteryVoltage(volts); // Pass the error code on unchanged
		} else {
			invokeBatteryVoltage(volts / 100.0);
			invokeConfigurationVariable("Power Source", getPowerSource());
		}
	}


	/**
	 * Registers a future task under a new task id so that disconnect can cancel
	 * it.
	 */
	private Integer32 addFutureTask(CompletableFuture<Void> f) {
		// Task ids come from their own counter, separate from handle and request ids.
		Integer32 id = createTaskId();
		synchronized (tasks) {
			tasks.put(id, f);
		}
		return id;
	}


	@Override
	public void requestCurrentlyDisplayingMessage(int which) throws IOException {
		logInfo("***METHOD CALL***: (" + which + ")");
		requestIn(2);
	}


	/**
	 * Strips the MULTI tags from the text. When retainSpaces is set, line and page
	 * breaks are replaced by a space so that the end of one line stays separated
	 * from the beginning of the next.
	 */
	private String removeTagsAndFormat(String s, boolean retainSpaces) {

		// Example: "[nl]A[fo2]B" becomes " AB" with retainSpaces and "AB" without; the lazy .*?
		// stops each match at the first ']'.
		String replaced = s;

		if ((s.contains("[nl")) || (s.contains("[np"))) {
			if (retainSpaces) {
				replaced = replaced.replaceAll("\\[nl.*?\\]", " ");
				replaced = replaced.replaceAll("\\[np.*?\\]", " ");
			} else {
				replaced = replaced.replaceAll("\\[nl.*?\\]", "");
				replaced = replaced.replaceAll("\\[np.*?\\]", "");
			}

		}

		/*
		 * Replace all the other MULTI tags that don't require at least one space in
		 * between.
		 *
		 * Regex: [anything in brackets [] append .*? to get to the first ']' char and,
		 * therefore, the closing bracket, so all the chars inside the brackets get
		 * replaced
		 */
		replaced = replaced.replaceAll("\\[.*?\\]", "").toUpperCase();
		return replaced;
	}


	/**
	 * Gets the libraries from a sign.
	 */
	@Override
	public void requestLibraryList(String libraryName) throws IOException {
		logInfo("***METHOD CALL***: (" + libraryName + ")");
		requestIn(3, libraryName);
	}


	@Override
	public void requestMessage(String libraryName, String messageName) throws IOException {
		logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName + ")");
		requestIn(4, libraryName, messageName);
	}


	@Override
	public void requestOperatingStatus(int which) throws IOException {
		logInfo("***METHOD CALL***: (" + which + ")");
		requestIn(5);
	}


	@Override
	public void requestPosition() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(6);
	}


	@Override
	public void requestPhotocellLevel() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(7);
	}


	/**
	 * Photocell limits are not read from the sign; placeholder values are sent
	 * instead.
	 */
	@Override
	public void requestPhotocellLimits() throws IOException {
		// -2290 serves as an impossible value here and for projected runtime.
		invokePhotocellLimits(-2290, -2290);
	}


	@Override
	public void requestTemperature() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(8);

	}


	/**
	 * This is a simple uptime counter.
	 */
	@Override
	public void requestUptime() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(9);
	}


	// Signs don't support this.
	@Override
	public void requestRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeRuntime(-1L);
	}


	@Override
	public void requestLifetimeRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeLifetimeRuntime(-1L);
	}


	@Override
	public void requestProjectedRuntime() throws IOException {
		logInfo("***METHOD CALL***");
		invokeProjectedRuntime(-2290.0); // impossible value
	}


	/**
	 * Requests the display and pixel specifications of the sign.
	 */
	@Override
	public void requestDisplayParameters() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(10);
	}


	@Override
	public void requestFontList(int outOfDateLimit) throws IOException {
		logInfo("***METHOD CALL***: (" + outOfDateLimit + ")");
		requestIn(11);
	}


	@Override
	public void requestMULTIFont() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(12);
	}


	@Override
	public void putMessage(String libraryName, Sequence message)
			throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException {
		boolean stored = false;
		String originalTitle = message.getTitle();
		logInfo("***METHOD CALL***: (" + libraryName + ", " + message + ")");

		Message new_message = null;

		// A blank title is reported back as a blank sequence without any traffic.
		if ("_blank".equals(message.getTitle())) {
			invokeMessage(libraryName, new BlankSequence());
			return;
		}

		if (libraryName == null || !libraryName.isEmpty()) {
			libraryName = "Working";
		}

		try {
			// Nothing can be stored until basic default info exists; status 4 reports busy.
			if (basicDefInfo.isDone() == false) {
				invokeOperationStatus(0, 4);
				return;
			}

			String MULTI = "";
			int memType = 0;
			int slot;

			// A title naming a library slot stores into that slot. Example: "NTCIP Library-3-5" is
			// memory type 3, slot 5.
			if (message.getTitle().startsWith("NTCIP Library-")) {

				String s = message.getTitle();
				memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
				slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
				// Cached MULTI for the slot, compared below with the new text.
				MULTI = messages.get(message.getTitle());
				String message_text = null;

				// message is a block sequence, find the data block containing the message text.
				for (Sequence b : message.getDataBlocks()) {
					// The last data block holding MULTI text wins; the plain message text is used
					// when there is none.
					if (b instanceof Message && ((Message) b).getData() instanceof MultiString) {
						message_text = ((Message) b).getData().toString();
					}
				}

				if (message_text == null) {
					message_text = message.getMessageText();
				}

				/*
				 * Bring the text into MULTI form and compare it with what is stored for this
				 * slot.
				 */

				String toMulti;

				// Text containing '[' is taken as MULTI already; other text is laid out with
				// mbDisplayInfo.
				if (message_text.contains("[")) {
					// it's already MULTI
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toString();
				} else {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toMulti(mbDisplayInfo)
							.toString();
				}

				if (!MULTI.equals(toMulti)) {
					stored = false;
					MULTI = toMulti;
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				} else {
					/*
					 * message that is being re-sent has exact MULTI content to what's in memory
					 */
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}

			} else if (libraryName.equals("NTCIP-Graphic-")) {
				// Graphic entries are not stored; they are only reported back below.
				String s = message.getTitle();
				// Graphic titles carry the slot after the first "::::"; no message store follows
				// for this library.
				slot = Integer.parseInt(s.split("::::")[1]);

			} else {

				// putting to working library (changeable memory).
				memType = 3;
				// Plain uploads go to the quirks' default changeable slot.
				slot = quirks.getDefaultChangeableSlot();
				MultiBuilder mb = message.toMulti(mbDisplayInfo);
				if (debug) {
					Log.info("NtcipComm", "%s: putMessage: MULTI text is %s", loggingTag, mb.toString());
				}

				// first, check if mb has *any* of those tags and if it does, check if any are
				// not supported
				if (mb.toString().contains("[") && defaultInfo.supportedMultiTags != null
						&& defaultInfo.supportedMultiTags.length > 0) {

					// Tags are counted by '[' characters. Each tag's name is its lowercase
					// letters: "[jl3]" gives "jl", "[cf255,0,0]" gives "cf". A name other than "f"
					// that the sign does not list fails the upload. Example: supported {"nl",
					// "fo"} and a "[jp3]" tag reject the message.
					int numTags = mb.toString().length() - mb.toString().replace("[", "").length();
					Set<String> supportedMultiTags = new HashSet<>(Arrays.asList(defaultInfo.supportedMultiTags));
					ArrayList<String> badTags = new ArrayList<>();

					for (int i = 0; i < numTags; i++) {
						// a tag starts with [ ends with ], so start location is after first
						// and stop location is before the last
						int tagStart = Utilities.nthOccurrence(mb.toString(), '[', i);
						// Pairs the i-th '[' with the i-th ']'.
						int tagStop = Utilities.nthOccurrence(mb.toString(), ']', i);
						String tag = mb.toString().substring(tagStart + 1, tagStop);
						String tagPrefix = tag.replaceAll("[^a-z]", "");
						if (!tagPrefix.equals("f") && !supportedMultiTags.contains(tagPrefix)) {
							// it's a tag that's not supported
							badTags.add(tag);
						}
					}

					if (!badTags.isEmpty()) {
						String err = "This sign does not support the following NTCIP tags: "
								+ Arrays.asList(badTags);
						logError(err);
						throw new TextDoesNotFitOnDisplayException(err);
					}
				}

				// Upload the graphics used by the message.
				if (mb.getImages() != null && mb.getImages().size() > 0) {
					System.out.println("!!! graphics supported: " + defaultInfo.graphicsSupported);

					ArrayList<Image> graphics = mb.getImages();

					String s = message.getTitle();
					String[] parts = s.split("::::");
					// Titles of messages with images must read
					// "slot::::graphicNumber::::name::::resolution"; a shorter title throws and is
					// reported as an upload error.
					slot = Integer.parseInt(parts[0]);
					String name = parts[2];
					String graphicNumber = parts[1];
					String resolution = parts[3];
					for (int i = 0; i < graphics.size(); i++) {
						Image img = graphics.get(i);
						int colorScheme = getColorScheme();

						byte[] bitmap = null;

						// Color scheme 2 gets one byte per pixel, scheme 3 leaves the bitmap null,
						// and every other scheme gets one bit per pixel.
						switch (colorScheme) {
						case 2: // NTCIP.monochrome8bit:
							bitmap = convert8bppPixElemToByteArray(img.getPixelData());
							break;
						case 3: // NTCIP.colorClassic:
							logError("This sign has a colorClassic color scheme.");
							break;
						case 4: // NTCIP.color24bit:
							bitmap = convert1bppPixElemToByteArray(img.getPixelData());
							break;
						default:
							bitmap = convert1bppPixElemToByteArray(img.getPixelData());
							break;
						}
						try {
							String graphicTitle = slot + "::::" + graphicNumber + "::::" + name + "::::" + resolution;
							// this info is actually never used.
							defineAndStoreGraphic(slot + i, i + slot, name, img.height, img.width, 1, 0, "", bitmap);
						} catch (Exception e) {
							// Any image failure aborts the whole upload before the message is
							// stored.
							String err = "Image upload error. " + e.getMessage();
							logError(err);
							throw new TextDoesNotFitOnDisplayException(err);
						}

					}
				}

				MULTI = mb.toString();
				new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
			}

			if (!stored && !libraryName.equals("NTCIP-Graphic-")) {
				try {
					// On a failed store the slot is written again with the cached MULTI for the
					// title, and the caller still gets an exception.
					defineAndStoreMessage(memType, slot, MULTI, "ST Library", 1); // Throws if the message does not fit.
				} catch (TextDoesNotFitOnDisplayException e) {
					// Restore the previous message in this slot.
					defineAndStoreMessage(memType, slot, messages.get(message.getTitle()), "ST Library", 1);
					throw new TextDoesNotFitOnDisplayException("The message did not fit. Restored the previous message.");
				}

				synchronized (messages) {
					// A title not naming a slot is replaced by the default changeable slot's
					// title, so the cache and the reply name the slot written.
					String title = message.getTitle();

					if (!title.startsWith("NTCIP Library-")) { // not yet titled by its changeable memory slot
						title = "NTCIP Library-3-" + quirks.getDefaultChangeableSlot();
						message.setTitle(title);
					}

					if (messages.containsKey(title)) { // <- updating an existing message (using the same title but
														// putting new contents into the slot)
						messages.replace(title, MULTI); // MULTI
					} else {
						messages.put(title, MULTI);
					}

					Message default_message = new Message(new MultiString(MULTI), title, 1);
					invokeMessage(libraryName, default_message);
					invokeMessage("", default_message);
				}

				// Wakes a getMessage waiting for an upload to end.
				synchronized (uploadLock) {
					uploadLock.notify();
				}
			}

			// The converted message is reported under the library and the empty name, then the
			// original sequence under the empty name with its original title restored.
			invokeMessage(libraryName, new_message); // Send it back...
			invokeMessage("", new_message);
			message.setTitle(originalTitle); // Restore the original title.
			invokeMessage("", message);

		} catch (Exception e) {
			// Every failure, including wrong title formats, is reported as
			// TextDoesNotFitOnDisplayException.
			String err = "Message upload error. " + e.getMessage();
			logError(err);
			throw new TextDoesNotFitOnDisplayException(err);
		}
	}


	/**
	 * Packs an image at one bit per pixel, rows first, most significant bit first; a pixel is 1
	 * when bit 7 of its intensity is set. Example: a 3 by 3 image has 9 pixels and needs (9 + 7) /
	 * 8 = 2 bytes; the ninth pixel is the top bit of the second byte.
	 */
	private byte[] convert1bppPixElemToByteArray(PictureElement[][] px) {

		int[][] ia = PictureElement.toIntensityArray(px); // get the intensity array from the pixel data
		byte b[] = new byte[(ia.length * ia[0].length + 7) / 8]; // ceiling division


		int count = 0;
		for (int i = 0; i < ia.length; i++)
			for (int j = 0; j < ia[i].length; j++) {
				b[count >> 3] |= ((ia[i][j] >> 7) & 1) << (7 - (count & 7));
				++count;
			}

		return b;
	}


	private byte[] convert8bppPixElemToByteArray(PictureElement[][] px) {

		int[][] ia = PictureElement.toIntensityArray(px); // get the intensity array from the pixel data
		// One byte per pixel in row order; the cast keeps the low eight bits of each intensity.
		byte b[] = new byte[ia.length * ia[0].length]; // one byte per pixel

		int count = 0;
		for (int i = 0; i < ia.length; i++)
			for (int j = 0; j < ia[i].length; j++) {
				b[count] = (byte) ia[i][j];
				++count;
			}

		return b;
	}

	
	/**
	 * Deletes a sequence.
	 * 
	 * In NTCIP, this simply blanks out a particular slot (sets it
	 * to an empty string, using an empty MULTI tag).
	 * 
	 * @throws RequestFailedException - if the message you're trying to delete is the one currently active on the board.
	 */
	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException {
		logInfo("***METHOD CALL***: ("+libraryName+", "+messageName);
		// Disallow deleting sequences that are in use.
		MessageLocation location = parseMsgTblSrcForMsgLoc(getMessageTableSource());
		// messageName must end in "-memType-slot". Refusing the active row comes first, then the
		// row is blanked with an empty MULTI, owner "" and priority 255.
		int memType = Integer.parseInt(messageName.substring(messageName.indexOf('-') + 1, messageName.lastIndexOf('-')));
		int slot = Integer.parseInt(messageName.substring(messageName.lastIndexOf('-') + 1, messageName.length()));
		if (location.memType == memType && location.msgNum == slot) 
			throw new RequestFailedException("Cannot delete the active message.");
		
		try {
			defineAndStoreMessage(memType, slot, "", "", 255);
			synchronized (messages) {
				if (messages.containsKey(messageName)) messages.remove(messageName);
			}
		} catch (TextDoesNotFitOnDisplayException e) {
			Log.error("NtcipComm", e);
		}
		
		// The deletion is reported even when the store threw TextDoesNotFitOnDisplayException,
		// which is only logged.
		invokeMessageDeleted(libraryName, messageName);
	}


	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***: ("+which+", "+message+")");
		// Activates the message and reports the sequence actually shown.
		Sequence msg = setMessage(message);
		
		invokeDefaultMessage(which, message.getTitle());
		invokeNowPlaying(which,  msg);
	}

	
	@Override
	public void setTemporaryMessage(int which, Sequence message, int duration) throws IOException, ActionFailedException {
		// The duration is ignored; the message is shown like a default message.
		Log.error("NtcipComm", "setTemporaryMessage is unimplemented!!!");						
		// Implement a proper timed message with the scheduler, after parsing the duration stuff
		setDefaultMessage(which, message);
	}

	
	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***: ("+which+", "+message);

		Sequence msg = setMessage(message);
		invokeOverrideMessage(which, message.getTitle());
		invokeNowPlaying(which,  msg);
	}

	
	/**
	 * Sets a message on the sign and returns the sequence that is now shown.
	 */
	private Sequence setMessage(Sequence message) throws IOException, ActionFailedException {

		// GOOD DEFAULTS - do whatever, just make SURE these work.
		int memType = 3;
		// Defaults: changeable memory (3) and the quirks' default slot.
		int slot = quirks.getDefaultChangeableSlot();
		
		message.getMessageText();
		String text = message.getMessageText();
		
		// A blank title activates the blank message through blankSign; memType and slot are not
		// used after this.
		if(message.getTitle().equals("_blank")) {
			memType = 7;
			slot = 255;
			blankSign();
			return new BlankSequence();							
		}
		if(message.getTitle().startsWith("NTCIP Library-")) {
			String s = message.getTitle();
			memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
			slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
		}
			
		// Holding the messages lock across define and activate keeps the cache from changing
		// during the upload.
		synchronized(messages){
			try {
				String title = message.getTitle();
				// I have to hope that it's not too long a MULTI tag, or that the default MULTI parameters are fine.
				if(!message.getTitle().startsWith("NTCIP Library-")) {
					title = "NTCIP Library-3-"+quirks.getDefaultChangeableSlot();
				} 
			
				// A cached MULTI goes to the parsed slot; otherwise the text is laid out as MULTI
				// and sent to the default changeable slot, also for a library title that was not
				// cached.
				if(messages.containsKey(title)) {
					text = messages.get(title);
					defineAndActivateMessage(memType, slot, text, "NTCIP", 1);
				} else {
					text = new Message(new StaticString(message.getMessageText()), message.getTitle(), 1).toMulti(mbDisplayInfo).toString();
					defineAndActivateMessage(3, quirks.getDefaultChangeableSlot(), text, "NTCIP", 1);
				}
				
			} catch (Exception e) {
				logError(e.getMessage());
				throw new ActionFailedException(e.getMessage());
			}
		}
		
		// The returned sequence carries the MULTI that was sent.
		if (!text.isEmpty()) {
			return new Message(new MultiString(text), message.getTitle(), 1);
		} else {
			return message;
		}
	}

	


	@Override
	public void setArrowPattern(int pattern) throws IOException, ActionFailedException {
		logInfo("***METHOD CALL***");
		// No arrows support in NTCIP (at least not one we've encountered).
	}


	@Override
	public void requestCurrentTime() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(13);
	}

	

	@Override
	public void requestFlashingBeaconsStatus(int outOfDateLimit) throws IOException {
		logInfo("***METHOD CALL***: ("+outOfDateLimit+")");
		requestIn(14);
	}


	/**
	 * Sets the date and timezone of the sign.
	 */
	@Override
	public void setTime(long time, TimeZone timeZone) throws IOException {
		logInfo("***METHOD CALL***: ("+time+", "+timeZone);
		// Milliseconds become whole seconds; the zone's raw offset excludes daylight saving, so an
		// offset of -18000000 ms is written as -18000.
		if (set(ntcipObjs.globalTime, (int) (time / 1000))) logInfo("The time on the unit was successfully set to "+time);
		else logInfo("Unable to set the unit time to "+time);
		if (set(ntcipObjs.stdTimeZone, timeZone.getRawOffset() / 1000)) logInfo("The timezone on the unit was successfully set to "+timeZone);
		else logInfo("Unable to set the unit timezone to "+timeZone);
	}


	@Override
	public void requestFontsDigest() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(15);
	}

	
	@Override
	public void requestFontsDescription() {
		requestFontsDescription(true);
	}

	
	/**
	 * For NTCIP, it doesn't matter what you get.
	 */
	@Override
	public void requestFontsDescription(boolean ntcipOnly) {
		logInfo("***METHOD CALL***: ("+ntcipOnly+")");
		requestIn(16);
	}

	
	@Override
	public void requestFont(FontDescriptionBlock description) throws IOException {
		logInfo("***METHOD CALL***: ("+description.fontName+")");
		requestIn(17, description);
	}

	
	@Override
	public void requestPixelFailureReport() throws IOException {
		// No pixel failure report for NTCIP.
	}

	
	@Override
	public void requestEnergyReport(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int limit, int coalesceCount) throws IOException {
		// No energy report for NTCIP.
	}

	
	@Override
	public long getTimeOfLastTraffic() {return Math.max(timeOfLastResponse, timeOfLastRequest);}

	
	@Override
	public long getTimeofLastReceivedTraffic() {
		return timeOfLastResponse;
	}


	
	@Override
	public long getTimeOfLastSentTraffic() {
		return timeOfLastRequest;
	}

	
	@Override
	public void beginRequestBlock(){}


	@Override
	public void endRequestBlock(){}


	@Override
	public void requestOverrideMessage(int which) throws IOException {
		logInfo("***METHOD CALL***: ("+which+")");
		invokeOverrideMessage(which, ""); // We don't use this in NTCIP.
	}

	
	@Override
	public void requestDefaultMessage(int boardIndex) throws IOException {
		logInfo("***METHOD CALL***: ("+boardIndex+")");
		requestIn(18, boardIndex);
	}


	@Override
	public void requestScheduleList(int boardIndex) throws IOException {
		// this is difficult to do in NTCIP
		// One option is MULTI tags
	}


	/**
	 * So far, unsupported
	 */
	@Override
	public void insertSchedule(int boardIndex, Schedule s) throws IOException {
		
	}

	
	/**
	 * So far, unsupported
	 */
	@Override
	public void removeSchedule(int boardIndex, Schedule s) throws IOException {
		
	}


	@Override
	public void requestReconnection() throws IOException {
		logInfo("***METHOD CALL***");
	}


	@Override
	public boolean usingScheduling() {
		logInfo("***METHOD CALL***");
		return false;
	}

	
	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket p) throws IOException {
		logInfo("***METHOD CALL***");
		return null;
	}

	
	/**
	 * For NTCIP, it's the MULTI tag string.
	 */
	@Override
	public Sequence getMessage(String libraryName, String messageTitle) {
		logInfo("***METHOD CALL***: ("+libraryName+", "+messageTitle+")");
		if (libraryName == null || libraryName.isEmpty()) libraryName="Working";
		String msg="";
		try {
			// For a blank title the row is read, but a BlankSequence is returned whatever it
			// holds.
			if (messageTitle.equals("_blank")) {
				msg = getMsgString(7, 255);
				return new BlankSequence();
			}
			try {
				synchronized(uploadLock) {
					// Each call waits up to ten seconds unless an upload notifies the lock, so a
					// read right after putMessage sees its result; with no upload running the full
					// ten seconds pass.
					uploadLock.wait(10000); // wait up to 10 seconds for an upload to end.
				}
			} catch (InterruptedException e) {
			}
			if(libraryName.equals("NTCIP-Graphic-")) {
				int graphicNum = Integer.parseInt((messageTitle.split("::::"))[1]);

      			Image img = constructBitmapImage(graphicNum);
				
				if (img != null) {
					Message messageFinal = new Message(new Image(img), messageTitle, 255);
					invokeMessage(libraryName, messageFinal);
					return messageFinal;
				} else {
					return null;
				}
	
				
			}
			else {
				
		
				int memType;
				int slot;
				// Library titles name the slot; any other title is looked up in the default
				// changeable slot.
				if(messageTitle.startsWith("NTCIP Library-")) {
					memType = Integer.parseInt(messageTitle.substring(messageTitle.indexOf('-') + 1, messageTitle.lastIndexOf('-')));
					slot = Integer.parseInt(messageTitle.substring(messageTitle.lastIndexOf('-') + 1, messageTitle.length()));
				} else {
					// GOOD DEFAULTS
					memType = 3;
					slot = quirks.getDefaultChangeableSlot();
				}
				
				

				// The cache is preferred; the sign is read only when the title is not cached.
				synchronized (messages) {
					if (messages.containsKey(messageTitle)) { msg = messages.get(messageTitle); }
					else { msg = getMsgString(memType, slot); }
				}

				if (!msg.matches("")) {

					MultiString string = new MultiString(msg);

					Message m = new Message(string, messageTitle, 255);
					return m;
				}
			}
				
		} catch(IOException e) {
			logError(e.getMessage());
		}
		
		// Reached for an empty MULTI or after an IOException.
		logInfo("Returned no sequence for: ("+libraryName+", "+messageTitle+")");
		return null;
	}

	
	@Override
	public void requestArrowPattern() throws IOException {
		logInfo("***METHOD CALL***");
	}

	
	@Override
	public void requestArrowBoardIntensityControl() throws IOException {
		logInfo("***METHOD CALL***");
	}

	
	/**
	 * Automatically sent to boards. probably not useful here
	 * @param font_set
	 * @throws IOException
	 */
	@Override
	public void setFontList(String font_set) throws IOException {
	}

	
	@Override
	public void rebootUnit() throws IOException {
		logInfo("***METHOD CALL***");

		requestIn(19);
	}

						
	@Override	
	public boolean setCommunicationPassword(byte[] secret) throws IOException{

		logInfo("***METHOD CALL***: ("+secret+")");

		// The secret bytes are decoded as UTF-8 and written as the community name.
		return setCommunityName(new String(secret,"UTF-8"));

	}


	@Override
	public void requestNtcipStatus() throws IOException {
		logInfo("***METHOD CALL***");
		invokeNtcipStatus(true);
	}

	
	@Override
	public void requestSources() throws IOException {
		logInfo("***METHOD CALL***");
		
		invokeConfigurationVariable("Power Source", getPowerSource());
	}


	// Unimplemented!
	@Override
	public LibrarianProtocol getLibrarian() {
		logInfo("***METHOD CALL***");
		return null;
	}

	
	@Override
	public void requestListOfLibraries() throws IOException {
		logInfo("***METHOD CALL***");
		
		// Only these two library names are offered.
		String[] libraries = {"Working", "Fixed"};
		
		invokeListOfLibraries(libraries);
	}

	/**
	 * Last working-library scan with entries "slot:::MULTI:::owner:::priority", returned for
	 * "NTCIP Cached".
	 */
	volatile ArrayList<String> tempList = new ArrayList<String>();

	/**
	 * Last graphics scan with entries "index::::number::::name::::resolution", returned for the
	 * graphics names.
	 */
	volatile ArrayList<String> tempGraphicsList = new ArrayList<String>();

	/**
	 * Calling this method "starts the upload process", because we need
	 * to request lots of information and store it for future calls to
	 * invokeMessage
	 */
	@Override
	public String[] getLibraryList(String libraryName) {
		// Runs on the caller's thread and reads every slot synchronously.
		logInfo("***METHOD CALL***: ("+libraryName+")");
		
		String messageList[] = {};
		if ( !basicDefInfo.isDone() ) {
		    invokeOperationStatus(0, 4);
			return messageList;
		}
		
		if (libraryName.equals("Working") || libraryName.equals(""))
		{
			// We want to dump the list of messages that we send back, it has just changed.
			tempList = new ArrayList<String>();
			// The cache is cleared before the scan, so title lookups miss it until the scan
			// refills it.
			synchronized(messages) {
				messages.clear();
			}
			
			// The scan limit is the smaller of the quirks' limit and the sign's count, unless slot
			// preferences are set.
			int max = Math.min(quirks.getMaxChangeMsgLimit(), defaultInfo.maxChangeMsgs);
			ArrayList<Integer> prefSlots = new ArrayList<Integer>();
			try {
			// Preferences restrict the scan to the listed slots and set the limit to the highest.
			// Example: preferences [5, 2] sort to [2, 5], so only slots 2 and 5 are read. An empty
			// preference array throws inside the try and leaves the default limit.
			if (preferences != null && preferences.getMessageSlotPreferences() != null) {
				for (int i = 0; i < preferences.getMessageSlotPreferences().length; i++) {
					prefSlots.add(preferences.getMessageSlotPreferences()[i]);
				}
				Collections.sort(prefSlots);
				max = prefSlots.get(prefSlots.size()-1);
			}} catch (Exception e) {
				logError(e.getMessage());
			}
			logInfo("The sign is reporting up to "+defaultInfo.maxChangeMsgs+". After adjusting for user preferences, if appropriate, we will display "+max+" in the message center.");
			for (int i = 1; i <= max; i++) {
				// Blacklisted slots are skipped whatever the preferences say.
				if (!quirks.getBlacklistedChangeableMsgs().contains(i) &&
						(prefSlots.isEmpty() || prefSlots.contains(i))) {
					OidObject[] messageObjects = new OidObject[3];

					// Indexes 2, 3 and 7 of a message row are the MULTI text, owner and run-time
					// priority, as defineAndStoreMessage writes them.
					messageObjects[0] = ntcipObjs.messageTable(3, i)[2];
					messageObjects[1] = ntcipObjs.messageTable(3, i)[3];
					messageObjects[2] = ntcipObjs.messageTable(3, i)[7];

					try{
						// A failed slot is logged and left out of the list; the scan goes on.
						Object[] values = ListConverter.ConvertObject.listToFixed(get(messageObjects));

						String s = i+":::"+values[0].toString() + ":::" + values[1].toString()+ ":::" + values[2].toString();

						tempList.add(s);
						synchronized(messages) {
							messages.put("NTCIP Library-3-"+i, values[0].toString());
						}
						logInfo ("Temporarily storing the location of the message in slot "+i);
					} catch(IOException e) {
						logError(e.getMessage());
					} catch(Exception e) {
						logError(e.getMessage());
					}
				}
			}
			ntcip_library_last_updated_time = System.currentTimeMillis();
		} else if (libraryName.equals("Graphics") ) {
			tempGraphicsList = new ArrayList<String>();
			// Graphic rows 1 to 99 are read one row per get.
			for (int i = 1; i < 100; i++) {
				try{
					if(ntcipObjs.graphicTable(i) != null) {
						OidObject[] messageObjects = new OidObject[4];
						
						messageObjects[0] = ntcipObjs.graphicTable(i)[1];
						messageObjects[1] = ntcipObjs.graphicTable(i)[2];
						messageObjects[2] = ntcipObjs.graphicTable(i)[3];
						messageObjects[3] = ntcipObjs.graphicTable(i)[4];
						
						Object[] values = ListConverter.ConvertObject.listToFixed(get(messageObjects));
						
						String name = values[1].toString();
						if(name == null || name.isEmpty()) {
							name = "(empty)";
						}
						
						String resolution = values[2].toString() + "x" + values[3].toString();

						if (resolution.length() >= 1){resolution = "unknown";}

						String s = i + "::::"+ values[0].toString() + "::::" + name + "::::" + resolution;

						
						tempGraphicsList.add(s);
					}
				} catch(IOException e) {
					logError(e.getMessage());
				} catch(Exception e) {
					logError(e.getMessage());
				}
			}
			ntcip_graphics_library_last_updated_time = System.currentTimeMillis();
		} else if (libraryName.equals("Fixed")) {
			final int numPermMsgs = defaultInfo.numPermMsgs;
			messageList = new String[numPermMsgs];
			// Fixed library entries come from the stored permanent messages, not from the sign.
			for (int i = 0; i < defaultInfo.numPermMsgs; ++i) messageList[i] = defaultInfo.permMsgs[i].msgMulti;
			return (messageList);
		} else if (libraryName.equals("NTCIP Cached")) {
			logInfo("Cached messages information (in String format): "+tempList);
			logInfo("Sending the cached messages.");
		} 
		
		else if (libraryName.equals("NTCIP Graphics Cached")) {
			logInfo("Cached messages information (in String format): "+tempGraphicsList);
			logInfo("Sending the cached graphics.");
		}
		
		// Graphics names return the graphics list; every other name returns the last working list.
		if(libraryName.equals("Graphics")||libraryName.equals("NTCIP Graphics Cached")) {
			return (ListConverter.ConvertString.listToFixed(tempGraphicsList));
		} else {
			return (ListConverter.ConvertString.listToFixed(tempList));
		}
	}



	@Override
	public void requestSoftwareVersion() throws IOException {
		logInfo("***METHOD CALL***");
		invokeConfigurationVariable("Software Version", quirks.version);
	}

	
	@Override
	public void upgradeUnit(byte[] data) throws IOException {
		logInfo("***METHOD CALL***");
	}


	// No way to do this in NTCIP
	@Override
	public void requestConnectionStatus() {
		logInfo("***METHOD CALL***");
	}

	
	@Override
	public void verifyConnectionStatus() {
		logInfo("***METHOD CALL***");
	}


	@Override
	public void confirmLibraryCache() throws IOException {
		logInfo("***METHOD CALL***");
	}

	
	/**
	 * Doesn't do anything.
	 */
	@Override
	public void setUniqueID(long id) throws IOException {
		logInfo("***METHOD CALL***: ("+id+")");
	}

	/**
	 * Doesn't do anything.
	 */
	@Override
	public void requestUnitID() throws IOException {
		logInfo("***METHOD CALL***");
	}

	
	@Override
	public void resetConnectionWatchdog(int timeout) throws IOException {
		logInfo("***METHOD CALL***: ("+timeout+")");
	}

	
	@Override
	public void debug(){
		debug = true;
	}

	
	@Override
	public void requestNtcipCommunityString() throws IOException {
		logInfo("***METHOD CALL***");
		invokeNtcipCommunityString(getCommunityName());
		
	}

	
	@Override
	public void setConnectionLog(ConnectionLog log)
	{
		connectionLog = log;


	    writer = log.getPrintWriter();
	    
	}

	

	@Override
	public void requestBaseNtcipUnitData() throws IOException {
		logInfo("MessageBoard requesting to verify base NTCIP unit data.");
		requestIn(20);
	}



	/**
	 * This shouldn't happen yet, not until we've gotten a defaultInfo object 
	 * set for this sign. This should be called after a board at an address has been 
	 * detected, so no initialization, we actually need to ASK the board for the info.
	 * @throws IOException 
	 */
	public ArrayList<Object> getBaseNtcipUnitData() throws IOException {
		// Make, model and version in that order; getQuirks and request 20 read them by position.
		return get(new OidObject[]{	ntcipObjs.moduleMake,
									ntcipObjs.moduleModel,
									ntcipObjs.moduleVersion
				});
	}

	
	@Override
	public void requestMessageBoardType() throws IOException {
		logInfo("***METHOD CALL***");
		requestIn(21);
	}

	
	@Override
	public void requestCharacterCells() throws IOException {
		logInfo("***METHOD CALL***");
	}

	
	/**
	 * This should be called after a connection to a sign has been established,
	 * assuming we've actually captured the OIDs for the specific unit.
	 */
	protected int getCharCellHeight() throws IOException {
		try {
			// Unsupported character sizes fall back to 7 by 5 pixels.
			return (int) get(ntcipObjs.characterHeight);
		} catch (UnsupportedObjectException e) {
			return 7;
		}
	}

	/**
	 * This should be called after a connection to a sign has been established,
	 * assuming we've actually captured the OIDs for the specific unit.
	 */
	protected int getCharCellWidth() throws IOException {
		try {
			return (int) get(ntcipObjs.characterWidth);
		} catch (UnsupportedObjectException e) {
			return 5;
		}
	}

	

	/**
	 * Set the time, if it is settable for the particular board.
	 */
	public boolean setTime(int time) {
		// Only quirks that allow it write the time; otherwise the result is false without traffic.
		if (quirks.isTimeSettable()) {
			try {
				return set(ntcipObjs.globalTime, time);
			} catch (RequestFailedException e) {
				logError(e.getMessage());
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Sets the standard time zone offset of the sign.
	 */
	public boolean setTimeZone(TimeZone timeZone){
		// the standard time zone uses seconds as its base.
		final int timeOffset = timeZone.getRawOffset() / 1000;
		try {
			return set(ntcipObjs.stdTimeZone, timeOffset);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}

	
	/**
	 * This is faking a communication password, because NTCIP does not
	 * have an real password capability.
	 * @param community
	 */
	public boolean setCommunityName(String community){
		try {
			return set(ntcipObjs.communityName, community);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}


    
    public String[] getFontNames(ArrayList<Integer> validFontNums) {
        // Reads every name in one request and removes spaces from each. Any failure returns an
        // empty array, which leaves fontList empty for the caller.
        int[] fontNumbers = ListConverter.ConvertInteger.listToFixed(validFontNums);
        OidObject[] nameOids = new  OidObject[fontNumbers.length];
        for (int i=0; i<nameOids.length; i++) {
            nameOids[i] = ntcipObjs.fontTable(fontNumbers[i])[2]; // this corresponds to the font name oid
        }
        String[] fontNames = new String[fontNumbers.length];
        try {
            ArrayList<Object> responses = get(nameOids);
            for (int i=0; i<responses.size(); i++) {
                // Positions match the requested font numbers only while no name OID was dropped as
                // unsupported, since the reply list is then shorter.
                fontNames[i] =  responses.get(i).toString().replaceAll(" ", "");
            }
            return fontNames;
        }catch (RequestFailedException e) {
            logError("Request for all font names failed: " +e.getMessage());
        }
        catch(Exception e) {
            logError("An unexpected exception occurred when processing the response from a sign for font names: " + e.getMessage());
        }
        return new String[0];
    }

    
    
    /**
     * Returns a list, indexed by font number -1 (ie. font one would be index 0 in this list) of integer status.
     * These represent NTCIP font statuses.
     */
    public ArrayList<FontIndexAndStatus> getAllFontStatuses(boolean updating) throws IOException {
        // Requests the status of fonts 1 to 255, minus blacklisted ones, in one get, falling back
        // to per-font probes when any object is unsupported.
        ArrayList<FontIndexAndStatus> fontIndexes = new ArrayList<FontIndexAndStatus>();
        ArrayList<Integer> badFonts = quirks.getBlacklistedFonts();
        ArrayList<OidObject> fontStatusOids = new ArrayList<OidObject>();
        for (int i = 1; i <= 255; i++) {
            if (!badFonts.contains(i)) {
                fontStatusOids.add(ntcipObjs.fontTable(i)[7]);
            }
        }

        try {
            ArrayList<Object> fontStatuses;

            try {
                fontStatuses = get(ListConverter.ConvertOidObject.listToFixed(fontStatusOids));
            } catch (UnsupportedObjectException e) {
                fontStatuses = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(fontStatusOids), true);
                addUnsupportedOids(fontStatuses, updating);
            }

            for (int i = 0; i < fontStatuses.size(); i++) {
                // Unsupported or erroring fonts get status 1, which is outside the usable set in
                // getValidFontNums.
                if (fontStatuses.get(i).toString().startsWith("This object is not supported by the sign: ")
                        || fontStatuses.get(i).toString().startsWith("PDU error")) {
                    fontStatuses.set(i, 1);
                }
                // Font numbers are read from the last component of the requested status OID, so
                // skipped blacklisted numbers do not shift later entries.
                String statusOid = fontStatusOids.get(i).oid;
                FontIndexAndStatus fontObj = new FontIndexAndStatus(Integer.parseInt(statusOid.substring(statusOid.lastIndexOf('.') + 1)), (int) fontStatuses.get(i));
                fontIndexes.add(fontObj);
            }

            return fontIndexes;
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }
        return fontIndexes;
    }

	
	
	/**
	 * Returns the numbers of the usable, named fonts that are no taller than the sign allows.
	 * @param trustQuirks
	 * 		Whether the font numbers known from the quirks may be used instead of asking the sign.
	 * @param updating
	 * 		Passed on when recording unsupported objects.
	 * @return the valid font numbers
	 */
	public int[] getValidFontNums(boolean trustQuirks, boolean updating) throws IOException{
	    // Finds fonts that are usable, named and no taller than the display. Statuses 4, 5, 6 and
	    // 11 count as usable; the rest are kept only if their name is non-empty and their height
	    // fits. fontList is refilled with the names of the result as a side effect.
	    ArrayList<Integer> fontNumsList = new ArrayList<Integer>();
	    ArrayList<Object> names = new ArrayList<Object>();
	    // Known quirk font numbers replace the status and name checks only when trustQuirks is
	    // true; the height check still runs.
	    if (quirks.getKnownValidFontNums().isEmpty() || trustQuirks==false) {
	        ArrayList<FontIndexAndStatus> fonts = getAllFontStatuses(updating);
	        ArrayList<Integer> goodFontStatus = new ArrayList<Integer>();
	        //get valid font numbers so we can get valid font heights
	        for(int i = 0; i < fonts.size(); i++)  {//test to remove unusable fonts
	            if(fonts.get(i).status == 4 || fonts.get(i).status == 5 || fonts.get(i).status == 6 || fonts.get(i).status == 11) {
	                goodFontStatus.add(fonts.get(i).index);
	            }
	        }
	        ArrayList<OidObject> o = new ArrayList<OidObject>(); 
	        for(int i = 0; i < goodFontStatus.size(); i++) {
	            o.add(ntcipObjs.fontTable(goodFontStatus.get(i))[2]);
	        }
	        
	        try {                                             //get the font names
	            names = get(o);
	        } catch (UnsupportedObjectException e) {
	            names = getWithUnsupported(o,true);
                addUnsupportedOids(names, updating);
	        }
	        
	        for (int i = 0; i < names.size(); i++) {   //get font numbers of fonts with names
	            if (!names.get(i).toString().isEmpty()) {
	                // The font number is the last component of the name OID, so the reply's
	                // position does not matter.
	                fontNumsList.add(Integer.parseInt(o.get(i).oid.substring(o.get(i).oid.lastIndexOf('.')+1)));
	            }
	        }
	    }
	    else {
	        fontNumsList = quirks.getKnownValidFontNums();
	    }
	    
		OidObject[] fontHeightOids = new OidObject[fontNumsList.size()];
		for (int i=0; i<fontNumsList.size(); i++) {
			fontHeightOids[i] = ntcipObjs.fontTable(fontNumsList.get(i))[3];
		}
		
		ArrayList<Object> heights;
		try {
		    heights = get(fontHeightOids);
		}catch (UnsupportedObjectException e){
            heights = getWithUnsupported(fontHeightOids,true);
            addUnsupportedOids(heights, updating);
        }
		fontNumsList.clear();
		
		int maxHeight = 0;
		
		// Character matrix signs limit fonts to the cell height, all others to the sign height.
		// Example: a 32-pixel sign keeps a 16-pixel font and drops a 40-pixel one.
		if (signType == "charcell") {
			maxHeight = charCellHeight;
		}
		else {
			maxHeight = signHeight;
		}
		
		fontList.clear();
		
		for (int i = 0; i < heights.size(); i++) {
			if ((int)heights.get(i) <= maxHeight) {
				fontNumsList.add(Integer.parseInt(fontHeightOids[i].oid.substring(fontHeightOids[i].oid.lastIndexOf('.')+1)));
			}
		}
		// fontList is rebuilt from the kept numbers; setDefaultInfo and correctValidFontNums copy
		// it right after.
		fontList = ListConverter.ConvertString.fixedToList(getFontNames(fontNumsList));
		logInfo("LIST OF VALID FONT NUMBERS: " + fontNumsList.toString());
		
		int[] fontNums = new int[fontNumsList.size()];

		for (int i = 0; i < fontNumsList.size(); i++) {
			fontNums[i] = fontNumsList.get(i);
		}
		return fontNums;
	}

	
	/**
	 * Constructs the image for the character
	 * @param bitmap
	 * @param height
	 * @param width
	 * @return img
	 * @throws Exception
	 */
	public Image constructCharImage(String bitmap, int height, int width) throws Exception{
	    
		// The bitmap is an octet string with one bit per pixel.
		Image img = mono1Img(height, width, bitmap);
		if (debug) System.out.println(img.toString());
	    return img;
	}

	
	/**
	 * Builds the character images of a MULTI string, using the font named by its font tag
	 * or the default font when there is none.
	 * @return the character images
	 */
	private ArrayList<Image> constructCharImageArray(String multiString) throws Exception {
	    // Blocks until basic default info exists, because the default font comes from it.
	    basicDefInfo.get(); // waits until the basic default info is available
	    ArrayList<Image> bitmaps = new ArrayList<Image>();
        
        //test if valid fo code
        //find font number and parse it from string
        int fontIndex;
        String rawString;
        Pattern singleDigitFont = Pattern.compile("\\[fo[0-9]\\]");
        Pattern doubleDigitFont = Pattern.compile("\\[fo[0-9][0-9]\\]");
        Matcher singleMatcher = singleDigitFont.matcher(multiString);
        Matcher doubleMatcher = doubleDigitFont.matcher(multiString);

        // The single-digit pattern is tried first, so in "[fo12]A[fo2]B" font 2 is chosen.
        boolean singleFound = singleMatcher.find();
        if(singleFound || doubleMatcher.find()) {
            Matcher fontMatcher = singleFound ? singleMatcher : doubleMatcher;
            // Drops the brackets: "[fo2]" gives "fo2" and font index 2.
            CharSequence fontNum = fontMatcher.group().subSequence(1, fontMatcher.group().length()-1);
            if (debug) System.out.println("Font number: " + fontNum);
            String s = fontNum.toString();
            fontIndex = Integer.parseInt(s.replaceAll("fo", ""));
            //remove font change tag
            rawString = multiString.replaceAll(s, "");
            // After the font tag is removed, remaining brackets are stripped but other tag letters
            // stay in the text. Example: "[fo2]HI" becomes "HI".
            rawString = rawString.replaceAll("\\[", "");
            rawString = rawString.replaceAll("\\]","");
            if (debug) System.out.println("New string: " + rawString);
        } else {
            // no font tag, so use the default font
            fontIndex = defaultInfo.defaultFont;
            rawString = multiString;
        }
        
        // One height for the font, then a width and a bitmap read for every character, so a long
        // string costs two requests per character.
        int fontHeight = getFontHeight(fontIndex);
        
        bitmaps = new ArrayList<Image>();
        for (int i=0; i<rawString.length(); i++) {
            char c = rawString.charAt(i);
            int ascii = (int)c;
            int width = getCharWidth(fontIndex, ascii);
            String bitmap = getCharBitmap(fontIndex, ascii);
            Image img = mono1Img(fontHeight, width, bitmap);
            bitmaps.add(img);
        }

        for(int j = 0; j < bitmaps.size(); j++) {
            Image img = bitmaps.get(j);        
            if (debug) System.out.print(img.toString());
        }
        return bitmaps;
	}

	
	
	/**
	 * Constructs a DisplayFontCharacter from values given.
	 * @param fontInfo
	 * 		The FontInfoPackage of the font (gives properties such as "charSpacing")
	 * @param charNum
	 * 		The index of the character in the font
	 * @param charWidth
	 * 		The width of the character
	 * @param charBitmap
	 * 		The bitmap of the character
	 * @return
	 * 		The DisplayFontCharacter constructed
	 */
	public DisplayFontCharacter assembleDisplayFontCharacter (FontInfoPackage fontInfo, int charNum, int charWidth, String charBitmap) throws Exception{
		// Parses "xx:yy:..." octets; a bitmap of 5 characters gives (5 + 1) / 3 = 2 bytes.
		byte[] dest = new byte[(charBitmap.length() + 1) / 3];
	    int i = 0;
	    for(String s : charBitmap.split(":")) {
	        dest[i++] = (byte)Integer.parseInt(s, 16);
	    }
	    DisplayFont font = null;
	    int code = charNum;
	    // The font's character spacing is applied on both sides; the character has no font link
	    // and direction 1.
	    int spacingRight = fontInfo.charSpacing;
	    int spacingLeft = spacingRight;
	    int direction = 1;
	    int h = fontInfo.height;
	    byte[] charBitmapArray = dest;
	    DisplayFontCharacter character = new DisplayFontCharacter(font, code, spacingRight, spacingLeft, direction, charBitmapArray, charWidth, h);
	    return character;
	}

	
	/**
	 * Constructs the DisplayFont object of the given font.
	 * @param fontNum
	 * 		The index of the font desired 
	 * @param fetchChars
	 * 		Whether the characters should also be included. Keep false to just get the DisplayFont object.
	 * @return DisplayFont font
	 * 		The filled in DisplayFont object if it is constructed successfully.
	 * @throws Exception 
	 */
	public DisplayFont assembleDisplayFont(int fontNum, boolean fetchChars) throws Exception{
	    //create fontInfoPackage
		FontInfoPackage fontInfo = getFontInfo(fontNum);

		// Returns null for an undefined font, an unusable status, or a missing space character
		// when only the header is wanted.
		if (fontInfo != null){
			int fontStatus = fontInfo.status;
			switch (fontStatus) {		
				// Statuses 4, 5, 6 and 11 are the same usable set as in getValidFontNums.
				case 4: case 5: case 6: case 11: // usable font states
					//sets character spacing and line spacing to 0 in case sign is returning the graphical equivalent
					if (getSignTypeConstant(true).equals("charcell")) {
						// Character matrix signs get no character spacing, and character and line
						// matrix signs no line spacing.
						fontInfo.setCharSpacing(0);
					}
					if (getSignTypeConstant(true).equals("linematrix") || getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setLineSpacing(0);
					}
					
					DisplayFontCharacter[] chars;	
					if (fetchChars) {
					    // Characters start at code 32; the count is the smaller of maxNumChars -
					    // 31 and the quirk count minus its bad characters. Example: a maximum of
					    // 127 gives 96, quirks with 100 characters and 2 bad give 98, so codes 32
					    // to 127 are tried and bad codes skipped.
					    int maxNumChars = getMaxCharsPerFont();
						// only get the characters from 32 - maxNumChars of the font 
						int totalCharsPossible = maxNumChars - 31;
						ArrayList<OidObject> charObjects = new ArrayList<OidObject>();
						ArrayList<Integer> charWidthsTemp = new ArrayList<Integer>();
						ArrayList<Integer> charNumsTemp = new ArrayList<Integer>();
						ArrayList<DisplayFontCharacter> charBitmapsTemp = new ArrayList<DisplayFontCharacter>();
						
						for (int i = 0; i < Math.min(totalCharsPossible, quirks.charCount(fontNum)-quirks.badChars(fontNum).size()); i++) {
							if (!quirks.badChars(fontNum).contains(i+32)) {
								charObjects.add(ntcipObjs.charTable(fontNum, i+32)[1]);
							}
						}
						
				    	ArrayList<Object> allCharWidths;
						try {
				            // All widths go in one request; unsupported objects are probed one by
				            // one and recorded.
				            allCharWidths = get(ListConverter.ConvertOidObject.listToFixed(charObjects));
				        }catch (UnsupportedObjectException e){
				            allCharWidths = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(charObjects),true);
				            addUnsupportedOids(allCharWidths, true);
				        }

						//create a list of the valid characters
				    	for (int j = 0; j < allCharWidths.size(); j++) {
	                        // A character counts as present when its width is a non-zero Integer;
	                        // probe texts and zero widths are skipped.
	                        if (allCharWidths.get(j) instanceof Integer && (int)allCharWidths.get(j) != 0) {	
	                            charWidthsTemp.add((int)allCharWidths.get(j));
	                            charNumsTemp.add(Integer.parseInt(charObjects.get(j).oid.substring(charObjects.get(j).oid.lastIndexOf(".")+1, charObjects.get(j).oid.length())));
	                        }                  
	                    }
						logInfo("Valid character numbers (according to a non-zero and present width) recorded as: " + charNumsTemp);
						
						//create list of valid character bitmaps using the valid character list
				    	ArrayList<OidObject> validChars = new ArrayList<OidObject>();
				    	for (int i = 0; i < charNumsTemp.size(); i++) {
					    	OidObject o = ntcipObjs.charTable(fontNum, charNumsTemp.get(i))[2];
					    	// The byteload is the bitmap's size in bytes, so splitRequest packs
					    	// bitmaps by size. Example: height 7 and width 5 give 35 / 8 = 4.
					    	o.byteload = fontInfo.height * charWidthsTemp.get(i) / 8;
					    	validChars.add(o);
					    } 
				    	
				    	ArrayList<Object> allValidCharBitmaps;
						try {
				            allValidCharBitmaps = get(ListConverter.ConvertOidObject.listToFixed(validChars));
				        }catch (UnsupportedObjectException e){
				            allValidCharBitmaps = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(validChars),true);
				            addUnsupportedOids(allValidCharBitmaps, true);
				        }

		                for(int i = 0; i < allValidCharBitmaps.size(); i++) {
		                	try {
		                		// A character that fails to parse is logged and left out; the rest
		                		// of the font still loads.
		                		charBitmapsTemp.add(assembleDisplayFontCharacter(fontInfo, charNumsTemp.get(i), charWidthsTemp.get(i), allValidCharBitmaps.get(i).toString()));
		                	} catch (Exception e) {
		                		logError("Error when assembling a character bitmap for " + fontInfo.name + ", character " + charNumsTemp.get(i) + 
		                				": " + e.getMessage());
		                	}
	                    }
		                chars = new DisplayFontCharacter[charBitmapsTemp.size()];
		                
		                for (int i = 0; i < charBitmapsTemp.size(); i++) {
		                	chars[i] = charBitmapsTemp.get(i);
		                }
			        } else {
			        	// Without characters only code 32 is read, giving a one-character font.
			        	chars = new DisplayFontCharacter[1];//get a single character, the space. Default to space, 32.
				    	CharInfoPackage charInfo = getCharInfo(fontNum, 32);
				    	if (charInfo == null) 
				    	{
				    		logError("No character information.");
				    		return null;
				    	}
					
				    	chars[0] = assembleDisplayFontCharacter(fontInfo, charInfo.num, charInfo.width, charInfo.bitmap);
			        }

					// The font carries the make and sign type, which the digest inputs also use.
					DisplayFont df = new DisplayFont(fontInfo, chars, quirks.manufacturer, defaultInfo.signType);
					return df;

					
				default:
					String err = "Font is in an invalid state and cannot be assembled.";
					logError(err);
					return null;
			}
		}
		else {
			logError("Null font info package.");
		}
		return null;
	}

	
	
	/**
	 * Accepts the message table source string and disassembles it to find the MessageLocation of the message.
	 * @param s
	 * @return
	 * @throws IOException 
	 */
	public MessageLocation parseMsgTblSrcForMsgLoc(String s)throws IOException {
		// Colon-separated hex octets: the first is the memory type, the next two the message
		// number. Example: "03:00:0c:..." gives memory type 3 and message 0x000c = 12. The memory
		// type octet is parsed as decimal.
		String[] parts = s.split(":");

		if(parts[0]==null||parts[1]==null||parts[2]==null) {
			throw new IOException("Message table source string format incorrect: " + Arrays.asList(parts));
		}
		int memType = Integer.parseInt(parts[0]);
		int msgNum = Integer.parseInt(parts[1]+parts[2], 16);
		MessageLocation newLocation = new MessageLocation(memType, msgNum);
		return newLocation;
	}


	private void requestModifyMessage(int msgMemType, int msgNum) throws IOException, RequestFailedException 
	{
		// Puts a message row into the modifying state, trying up to 1 plus the quirks' retry count
		// times; if it never gets there the row is told to cancel and the call throws. Example: 2
		// retries allow 3 attempts.
		OidObject messageStatusOid = ntcipObjs.messageTable(msgMemType, msgNum)[8];
			
		int maxNumTries = 1 + quirks.getMessageStateRetries();
	    int numTries = 0;
	    int status = -1;
	    
	    // status 2 is modifying; request 6 asks to modify, request 8 cancels
	    while (status != 2 && numTries < maxNumTries) 
	    {
	        boolean setSuccess = set(messageStatusOid, 6);
	        
	        if (!setSuccess) 
	        {
	            logError("The sign did not accept a request to modify this message slot.");
	        } 
	        else 
	        {
	            status = getMsgStatus(msgMemType, msgNum);
	            if (status != 2)
	            {
	            	logInfo("The sign did not responded with status of modifying");
	            }
	        }
	        
	        numTries++;
	    }
	    
	    if (status != 2)
	    {
	    	set(messageStatusOid, 8);
	    	String err = "The sign will not put the message slot in the requested state.";
	    	logError(err);
	    	throw new RequestFailedException(err);
	    }
	    
	    return;
	}

	
	/**
     * Sets the requested message slot to the value valid. This assumes that we're already in the modify state.
     */
    private boolean validateMessage(int msgMemType, int msgNum) throws IOException, RequestFailedException
    {
        // Each attempt requests validation, then re-reads the status up to three more times a
        // second apart while the sign reports validating. On failure the row is told to cancel and
        // the result is false rather than an exception.
        boolean messageValid = false;

        OidObject messageStatusOid = ntcipObjs.messageTable(msgMemType, msgNum)[8];

        int maxNumTries = 1 + quirks.getMessageStateRetries();
        int numTries = 0;
        int status = -1;

        // status 4 is valid, 3 is validating; request 7 asks to validate, request 8 cancels
        while (status != 4 && numTries < maxNumTries)
        {
            boolean setSuccess = set(messageStatusOid, 7);

            if (!setSuccess)
            {
                logError("The sign did not accept a request to validate this message slot.");
            }
            else
            {
                int validatingCount = 0;

                status = getMsgStatus(msgMemType, msgNum);

                while (status == 3 && validatingCount < 3)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    	// ignore
                    }
                    validatingCount++;
                    status = getMsgStatus(msgMemType, msgNum);
                }
            }

            numTries++;
        }

        if (status != 4)
        {
            set(messageStatusOid, 8);
            String err = "The sign will not put the message slot in the valid state.";
            logError(err);
        }
        else
        {
            messageValid = true;
        }

        return messageValid;
    }


	/**
	 * Stores MULTI text in a message row: checks the slot and free memory, moves the row to
	 * modifying, writes the text, owner and optional priority, then validates. A validation
	 * failure throws, with the sign's syntax error details when it reports a MULTI syntax error.
	 */
	public boolean defineAndStoreMessage(int msgMemType, int msgNum, String multiString, String messageOwner,
			int runTimePrio)
					throws IOException, TextDoesNotFitOnDisplayException
	{
		/**
		 * Note - parameter int msgMemType - 
		 * 
		 * 3 - Change message
		 * 4 - Volatile message
		 * 7 - Volatile Blank message
		*/
		
		// We can't proceed until we've retrieved the NTCIP lookup tables from the sign
		if (!local_testing && !basicDefInfo.isDone())
		{
			// Status 4 tells the caller the unit is busy; nothing is written.
			invokeOperationStatus(0, 4);
			return false;
		}
		
		if (msgMemType == 3)
		{
			int maxMsgsNonvolatile;
			// Slot numbers are 1-based. Example: with 50 changeable messages, slots 1 to 50 are
			// valid.
			if(local_testing) maxMsgsNonvolatile = 10;
			else maxMsgsNonvolatile = defaultInfo.maxChangeMsgs;
			
			// Check if requested slot is valid
			if (!(msgNum > 0 && msgNum <= maxMsgsNonvolatile))
			{
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsNonvolatile;
				logError(err);
				throw new RequestFailedException(err);
			}
			
			// Check if there is enough free space for the message
			int freeSpace = getFreeBytesChangeMemory();
			if (debug) System.out.println("Changeable free space: " + freeSpace);
			// Free space is compared with the character count of the MULTI text.
			if (freeSpace < multiString.length())
			{
				String err = "Not enough changeable memory space to store this message";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		else if (msgMemType == 4)
		{
			int maxMsgsVolatile;
			if(local_testing) maxMsgsVolatile = 10;
			else maxMsgsVolatile = defaultInfo.maxVolatileMsgs;
			
			// Check if requested slot is valid
			if (!(msgNum > 0 && msgNum <= maxMsgsVolatile))
			{
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsVolatile;
				logError(err);
				throw new RequestFailedException(err);
			}
			
			// Check if there is enough free space for the message
			int freeSpace = getFreeBytesVolatileMemory();
			if (debug) System.out.println("Volatile free space: " + freeSpace);
			if (freeSpace < multiString.length())
			{
				String err = "Not enough volatile memory space to store this message";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		else
		{
			// Only memory types 3 and 4 can be stored here.
			String error = "Incorrect message memory type (" + msgMemType + ")";
			logError(error);
			throw new RequestFailedException(error);
		}
		
		// Some signs need this message table entry read before the message can be modified
		if (!local_testing && quirks.isMsgStateMachineNeedy())
		{
			get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		}
		// We're clear. Now wake up the message and make sure it will receive our message
		requestModifyMessage(msgMemType, msgNum);
		
		// Copy the multi string contents to the slot's MULTI string.
		if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[2], multiString))
		{
			String err = "Unable to store the message MULTI string (" + multiString + ")";
			logError(err);
			throw new RequestFailedException(err);
		}

		// Copy message's owner to the Message Owner field.
		if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[3], messageOwner))
		{
			String err = "Unable to store the Message Owner (" + messageOwner + ")";
			logError(err);
			throw new RequestFailedException(err);
		}

		// Set the message's run time priority
		if (runTimePrio != 0)
		{
			if (!set(ntcipObjs.messageTable(msgMemType, msgNum)[7], runTimePrio))
			{
				String err = "Unable to store the message priority (" + runTimePrio + ")";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
		
		// At this point the message has been copied and is ready to be validated
		boolean messageValid = validateMessage(msgMemType, msgNum);
		
		if (messageValid)
		{		
			if (debug) System.out.println("Message status is valid. Ready to activate.");
			return true;
		}
		else  // notValid
		{
			int messageError = (int) get(ntcipObjs.validateMsgError);
			if (messageError == 5) // syntaxMULTI
			{
				// The syntax error code is mapped to a name and reported together with its
				// position.
				int syntaxErr = (int) get(ntcipObjs.multiSyntaxErr);
				int syntaxErrPos = (int) get(ntcipObjs.posMultiSyntaxErr);
				
				String syntaxDesc;
				
				switch (syntaxErr)
				{
					case 1:
						syntaxDesc = "Other";
						break;
					case 2:
						syntaxDesc = "None";
						break;
					case 3:
						syntaxDesc = "Unsupported Tag";
						break;
					case 4:
						syntaxDesc = "Unsupported Tag Value";
						break;
					case 5:
						syntaxDesc = "Text Too Big";
						break;
					case 6:
						syntaxDesc = "Font Not Defined";
						break;
					case 7:
						syntaxDesc = "Character Not Defined";
						break;
					case 8:
						syntaxDesc = "Field Device Not Exist";
						break;
					case 9:
						syntaxDesc = "Field Device Error";
						break;
					case 10:
						syntaxDesc = "Flash Region Error";
						break;
					case 11:
						syntaxDesc = "Tag Conflict";
						break;
					case 12:
						syntaxDesc = "Too Many Pages";
						break;
					case 13:
						syntaxDesc = "Font Version ID";
						break;
					case 14:
						syntaxDesc = "Graphic ID";
						break;
					case 15:
						syntaxDesc = "Graphic Not Defined";
						break;
					default:
						syntaxDesc = "";
				}
				
				// Assemble the error
				String err = "The sign is reporting a syntax error (" + syntaxDesc + " - " + syntaxErrPos + ")";
				logError("Syntax error on \"" + multiString + "\"");
				logError(err);
				
				throw new TextDoesNotFitOnDisplayException(err);
			}
			else
			{
				// Other errors report the sign's free-text MULTI error.
				String otherErr = get(ntcipObjs.otherMultiErr).toString();
				String err = "The sign is reporting a MULTI error (" + otherErr + ")";
				logError(err);
				throw new RequestFailedException(err);
			}
		}
	}

	
	public boolean defineAndActivateMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) throws IOException, TextDoesNotFitOnDisplayException
	{
		// Store failures throw before activation is tried.
		defineAndStoreMessage(msgMemType, msgNum, multiString, messageOwner, runTimePrio);
		
		// Activate message here
		boolean messageActivated = activateMessage(msgMemType, msgNum);
		if (messageActivated)
		{
			return true;
		}
		else
		{
			String err = "The message has been stored on the sign but cannot be activated."; 
			logError(err);
			throw new RequestFailedException(err);
		}
	}


private byte[] generateMsgActivationCode(String multiString, int msgMemType, int msgNum) throws UnsupportedEncodingException {
		
		// The code is formatted as follows:
		// a) 2-byte hex.. Duration
		// b) 1-byte hex.. Priority
		// c) 1-byte hex.. Message Memory Type
		// d) 2-byte hex.. Message Number
		// e) 2-byte hex.. Message CRC
		// f) 4-byte hex.. Message Source Address
		
		int durationValue = 0xFFFF; 	// Display for max duration
		// Builds the 12-byte activation code as hex: duration ffff, priority ff, memory type in 2
		// digits, message number in 4, CRC in 4 and a zero source address in 8. Example: memory
		// type 3 and message 12 give "ffff", "ff", "03" and "000c", then the CRC and "00000000".
		String partA = Integer.toHexString(durationValue);
		if (partA.length() == 1) partA = "000" + partA;
		if (partA.length() == 2) partA = "00" + partA;
		if (partA.length() == 3) partA = "0" + partA;
		
		int priorityValue = 0xFF; 	// Highest priority
		String partB = Integer.toHexString(priorityValue);
		
		String partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) partC = "0" + partC;
		
		String partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) partD = "000" + partD;
		if (partD.length() == 2) partD = "00" + partD;
		if (partD.length() == 3) partD = "0" + partD;
		
		// Calculate CRC-16
		byte[] b = multiString.getBytes("US-ASCII");
		// The CRC is taken over the ASCII text followed by two zero bytes; its low and then high
		// byte are written over the array's first two bytes, and byteArrayToHex returns only those
		// four hex digits.
		byte[] b2 = Arrays.copyOf(b, b.length + 2); // the string padded with two zero bytes at the end
		int result = crc16(b2);
		b2[0] = (byte) (result & 0xff);
		b2[1] = (byte) ((result >> 8) & 0xff);
		
		String partE = byteArrayToHex(b2);
		
		// Blank messages use a zero CRC.
		if (msgMemType == 7) 			// blank message
		{
			partE = "0000"; 			// 0x0000
		}  
		
		String partF = "00000000";
		
		String hexString = partA + partB + partC + partD + partE + partF;
		if(debug) System.out.println("Final hex string: " + hexString);
		
		hexString = partA + partB + partC + partD + partE + partF;
		byte[] b3 = hexToByteArray(hexString);
		if(debug) System.out.println(Arrays.toString(b3));

		return b3;		
	}


	private byte[] generateMsgIdCode(int msgMemType, int msgNum, String multiString) throws UnsupportedEncodingException {
		// The code is formatted as follows:
		// a) 1-byte hex.. Message Memory Type
		// b) 2-byte hex.. Message Number
		// c) 2-byte hex.. Message CRC

		String partC = Integer.toHexString(msgMemType);
		// 5-byte message id: memory type, number and the same CRC as in the activation code.
		// Example: type 3, slot 12 start with "03000c".
		if (partC.length() == 1) partC = "0" + partC;

		String partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) partD = "000" + partD;
		if (partD.length() == 2) partD = "00" + partD;
		if (partD.length() == 3) partD = "0" + partD;
		
		// Calculate CRC-16
		byte[] b = multiString.getBytes("US-ASCII");
		byte[] b2 = Arrays.copyOf(b, b.length + 2); // the string padded with two zero bytes at the end
		int result = crc16(b2);
		b2[0] = (byte) (result & 0xff);
		b2[1] = (byte) ((result >> 8) & 0xff);

		String partE = byteArrayToHex(b2);

		String hexString = partC + partD + partE;

		return hexToByteArray(hexString);
	}


	
	private boolean msgStatusCheck(int msgMemType, int msgNum, int goalStatus) throws Exception
	{
		// Reads the row's status once a second until it equals goalStatus; after the third
		// unsuccessful read it throws. The sleep also follows a successful read.
		int count = 0;
		int status;
		do
		{
			status = getMsgStatus(msgMemType, msgNum);
			Thread.sleep(1000);
			count++;
			if (count == 3 && status != goalStatus)
			{
				String err = "Status checks exhausted. Status did not return value of " + goalStatus + " as expected.";
				logError(err);
				throw new Exception(err);
			}
		} while (status != goalStatus);
		return true;
	}


	
	/**
	 * This will search maxChangeMsgs and find the first slot with notUsed 
	 * 
	 * @return int msgNumber with notUsed status ; returns 1 if no slots found
	 * @throws IOException 
	 */
	private int findUnusedMessageSlot() throws IOException
	{
		// Status 1 marks an unused changeable slot; slot 1 is returned when none is free.
		if (!basicDefInfo.isDone()) invokeOperationStatus(0, 4);
		int msgCount = defaultInfo.maxChangeMsgs;
		for (int i = 1; i <= msgCount; i++)
		{
			if (getMsgStatus(3, i) == 1)
			{
				return i;
			}
		}
		return 1;
	}


	public boolean setControlMode(int mode)
	{
		// Only control modes 2, 4 and 5 are written; other values return false without traffic.
		switch (mode)
		{
			case 2:
			case 4:
			case 5:
				try
				{
					return set(ntcipObjs.controlMode, mode);
				}
				catch (RequestFailedException e)
				{
					logError(e.getMessage());
					return false;
				}
			default:
				logError("Invalid value " + mode + " supplied for mode.");
				return false;
		}
	}

	
	public boolean resetController()
	{
		try
		{
			return set(ntcipObjs.softwareReset, 1);
		}
		catch (RequestFailedException e)
		{
			logError(e.getMessage());
			return false;
		}
	}

	
	public boolean activateMessage(int msgMemType, int msgNum) throws IOException
	{
		// Only a row in status 4 can be activated; its MULTI is read back because the activation
		// code must carry its CRC.
		int msgStat = getMsgStatus(msgMemType, msgNum);
		
		switch (msgStat)
		{
			case 4: // validated
				String multiString = getMsgString(msgMemType, msgNum);
				
				byte[] by = generateMsgActivationCode(multiString, msgMemType, msgNum);
				boolean b = set(ntcipObjs.activateMsg, by);
				
				if (b)
				{
					// Do nothing, it's on.
					return true;
				}
				else // error
				{
					// A rejected activation is explained by reading the activation error code.
					int err = getActivateMsgErr();
					String errMsg;
					
					switch (err)
					{
					case 1:
						errMsg = "other";
						break;
					case 2:
						errMsg = "none";
						break;
					case 3:
						errMsg = "priority";
						break;
					case 4:
						errMsg = "messageStatus";
						break;
					case 5:
						errMsg = "messageMemoryType";
						break;
					case 6:
						errMsg = "messageNumber";
						break;
					case 7:
						errMsg = "messageCRC";
						break;
					case 8:
						errMsg = "syntaxMULTI";
						break;
					case 9:
						errMsg = "localMode";
						break;
					case 10:
						errMsg = "centralMode";
						break;
					case 11:
						errMsg = "centralOverrideMode";
						break;
					default:
						errMsg = "null";
						break;
	
					}
					logError("Error: " + errMsg + ".");
					return false;
				}

			default:
				String err = "Message status is not valid. Unable to activate.";
				logError(err);
				return false;
		}
	}

	
	
	/**
	 * This will set message memory type 7 number 1 to activated.
	 * @return boolean representing action's success.
	 */
	public boolean blankSign() throws IOException
	{
		// todo: add a message slot num check. Set it to (maxVolatileMsgs - 1)?
		String multiString = getMsgString(7, 1);
		
		// Activates row 1 of memory type 7; the CRC part is zero for that type.
		byte[] by = generateMsgActivationCode(multiString, 7, 1);
		boolean b = set(ntcipObjs.activateMsg, by);
		
		if (b)
		{
			// Do nothing, it's on.
			return true;
		}
		else // error
		{
			int err = getActivateMsgErr();
			String errMsg;
			
			switch (err)
			{
			case 1:
				errMsg = "other";
				break;
			case 2:
				errMsg = "none";
				break;
			case 3:
				errMsg = "priority";
				break;
			case 4:
				errMsg = "messageStatus";
				break;
			case 5:
				errMsg = "messageMemoryType";
				break;
			case 6:
				errMsg = "messageNumber";
				break;
			case 7:
				errMsg = "messageCRC";
				break;
			case 8:
				errMsg = "syntaxMULTI";
				break;
			case 9:
				errMsg = "localMode";
				break;
			case 10:
				errMsg = "centralMode";
				break;
			case 11:
				errMsg = "centralOverrideMode";
				break;
			default:
				errMsg = "null";
				break;

			}
			logError("Error: " + errMsg + ".");
			return false;
		}
	}


	public boolean setRemainingDisplayTime(int time) throws RequestFailedException
	{
		// The remaining time must fit in 16 bits.
		if (time >= 0 && time <= 65535)
		{
			return set(ntcipObjs.msgDisplayTimeRemaining, time);
		}
		else
		{
			return false;
		}
	}

	
	public boolean setShortPowerLossRecMsg(int msgMem, int msgNum) throws IOException
	{
		// The id code carries the CRC of the row's current MULTI, so the message must already be
		// stored in that row; the other power-loss and reset setters below work the same way.
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString); 
		
		return set(ntcipObjs.shortPwrLossRecMsg, msgIdCode);
	}

	
	public boolean setLongPowerLossRecMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.longPwrLossRecMsg, msgIdCode);
	}

	
	public boolean setDuringPowerLossMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.pwrLossMsg, msgIdCode);
	}

	
	public boolean setControllerResetMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.resetMsg, msgIdCode);
	}

	
	public boolean setCommLossMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		
		return set(ntcipObjs.commLossMsg, msgIdCode);
	}

	
	public boolean setEndDurationMsg(int msgMem, int msgNum) throws IOException
	{
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString );
	
		
		return set(ntcipObjs.endDurationMsg, msgIdCode);
	}


	
	public boolean defineShortPowerLossTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.shortPwrLossTimeDef, time);
	}

	
	public boolean defineCommLossTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.commLossTimeDef, time);
	}

	
	
	public boolean setMemoryManage(int memType) throws RequestFailedException
	{
		// todo: should we check that the requested memType is compatible with the sign?
		return set(ntcipObjs.memoryMgmt, memType);
	}

	
	
	public boolean setPixelSvcDuration(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcDuration, time);
	}

	
	public boolean setPixelSvcFrequency(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcFrequency, time);
	}

	
	public boolean setPixelSvcTime(int time) throws RequestFailedException
	{
		return set(ntcipObjs.pixelSvcTime, time);
	}

	
	
	public boolean setIllumControlMethod(int method) throws RequestFailedException
	{
		// Only methods 1 to 6 are written; speed limits must be 1 to 255 and fuel thresholds 0 to
		// 100 below.
		if (method > 0 && method <= 6)
		{
			return set(ntcipObjs.illumCtrl, method);
		}
		else
		{
			logError("Invalid value supplied for method.");
			return false;
		}
	}

	
	
	public boolean setCurrentSpeedLimit(int limit) throws RequestFailedException
	{
		if (limit > 0 && limit <= 255)
		{
			return set(ntcipObjs.currentSpeedLimit, limit);
		}
		else
		{
			logError("Invalid value supplied for limit.");
			return false;
		}
	}

	
	
	public boolean activateCCTest() throws RequestFailedException
	{
		boolean isTestAvailable = quirks.getIsClimateControlTestAvailable();
		
		if (isTestAvailable)
		{
			// Value 3 on the first climate control row triggers its test.
			return set(ntcipObjs.ccTable(1)[5], 3); 		// 3 = trigger
		}
		else
		{
			return false;
		}
	}

	
	
	public boolean activatePixelFailureTest() throws RequestFailedException
	{
		return set(ntcipObjs.pixTestActivation, 3);
	}

	
	
	public boolean activateLampTest() throws RequestFailedException
	{
		return set(ntcipObjs.lampTestActivation, 3);
	}


	
	public boolean setLowFuelThreshold(int level) throws RequestFailedException
	{
		if (level >= 0 && level <= 100)
		{
			return set(ntcipObjs.lowFuelThresh, level);
		}
		else
		{
			logError("Invalid value supplied for level. Must be a percentage of a full tank (0-100)");
			return false;
		}
	}


	static {
		// Replies for these prefixes are cached in temporaryResultsStorage.
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.2.1.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.4.1.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.3.2.");
		oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.8.2.");
	}


	public boolean defineAndStoreGraphic(int index, int num, String name, int height, int width, int type, int transEnab, String transColor, byte[] bitmap) throws Exception{
		// Uploads a graphic: blanks the sign, moves the graphic row to modifying, checks the
		// arguments, writes the attributes, uploads the bitmap in blocks and asks for the ready
		// state. Every failure throws a plain Exception.
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		blankSign();
		GraphicsInfoPackage info = getGraphicInfo(index);
		if(info != null) {
			int status = getGraphicStatus(index);
			// Status 2 is already modifying; 1 and 4 get a modify request (7); 3, 5 and 6 are
			// refused; anything else is invalid.
			switch(status) {
				case 2:
					break;
				case 1:
				case 4:
					//ready for use, modify control
					set(ntcipObjs.graphicTable(index)[9], 7);
					break;
				case 3:
				case 5:
				case 6:
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				default:
					err = "Image is in an invalid state on the sign ("+status + ")";
					logError(err);
					throw new Exception(err);
			}
			// The row must report 2 after the request.
			int statusAfterModReq = getGraphicStatus(index);
			if(statusAfterModReq != 2) {
				String err = "Unable to modify the image on the sign.";
				logError(err);
				throw new Exception(err);
			}
		} else {
			logError("graphics package is null. attempting to send modify request.");
			set(ntcipObjs.graphicTable(index)[9], 7);
			int statusAfterModReq = getGraphicStatus(index);
			if(statusAfterModReq != 2) {
				String err = "Unable to modify the image on the sign.";
				logError(err);
				throw new Exception(err);
			}
		}
		//if everything above worked as expected,
		//upload the image.
		if(num <= 0 || num > 255) {
			//TODO: max can't always be 255, check max dynamic on sign
			String err = "Not a valid image slot (" + num + ")";
			logError(err);
			throw new Exception(err);
		}
		if(name.length() > 64) {
			//max 64 cannot always be assumed, check if set dynamic on sign
			String err = "The image name is too long (" + name.length() + "). Sign can store up to 64 characters.";
			logError(err);
			throw new Exception(err);
		}
		// Height and width must be above 1 pixel and no larger than the sign.
		if(!(1 < height && height <= defaultInfo.signHeightPx)) {
			String err = "The pixel height of this image (" + height + ") exceeds the pixel height of the sign (" + defaultInfo.signHeightPx + ")";
			logError(err);
			throw new Exception(err);
		}
		if(!(1 < width && width <= defaultInfo.signWidthPx)) {
			int signWidth = defaultInfo.signWidthPx;
			String err = "The pixel width of this image (" + width + ") exceeds the pixel width of the sign (" + signWidth + ")";
			logError(err);
			throw new Exception(err);
		}
		if(!(1 <= type && type <= 4)) {
			String err = "The color scheme on the sign (" + type + ") is incompatible with this image";
			logError(err);
			throw new Exception(err);
		}
		if(transEnab != 1 && transEnab != 0) {
			String err = "Invalid value for transparency enabled (" + transEnab + ")";
			logError(err);
			throw new Exception(err);
		}
		// For schemes 1 to 3 the transparency color is one two-character octet, for scheme 4 three
		// octets separated by ':'. The patterns accept only lowercase letters and digits.
		if(transEnab == 1) {
			//the transparency color has to match the sign's colour scheme
			int colorScheme = defaultInfo.colorScheme;
			switch(colorScheme) {
				case 1:
				case 2:
				case 3:
					//mono1Bit, mono8bit, colorClassic
					if(!transColor.matches("[a-z0-9][a-z0-9]")) {
						String err = "Provide a single octet string for this color scheme.";
						logError(err);
						throw new Exception(err);
					}
					break;
				case 4:
					//color24bit
					if(!transColor.matches("[a-z0-9][a-z0-9][:][a-z0-9][a-z0-9][:][a-z0-9][a-z0-9]")) {
						String err = "Provide three octets, each separated by a ':', for this color scheme.";
						logError(err);
						throw new Exception(err);
					}
					break;
				default:
					String err = "Error occurred while retrieving the color scheme from the sign.";
					logError(err);
					throw new Exception(err);
			}
		}
		//if everything is good up to this point, give each attribute a value:
		boolean numSet = set(ntcipObjs.graphicTable(index)[1], num);
		boolean nameSet = set(ntcipObjs.graphicTable(index)[2], name);
		boolean heightSet = set(ntcipObjs.graphicTable(index)[3], height);
		boolean widthSet = set(ntcipObjs.graphicTable(index)[4], width);
		boolean typeSet = set(ntcipObjs.graphicTable(index)[5], type);
		boolean transEnabSet = set(ntcipObjs.graphicTable(index)[7], transEnab);
		boolean transColorSet;
		if(transEnab == 1) {
			transColorSet = set(ntcipObjs.graphicTable(index)[8], transColor);
		} else {
			//no transparency color to set if trans color not enabled
			transColorSet = true;
		}
		if(!numSet || !nameSet || !heightSet || !widthSet || !typeSet || !transEnabSet || ! transColorSet) {
			String err = "Error occurred while uploading the image attributes to the sign.";
			logError(err);
			throw new Exception(err);
		} else {
			//upload bitmap value based on maxGraphicBitmapBlockSize * block number
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;
			if(debug) {
				System.out.println("How many bytes in the bitmap supplied? " + bitmap.length);
			}
			// Blocks are maxGraphicBitmapBlockSize bytes, numbered from 1. Example: 100 bytes with
			// 40-byte blocks give 40, 40 and 20; 80 bytes give 40, 40 and an empty third block.
			int numberBlocks = (bitmap.length / blockSize) + 1;
			boolean bitmapSet = false;
			for(int i = 0; i < numberBlocks; i++) {
				byte[] block = new byte[(bitmap.length-(i*blockSize))];
				if(block.length > blockSize) block = new byte[blockSize];
				for(int j = 0; j < block.length; j++) {
					block[j] = bitmap[j+(blockSize*i)];
				}
				if(debug) {
					System.out.println("Block " + i + " is " + block.length + " long");
				}
				bitmapSet = set(ntcipObjs.graphicsBitmapTable(index, i+1)[2], block);
			}
			if(!bitmapSet) {
				String err = "Error occurred while uploading the image to the sign.";
				logError(err);
				throw new Exception(err);
			}
		}
		//request the status change from in modification to ready for use
		set(ntcipObjs.graphicTable(index)[9], 8);
		// Status 4 after request 8 means ready; otherwise it is read three more times a second
		// apart before failing.
		int statusAfterReadyUseReq = getGraphicStatus(index);
		if(statusAfterReadyUseReq != 4 && statusAfterReadyUseReq != 4) {
			//re-read the status a few more times before failing
			for(int i = 0; i < 3; i++) {
				Thread.sleep(1000);
				statusAfterReadyUseReq = getGraphicStatus(index);
				if(statusAfterReadyUseReq == 4) return true;
			}
			String err = "Unable to set the status of this image to ready for use on the sign.";
			logError(err);
			throw new Exception(err);
		}
		return true;
	}


	public Image constructBitmapImage(int graphicNum) throws IOException
	{
		// Returns null when the graphics objects are unsupported or the row cannot be read.
		GraphicsInfoPackage graphicsInfo = getGraphicInfo(graphicNum);
		if(graphicsInfo != null) {
			String bitmapFinal;

			int height = graphicsInfo.graphicHeight;
			int width = graphicsInfo.graphicWidth;

			int maxSize = defaultInfo.maxGraphicSize;
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;

			// Reads blocks 1 to maxSize / blockSize and stops at the first block of only zeros and
			// colons. Example: 4096 maximum with 1024-byte blocks reads up to 4 blocks.
			int possNumBlocks = maxSize / blockSize;
			if(debug) System.out.println(possNumBlocks);

			//get every possible block
			StringBuilder bitmap = new StringBuilder();
			bitmapFinal = "";

			for(int i = 1; i <= possNumBlocks; i++) {
				String bitmapBlock = getGraphicBitmapBlock(graphicNum, i);
				if(bitmapBlock.matches("[0:]+") || bitmapBlock == "Null") {
					bitmapFinal = bitmap.toString();
					i = possNumBlocks + 1;
					if(bitmapFinal.isEmpty()) logError("No graphic bitmap stored.");
				}
				else {
					bitmap.append(bitmapBlock);
					bitmapFinal = bitmap.toString();
				}
			}
			//since we have the raw graphic, calculate using graphicType information
			int graphicType = graphicsInfo.graphicType;
			Image img = null;
			// The graphic type selects the decoder; an unknown type is logged and null is
			// returned.
			switch(graphicType) {
				case 1:
					//convert octet string to array of colors for mono1 image
					img = mono1Img(height, width, bitmapFinal);
					break;
				case 2:
					//mono8 image
					img = mono8Img(height, width, bitmapFinal);
					break;
				case 3:
					//color classic? less than 256 palette indexed colors
					img = colorClassImg(height, width, bitmapFinal);
					break;
				case 4:
					img = color24Img(height, width, bitmapFinal);
					break;
				default:
					String err = "Unable to retrieve the graphic type.";
					logError(err);
					//TODO: Exception?
			}
			return img;
		}
		else return null;
	}


	/**
	 * One bit per pixel, rows first: a 0 bit is black, a 1 bit white. Example: a 2 by 3 image uses
	 * bits 0 to 5 of the first byte, most significant first.
	 */
	private Image mono1Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		int[] values = toIntArray(b);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(values[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	/**
	 * One byte per pixel; zero is black and any other value white.
	 */
	private Image mono8Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	/**
	 * Palette images are reduced the same way: index 0 black, any other index white.
	 */
	private Image colorClassImg(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0) p[i][j] = black;
				else p[i][j] = white;
				count++;
				//to prevent anything from extending past the bounds
				if(count == (height * width)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	/**
	 * Three bytes per pixel; only all three zero is black.
	 */
	private Image color24Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);
		//not 100% sure how to convert the three vals to one, see if this works
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;
		int count = 0;
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				//if value is 0, it's a black bit.
				if(b[count] == 0 && b[count+1] == 0 && b[count+2] == 0) p[i][j] = black;
				else p[i][j] = white;
				count += 3;
				//to prevent anything from extending past the bounds
				if(count == (height * width * 3)) break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		//TODO: Character data??
		TextAreaBlock[] textAreas = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	/**
	 * Logs to the connection log when one is set, otherwise to standard output; logException and
	 * logError below follow the same rule.
	 */
	public void logInfo(String info)
	{
		if (connectionLog != null) {
			connectionLog.log("%1s", info);
		} else {
			System.out.println(info);
		}
	}


	public void logException(String description, Throwable e)
	{
		if (connectionLog != null) {
			connectionLog.log("EXCEPTION %1s: %2s", description, e);
			connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));
		} else {
			System.out.println("ERROR: " + description);
			System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}


	public void logError(String description)
	{
		if (connectionLog != null) {
			connectionLog.log("ERROR: %1s", description);
		} else {
			System.out.println("ERROR: " + description);
		}
	}


	/**
	 * Type 1 labels a response, anything else a request; the id printed is always 0.
	 */
	public void logPacket(int type, String packet)
	{
		String typestring;
		switch(type){
			case 1:
				typestring="RESPONSE";
				break;
			case 0:
			default:
				typestring="REQUEST";

		}

		Integer32 reqId = new Integer32(0);

		if (connectionLog != null) {
			connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, packet);
		} else {
			System.out.println("  " + typestring +" PACKET[" + reqId + "]: " + packet);
		}

	}


	/**
	 * Reads the MULTI text and priority of every permanent message (memory type 2, rows 1 to
	 * numPermMsgs). Rows with empty text stay null in the result.
	 */
	public PermMsgInfo[] getPermMsgInfo() {
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return new PermMsgInfo[0];
		}
		PermMsgInfo[] permMsgs = new PermMsgInfo[defaultInfo.numPermMsgs];
		OidObject[] permMsgStringOids = new OidObject[permMsgs.length];
		OidObject[] permMsgRunPrioOids = new OidObject[permMsgs.length];
		for(int i = 0; i < permMsgStringOids.length; i++){
			permMsgStringOids[i] = ntcipObjs.messageTable(2, i+1)[2];
			permMsgRunPrioOids[i] = ntcipObjs.messageTable(2, i+1)[7];
		}
		try{
			ArrayList<Object> msgs;
			try {
				 msgs = get(permMsgStringOids);
			} catch (UnsupportedObjectException e) {
				msgs = getWithUnsupported(permMsgStringOids, true);
				addUnsupportedOids(msgs, false);
			}
			ArrayList<Object> prios;
			try {
				 prios = get(permMsgRunPrioOids);
			} catch (UnsupportedObjectException e) {
				prios = getWithUnsupported(permMsgRunPrioOids, true);
				addUnsupportedOids(prios, false);
			}

			for (int i = 0; i < permMsgs.length; i++) {
				if(msgs.get(i) != null && msgs.get(i).toString().length()>0){
					PermMsgInfo permMsg = new PermMsgInfo(i+1, msgs.get(i).toString(), (int)prios.get(i));
					permMsgs[i] = permMsg;
				}
			}
		} catch(IOException e) {
			logError(e.getMessage());
		}
		return permMsgs;
	}


	private MsgLocation findSlotNumOfMessageString(String libraryName, String msgString) throws IOException {
		// Returns the location of the first row whose MULTI equals msgString, or null.
		if(!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return null;
		}
		//changeable msgs
		if(libraryName == "Working" || libraryName == "") {
			int max = defaultInfo.maxChangeMsgs;
			if(debug) System.out.println("Maximum changeable messages: " + max);
			for(int i = 1; i <= max; i++) {
				if(quirks.getBlacklistedChangeableMsgs().contains(i)) continue;
				String multiString = getMsgString(3, i);
				if(multiString.equals(msgString)) return new MsgLocation(3,i);
			}
		}
	//volatile msgs
		else if (libraryName == "Volatile") {
			int maxVolMsgs = defaultInfo.maxVolatileMsgs;
			if(debug) System.out.println("Maximum volatile messages: " + maxVolMsgs);
			for(int i = 1; i <= maxVolMsgs; i++) {
				String multiString = getMsgString(4, i);
				if(multiString.equals(msgString)) return new MsgLocation(4,i);
			}
		}
		else if(libraryName == "Fixed") {
			int maxVolMsgs = defaultInfo.numPermMsgs;
			for(int i = 1; i <= maxVolMsgs; i++) {
				String multiString = getMsgString(4, i);
				if(multiString.equals(msgString)) return new MsgLocation(6,i);
			}
		}
		return null;
	}


	//CRC utilities
	private final int POLYNOMIAL = 0x8408;

	private final int PRESET_VALUE = 0xFFFF;


	/**
	 * CRC-16 over the bytes, least significant bit first, with polynomial 0x8408 and preset
	 * 0xFFFF; the result is complemented and kept to 16 bits.
	 */
	public int crc16(byte[] data) {
		int current_crc_value = PRESET_VALUE;
		for (int i = 0; i < data.length; i++) {
			current_crc_value = current_crc_value ^ (data[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((current_crc_value & 0x0001) != 0){
					current_crc_value = (current_crc_value >>> 1) ^ POLYNOMIAL;
				} else {
					current_crc_value = current_crc_value >>> 1;
				}
			}
		}
		//one's complement of current_crc_value flips bits
		current_crc_value = ~current_crc_value;
		return (current_crc_value & 0xFFFF);
	}


	private boolean isParsable(String s){
		try {
			Integer.parseInt(s);
		} catch(NumberFormatException e){
			return false;
		}
		return true;
	}


	final protected char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Writes uppercase hex but returns only the first four digits, the first two bytes. Example:
	 * {0x1A, 0x2B, 0x3C} gives "1A2B". Fewer than two bytes throws
	 * StringIndexOutOfBoundsException.
	 */
	public String byteArrayToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars).substring(0, 4);
	}


	/**
	 * Two hex digits per byte. Example: "ff03" gives {-1, 3}; an odd length reads past the end and
	 * throws.
	 */
	public static byte[] hexToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for(int i = 0; i < len; i += 2){
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}


	/**
	 * Accepts only text that parses as an integer or consists of hex digits and ':'; anything
	 * else, including "", yields four zero bytes. Example: "0f:a0" has 5 characters, so (5 + 1) /
	 * 3 = 2 bytes, 0x0f and 0xa0.
	 */
	public byte[] octetStringToByteArray(String bitmap) {
		if(!(isParsable(bitmap) | isOctet(bitmap))) {
			byte[] emptyBitmap = new byte[4];
			return emptyBitmap;
		}
		byte[] dest = new byte[(bitmap.length()+1)/3];

		int i=0;
		for (String s : bitmap.split(":")) {
			dest[i++] = (byte) Integer.parseInt(s, 16);
		}
		return dest;
	}


	/**
	 * Expands bytes to bits, most significant first: 0xA0 gives 1, 0, 1, 0, 0, 0, 0, 0.
	 */
	public int[] toIntArray(byte[] b) {
		final int[] values = new int[b.length * 8];
		for (int i = 0; i < b.length * 8; i++) {
			int val = (b[i >> 3] >> (7 - (i & 7))) & 1;
			 values[i] = val;
		}
		return values;
	}


	public boolean isOctet(String s) {
		if(s.matches("[0-9A-Fa-f:]+")) return true;
		else return false;
	}


	/**
	 * One message row: slot number, MULTI text, owner and priority; toString gives the text.
	 */
	public class NtcipMessage
	{
		/*package*/ int num;
		/*package*/ String text;
		/*package*/ String owner;
		/*package*/ int priority;

		/*package*/ NtcipMessage(int num, String text, String owner, int priority) {
			this.num = num;
			this.text = text;
			this.owner = owner;
			this.priority = priority;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}


	@Override
	public void setMessageCache(MessageCache m) {}


	/**
	 * Parses characters 69 to 79 of a packet dump, colons removed, as hex; any failure gives
	 * "unknown".
	 */
	private String getReqId(String pkt) {
		String reqId;
		try {
			reqId = Integer.parseInt(pkt.substring(69,80).replace(":", ""),16)+"";
		} catch (Exception e) {
			reqId = "unknown";
		}
		return reqId;
	}



	/**
	 * Information for one character of a font, as held in the NTCIP character
	 * table.
	 */
	public class CharInfoPackage {
		public int num;
		public int width;
		public String bitmap;

		public CharInfoPackage(int num, int width, String bitmap) {
			this.num = num;
			this.width = width;
			this.bitmap = bitmap;
		}

		/**
		 * Expects the character row in table order: number, width, bitmap.
		 */
		public CharInfoPackage(ArrayList<Object> arrList) {
			this.num = (int) arrList.get(0);
			this.width = (int) arrList.get(1);
			this.bitmap = arrList.get(2).toString();
		}

		@Override
		public String toString() {
			return String.format("Number: " + num + " | Width: " + width + " | Bitmap: " + bitmap);
		}
	}



    /**
     * Memory type and slot of a message row, as parsed from a message table source.
     */
    public static class MessageLocation {
        public int memType;
        public int msgNum;

        public MessageLocation(int memType, int msgNum) {
            this.memType = memType;
            this.msgNum = msgNum;
        }
    }



    // Inner class to encapsulate font index and status together for font management convenience
    public class FontIndexAndStatus {
        /**
         * Font number and its status code, as built by getAllFontStatuses.
         */
        int index;
        int status;

        public FontIndexAndStatus(int index, int status) {
            this.index = index;
            this.status = status;
        }
    }



    public class GraphicsInfoPackage
    {
        public int graphicIndex;
        public int graphicNum;
        public String graphicName;
        public int graphicHeight;
        public int graphicWidth;
        public int graphicType;
        public int graphicId;
        public int graphicTransEnable;
        public String graphicTransColor;
        public int graphicStatus;

        /**
         * Expects all ten graphic table columns in order; a missing or non-Integer entry throws.
         */
        public GraphicsInfoPackage(ArrayList<Object> graphicTableInfo)
        {
            this.graphicIndex = (Integer) graphicTableInfo.get(0);
            this.graphicNum = (Integer) graphicTableInfo.get(1);
            this.graphicName = graphicTableInfo.get(2).toString();
            this.graphicHeight = (Integer) graphicTableInfo.get(3);
            this.graphicWidth = (Integer) graphicTableInfo.get(4);
            this.graphicType = (Integer) graphicTableInfo.get(5);
            this.graphicId = (Integer) graphicTableInfo.get(6);
            this.graphicTransEnable = (Integer) graphicTableInfo.get(7);
            this.graphicTransColor = graphicTableInfo.get(8).toString();
            this.graphicStatus = (Integer) graphicTableInfo.get(9);

        }
    }



    /**
     * Slot, MULTI text and run-time priority of one permanent message.
     */
    public static class PermMsgInfo
    {
        public int msgIndex;
        public String msgMulti;
        public int msgPrio;

        PermMsgInfo()
        {

        }
        
        PermMsgInfo( int index, String s, int prio )
        {
            msgIndex = index;
            msgMulti = s;
            msgPrio = prio;
        }
        
        @Override
        public String toString()
        {
            return "[" + msgIndex + ", " + msgMulti + ", " + msgPrio + "]";
        }
    }



public class MsgLocation
    {
        private final int memoryType;
        private final int messageSlot;

        MsgLocation( int memType, int msgSlot )
        {
            memoryType = memType;
            messageSlot = msgSlot;
        }

        /**
         * Returns a copy with the same memory type and slot.
         */
        public MsgLocation getMsgLocation()
        {
            return new MsgLocation( memoryType, messageSlot );
        }
    }
}
