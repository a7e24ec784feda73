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
import com.seltanex.util.ListConverter;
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

public class NtcipCommunicator extends MessageBoardCommunicator {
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
    private int numRetries = 4;
    private int timeout    = 5000; // Timeout in milliseconds
    private final int snmpVersion = 0; // 0 for SNMPv1
    /**
     * The window is the address-derived timeout in nanoseconds plus 300 seconds. For a computed 5
     * s timeout, this is 5_000_000_000 + 300_000_000_000 = 305_000_000_000 ns.
     */
    private final long timeout_window = MessageBoardCommunicator.calculateTimeoutFromAddress("ntcip", "") * 1_000_000L + 300_000_000_000L;
    /**
     * Starting both timestamps one full window in the past makes the first check treat the unit as
     * having no recent traffic.
     */
    private volatile long timeOfLastRequest  = System.nanoTime() - timeout_window;
    private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
    NtcipObjectDefinitions ntcipObjs;
    public volatile boolean remoteClosedUs = false;
    protected int maxInFlightLimit = 1;

    // These fields are used to send a request to the unit.
    private final String address;
    private final String community;
    private String port;
    
    private int transportType;

    // These fields are used to know which VPN to go through.
    protected UnitData unitData;
    protected VpnPiercerOrganization organization;

    boolean connected = false;
    private MessageBoardDisplayInfo mbDisplayInfo;
    protected NtcipQuirks quirks = new NtcipQuirks();    

    protected NtcipBoardDefaultInfo defaultInfo;
    private final Object uploadLock = new Object();
    
    protected String signType;

    protected int charCellHeight, signHeight;
    
    private CommunicatorPreferences preferences;
    
    private static final String LOG_ID = "NtcipComm";

    public ConnectionLog connectionLog;
    public PrintWriter writer;
    
    SnmpRequestThread snmpReqThread = new SnmpRequestThread();
    FontRequestThread fontReqThread = new FontRequestThread();
    
    // Compile-time flag for debugging message feature
    private final boolean message_debug = false;
    private final boolean graphics_debug = false;
    private final NtcipBoardDefaultInfoProvider boardDefaultInfoProvider;
    
    private class SnmpRequestThread implements Runnable {
	ArrayDeque<SnmpRequestPacket> mainReqQueue = new ArrayDeque<SnmpRequestPacket>();
	HashMap<Integer32, Boolean>   inFlightPdus = new HashMap<Integer32, Boolean>();
	volatile int inFlightCount = 0;

	volatile boolean running = true, started = false;

	public SnmpRequestThread() {

	}

	// Only ever process a font request if we absolutely have nothing else to process.
	@Override
	public void run() {
	    while (running) {
		try {
		    synchronized (mainReqQueue) {
			// Waits while the queue is empty or the in-flight limit is reached. With
			// maxInFlightLimit at 1, a second packet never starts until requestFinished has
			// dropped the count back to 0.
			while ((mainReqQueue.isEmpty() || inFlightCount >= maxInFlightLimit) && running) {
			    mainReqQueue.wait();
			}
		    }
		    
		    if (running) {
			// A font request is still in flight, so only a non-font packet may start now; if the
			// queue holds only font packets, the loop goes round again without taking anything.
			if (inFlightPdus.containsValue(true)) {
			    SnmpRequestPacket p = null;
			    
			    synchronized (mainReqQueue) {
				// There is a font: we can only process non-font requests if any exist,
				// otherwise, we will have to wait for the in-flight font requests to return.
				
				for (SnmpRequestPacket srp2 : mainReqQueue) {
				    if (!srp2.isFont) {
					// There's a non-font request, but we have to remove that one, and only that one.
					mainReqQueue.remove(srp2);
					p = srp2;
					break;
				    }
				}
			    }
			    if (p != null) {
				p.r.run();
				continue;
			    }
			} else {
			    // Nothing else is in flight: just pop what we must and run it.
			    try {
				SnmpRequestPacket p = null;
				
				synchronized (mainReqQueue) {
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
	 * Records the packet as font or non-font so the run loop can tell whether a font request is
	 * outstanding.
	 */
	private void requestStarted(Integer32 reqID, boolean isFontReq) {
	    synchronized (inFlightPdus) {
		inFlightPdus.put(reqID, isFontReq);
		inFlightCount += 1;
	    }
	}
	
	private void requestFinished(Integer32 reqID) {
	    synchronized (inFlightPdus) {
		// Guarded so that finishing an unknown or already finished ID never takes inFlightCount
		// below the number of entries in the map.
		if (inFlightPdus.containsKey(reqID)) {
		    inFlightPdus.remove(reqID);
		    inFlightCount -= 1;
		}
	    }
	}
	
	public void pendSnmpRequest(SnmpRequestPacket srp) {
	    synchronized (mainReqQueue) {
		// We're dropping into the critical section: commence the requests!
		mainReqQueue.add(srp);
		// A single waiter is enough here because only the request thread waits on this queue.
		mainReqQueue.notify();
	    }
	}
	
	public void cancelRequest(PduHandle h) {
	    synchronized (mainReqQueue) {
		// Compares handles by identity, so only packets queued with this exact PduHandle object
		// are dropped.
		mainReqQueue.removeIf(srp -> srp.h == h);
	    }
	}
    }
    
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
    
    private class FontRequestThread implements Runnable {
	ArrayDeque<Runnable> fontRequestQueue = new ArrayDeque<Runnable>();

	HashMap<String, Runnable> pendingFontDownloadRequests = new HashMap<String, Runnable>();
	
	volatile boolean running = true, started = false;
	
	public FontRequestThread() {

	}
	
	@Override
	public void run() {
	    while (running) {
		try {
		    synchronized (fontRequestQueue) {
			while (fontRequestQueue.isEmpty() && running) {
			    fontRequestQueue.wait();
			}
		    }
		    
		    if (running) {
			// The queue is read outside its lock. The only consumer is this thread, but a producer
			// may be adding at the same moment.
			fontRequestQueue.remove().run();
		    } else {
			break;
		    }
		} catch (Error | Exception e) {
		    logException("Font request thread: ", e);
		}
	    }
	    
	    Log.info("NtcipComm", "FONT REQUEST THREAD RUN LOOP EXITED.");
	}
	
	public void pendFontDownloadRequest(Runnable r, String name) {
	    synchronized (pendingFontDownloadRequests) {
		// Downloads are de-duplicated by font name. An entry stays in the map after it is queued,
		// so a later request for the same name is discarded until the entry is removed.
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
		
		// Info requests go to the front of the queue, so they run before any font downloads
		// already waiting.
		fontRequestQueue.addFirst(r);
		fontRequestQueue.notify();
	    }
	}
    }

    public boolean local_testing = false;
    
    public NtcipCommunicator(String address, String port, String community, int transportType, String make, String model, String version, NtcipBoardDefaultInfoProvider bdiprovider) throws Exception {
	ntcipObjs = new NtcipObjectDefinitions(); 
	quirks = new NtcipQuirks(make, model, version);

	// The worker threads start before address and community are assigned, so queued work must not
	// run before construction completes.
	new Thread(snmpReqThread, "SNMP Request").start();
	new Thread(fontReqThread, "Font Request").start();

	this.address = address;
	this.port = port;
	this.community = community;
	this.transportType = transportType;
	// Only this constructor sets local_testing.
	local_testing = true;
	this.boardDefaultInfoProvider = bdiprovider;
    }    
    
    public NtcipCommunicator(VpnPiercerOrganization org, UnitData unit, CommunicatorPreferences preferences, NtcipBoardDefaultInfoProvider bdiprovider) {
	super();
	Log.info(LOG_ID, "NtcipCommunicator() to %s", unit.connectionAddress);
	ntcipObjs = new NtcipObjectDefinitions(); 

	this.organization = org;
	this.unitData = unit;

	// Accepts "host" or "host:port". A bare host, or a trailing colon that split drops, falls back
	// to port 161. Text after a second colon is ignored.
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

	this.community = this.unitData.password;
	
	// Maps the transport name to a code: tcp is 2, pmpp is 3, and udp or any unknown name is 1.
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

	// A null preference object leaves the field unset rather than overwriting it.
	if (preferences != null) {
	    this.preferences = preferences;
	}
	
	this.boardDefaultInfoProvider = bdiprovider;
    }
    
    public NtcipCommunicator() {
	community = "";
	address = "";
	boardDefaultInfoProvider = null;
    }
    
    public boolean set(OidObject o, Object target) throws RequestFailedException {
        final PduHandle h = createHandle();
        final Object[] outcome = new Object[1];

	CompletableFuture<Void> f = new CompletableFuture<Void>();
	
        try {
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
	
        // The response consumer reports the string "all done" on success; any other value is
        // raised as the failure text.
        if (!"all done".equals(outcome[0])) {
            throw new RequestFailedException(outcome[0].toString());
        }
	
        logInfo("Set success.");
        // Success also requires the first stored result for this handle to be the exact
        // confirmation string.
        return "SNMP set request successful.".equals(handles_results.get(h).get(0).toString());
    }

    public Object get(OidObject o) throws IOException {
	return get(new OidObject[] { o }).get(0);
    }
    
    public ArrayList<Object> get(ArrayList<OidObject> o) throws IOException {
	return get(ListConverter.ConvertOidObject.listToFixed(o));
    }

    public ArrayList<Object> get(OidObject[] o) throws IOException {
	final PduHandle h = createHandle();
	final Object[] outcome = new Object[1];

	// Registered as a task so it can be completed if the unit gets disconnected.
	CompletableFuture<Void> f = new CompletableFuture<Void>();
	// Registered as a task so it can be completed if the unit gets disconnected.
	Integer32 id = addFutureTask(f);

	try {
	    request(f, h, PDU.GET, o, false, false, r->{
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
	    // After a disconnection no exception is thrown here, and outcome[0] may still be null when
	    // it is read below.
	    handleDisconnection();
	} finally {
	    // Drops the packet if it never left the queue, whatever the outcome.
	    snmpReqThread.cancelRequest(h);
	    
	    // Cleanup the task when we're done.
	    synchronized (tasks) {
		if (tasks.containsKey(id)) {
		    tasks.remove(id);
		}
	    }
	}

	// On no response, a live sign means the objects themselves went unanswered and are reported as
	// unsupported; a dead sign is reported as a disconnection.
	if (outcome[0].toString().startsWith("No response; the sign is disconnected.")) {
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

	return handles_results.get(h);
    }

    HashMap<String, Object> temporaryResultsStorage = new HashMap<String, Object>();
    public ArrayList<Object> getWithUnsupported(ArrayList<OidObject> o, boolean dontFail) throws IOException {
	return getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(o), dontFail);
    }

    public ArrayList<Object> getWithUnsupported(OidObject[] o, boolean dontFail) throws IOException {
	// Retries are cut to 1 while probing objects that may be unsupported. The original count is
	// put back only on the successful path, so an exception leaves it at 1.
	final int origRetries = numRetries;

	if (numRetries > 1) {
	    setRetries(1);
	}

	final PduHandle h = createHandle();
	final Object[] outcome = new Object[1];

	// Registered as a task so it can be completed if the unit gets disconnected.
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
	} finally {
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

	numRetries = origRetries;

	return handles_results.get(h);
    }
    
    private PduHandle createHandle() {
	PduHandle ph = new PduHandle();
	// Transaction IDs start at 0 and increase per handle; getAndIncrement keeps them unique across
	// threads until the int wraps around.
	ph.setTransactionID(handlePool.getAndIncrement());
	return ph;
    }
    
    private final AtomicInteger handlePool = new AtomicInteger();
    
    private Integer32 createReqId() {

	Integer32 reqId  = new Integer32(reqIdPool.getAndIncrement());

	return reqId;
    }
    
    /**
     * Request IDs start at one billion, which keeps them apart from the handle and task counters
     * that start at 0.
     */
    private final AtomicInteger reqIdPool = new AtomicInteger(1_000_000_000);

    private Integer32 createTaskId() {
	Integer32 i = new Integer32(taskPool.getAndIncrement());
	return i;
    }
    
    private final AtomicInteger taskPool = new AtomicInteger();

    /**
     * Results are keyed by the handle used in the request; the getters return the list stored
     * under their own handle.
     */
    private volatile HashMap<PduHandle,  ArrayList<Object>> handles_results = new HashMap<PduHandle, ArrayList<Object>>();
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
}
