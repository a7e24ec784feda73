package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.info.Log;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.util.MessageBoardDisplayInfo;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.solarnet.Organization;
import com.seltanex.util.ConnectionLog;
import com.seltanex.util.DisconnectedException;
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
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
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
import com.seltanex.solarnet.SolarNetServer;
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
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.mongodb.morphia.query.Query;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

@SuppressWarnings("unchecked")
public class NtcipCommunicator extends MessageBoardCommunicator {

	
	HashMap<Integer32, CompletableFuture<Void>> tasks = new HashMap<>();
	
	
	
	@FunctionalInterface
	public interface ThrowingConsumer<T> extends Consumer<T> {

	    @Override
	    default void accept(final T elem) {
	        try {
	            acceptThrows(elem);
	        }
	        catch (RequestFailedException e) {
	        	// Wraps the checked failure so the lambda can be used as a plain Consumer. Callers
	        	// must unwrap the RuntimeException cause to see the RequestFailedException again.
	        	throw new RuntimeException(new RequestFailedException(e.getMessage()));
	        }
	    }

	    void acceptThrows(T elem) throws RequestFailedException;
	}

	private TransportMapping transport;
	private Snmp snmp;
	private int numRetries = 4;
	private int timeout = 5000; // default timeout of 5 seconds
	private final int snmpVersion = SnmpConstants.version1;

	/**
	 * The window is the address timeout scaled by 1,000,000 plus 300 s in nanoseconds
	 * (300,000,000,000). It sets the initial timestamps far enough in the past that no request or
	 * response counts as recent at startup.
	 */
	private final long timeout_window = MessageBoardCommunicator.calculateTimeoutFromAddress("ntcip", "") * 1000000L + 300000000000L;
	private volatile long timeOfLastRequest = System.nanoTime() - timeout_window;
	private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
	
	NtcipObjectDefinitions ntcipObjs;
	public volatile boolean remoteClosedUs = false;
	protected int maxInFlightLimit = 1;
	
    private final String address;
    private final String community;
    private String port;
    private int transportType; // 1 = UDP, 2 = TCP, 3 = PMPP
		
	protected UnitData	unitData;
	protected Organization	organization;
    boolean connected = false;	
	private MessageBoardDisplayInfo mbDisplayInfo;

	protected NtcipQuirks quirks = new NtcipQuirks();

	NtcipBoardDefaultInfo defaultInfo;
	
	// This object does nothing but act as a synchronization object for uploads.
	private final Object uploadLock = new Object();
	
	protected String signType;
	protected int charCellHeight;
	protected int signHeight;
	
	private CommunicatorPreferences preferences;
	private static final String LOG_ID = "NtcipComm";
	
	public ConnectionLog connectionLog;
	public PrintWriter writer;
	
	SnmpRequestThread snmpReqThread = new SnmpRequestThread();
	FontRequestThread fontReqThread = new FontRequestThread();

	private class SnmpRequestThread implements Runnable {
		
		ArrayDeque<SnmpRequestPacket> mainReqQueue = new ArrayDeque<>();
		HashMap<Integer32, Boolean> inFlightPdus = new HashMap<>();
		
		volatile int inFlightCount = 0;
		volatile boolean running = true;
		volatile boolean started = false;
		

		public SnmpRequestThread() {}

		public void run() {
			while (running) {
				try {
					synchronized (mainReqQueue) {
						// Waits while the queue is empty or the in-flight limit is reached. The
						// default limit of 1 serialises requests to the sign. Setting running to
						// false only ends this wait if something also calls notify on
						// mainReqQueue.
						while ((mainReqQueue.isEmpty() || inFlightCount >= maxInFlightLimit) && running) {
							mainReqQueue.wait();
						}
					}
					if (running) {
						// Only one font request may be in flight at a time: while one is
						// outstanding, the first non-font packet is taken from the queue and font
						// packets are left waiting. If every queued packet is a font request,
						// nothing runs and the loop goes back to waiting until another notify
						// arrives.
						if (inFlightPdus.containsValue(true)) { // if we have a font request in flight..
							SnmpRequestPacket p = null;
							synchronized (mainReqQueue) {
								for (SnmpRequestPacket srp : mainReqQueue) {
									if (!srp.isFont) {
										mainReqQueue.remove(srp);
										p = srp;
										break;
									}
								}
							}
							if (p != null) {
								p.r.run();
							}
						} else try {
							SnmpRequestPacket p = null;
							synchronized (mainReqQueue) {
								p = mainReqQueue.remove();
							}
							p.r.run();
						} catch (NoSuchElementException e) {
							logError("Notified but there's nothing in the queue to process: " + e);
						}
					} else break;
				} catch (Exception | Error e) {
					logException("SNMP request thread: ", e);
				}
			}
			Log.info(LOG_ID, "SNMP REQUEST THREAD RUN LOOP EXITED.");
		}
		
		/**
		 * inFlightCount changes together with the map under the inFlightPdus lock and always
		 * equals the number of entries in the map.
		 */
		private void requestStarted(Integer32 reqID, boolean isFontReq) {
			synchronized (inFlightPdus) {
				inFlightPdus.put(reqID, isFontReq);
				inFlightCount++;
			}
		}

		/**
		 * Unknown ids are ignored, so finishing a request twice cannot push inFlightCount below
		 * the real number of entries.
		 */
		private void requestFinished(Integer32 reqID) {
			synchronized (inFlightPdus) {
				if (inFlightPdus.containsKey(reqID)) {
					inFlightPdus.remove(reqID);
					inFlightCount--;
				}
			}
		}

		
		public void pendSnmpRequest(SnmpRequestPacket srp) {
			synchronized (mainReqQueue) {
				mainReqQueue.add(srp);
				mainReqQueue.notify();
			}
		}
		
		/**
		 * Handles are compared by identity, so only the exact PduHandle object given with the
		 * packet matches. A request that has already been dequeued is not affected.
		 */
		public void cancelRequest(PduHandle h) {
			synchronized (mainReqQueue) {
				// Runs in the finally blocks of get and getWithUnsupported, so a caller that
				// failed or timed out leaves no queued packet behind.
				mainReqQueue.removeIf(srp -> srp.h == h);
			}
		}
		
	}
	
	private class SnmpRequestPacket {
		
		Runnable r;
		PduHandle h;
		boolean isFont;
		
		SnmpRequestPacket (Runnable r, PduHandle h, boolean isFont) {
			this.r = r;
			this.h = h;
			this.isFont = isFont;
		}
		
	}
	
	private class FontRequestThread implements Runnable {
		
		ArrayDeque<Runnable> fontRequestQueue = new ArrayDeque<>();
		HashMap<String, Runnable> pendingFontDownloadRequests = new HashMap<>();
		
		volatile boolean running = true;
		volatile boolean started = false;
	
		public FontRequestThread() {}

		public void run() {
			while (running) {
				try {
					synchronized (fontRequestQueue) {
						while (fontRequestQueue.isEmpty() && running) {
							fontRequestQueue.wait();
						}
					}
					if (running) {
						// The queue is read under its lock, since a producer may be adding at the
						// same moment; the request itself runs outside the lock.
						Runnable next;
						synchronized (fontRequestQueue) {
							next = fontRequestQueue.remove();
						}
						next.run();
					} else break;
				} catch (Exception | Error e) {
					logException("Font request thread: ", e);
				}
			}
			Log.info(LOG_ID, "FONT REQUEST THREAD RUN LOOP EXITED.");
		}
		
		/**
		 * Font downloads are deduplicated by name. A second request for the same name is dropped
		 * while the first entry remains in pendingFontDownloadRequests.
		 */
		public void pendFontDownloadRequest(Runnable r, String name) {
			synchronized (pendingFontDownloadRequests) {
				if (pendingFontDownloadRequests.containsKey(name)) {
					logInfo("Received a duplicate font request for " + name + ". Discarding.");
					return;
				} else {
					pendingFontDownloadRequests.put(name, r);
				}
			}
			synchronized (fontRequestQueue) {
				logInfo("Inserting a request to download " + name + " into the font request queue.");
				fontRequestQueue.add(r);
				fontRequestQueue.notify();
			}
		}
		
		public void pendFontInfoRequest(Runnable r, String desc) {
			synchronized (fontRequestQueue) {
				logInfo("Inserting a request for font information (" + desc + ") into the font request queue.");
				// Font information requests go to the front of the queue and run before any
				// pending downloads.
				fontRequestQueue.addFirst(r);
				fontRequestQueue.notify();
			}
		}
		
	}
	
	private final boolean message_debug = false;
	public boolean local_testing = false;
	
	/**
	 * This constructor is the only one that starts the two worker threads and it sets
	 * local_testing. Without the started threads, queued requests are never processed.
	 */
	public NtcipCommunicator(String address, String port, String community, int transportType, String make, String model, String version) throws Exception {

		try {
			this.ntcipObjs = new NtcipObjectDefinitions();

			this.quirks = new NtcipQuirks(make, model, version);

			new Thread(snmpReqThread, "SNMP Request").start();
			new Thread(fontReqThread, "Font Request").start();

			this.address = address;
			this.port = port;
			this.community = community;
			this.transportType = transportType;

			local_testing = true;
		} catch (Exception e) {
			throw e;
		}
	}

	public NtcipCommunicator(Organization org, UnitData unit, CommunicatorPreferences preferences) {

		Log.info(LOG_ID, "NtcipCommunicator() to %s", unit.connectionAddress);
		
		this.ntcipObjs = new NtcipObjectDefinitions();
		this.organization = org;
		this.unitData     = unit;
		
		// "host:port" is split on ':'. A missing port after the colon falls back to the SNMP port
		// 161. An address with several colons keeps only the first two parts.
		if (unit.connectionAddress.contains(":")) {
			String[] address = unit.connectionAddress.split(":");
			this.address = address[0];
			if (address.length >= 2) {
				this.port    = address[1];
			} else {
				this.port    = "161";
			}
		} else {
			this.address = unit.connectionAddress;
			this.port = "161";
		}
		
		this.community = unit.password;
		
		// Unrecognised transport names fall back to UDP (1).
		switch (unit.ntcipTransportType) {
			case "udp":
				this.transportType = 1;
				break;
			case "tcp":
				this.transportType = 2;
				break;
			case "pmpp":
				this.transportType = 3;
				break;
			default:
				this.transportType = 1;
				break;
		}
		
		if(preferences != null) {
			this.preferences = preferences;
		}

	}
	
	public NtcipCommunicator() {
		this.community = "";
		this.address = "";
	}


	public boolean set(OidObject o, Object target) throws com.seltanex.util.RequestFailedException {
		PduHandle h = createHandle();
		Object[] outcome = new Object[1];
		CompletableFuture<Void> f = new CompletableFuture<>();
		try {
			request(f, h, PDU.SET, new OidObject(o, target), false, false, (Object r) -> {outcome[0] = r;});
		} catch (Exception e) {
			throw new RequestFailedException(e.getMessage());
		}

		try {
			f.get();
		} catch (InterruptedException|ExecutionException e) {
			throw new RequestFailedException(e.getMessage());
		}
		
		// outcome[0] holds the text passed to the callback. Only "all done" means success, and any
		// other value becomes the exception message.
		if (!("all done").equals(outcome[0])) throw new RequestFailedException(outcome[0].toString());
		else logInfo("Set success.");
		
		// Success depends on the first stored result for this handle matching the exact text "SNMP
		// set request successful.".
		return ("SNMP set request successful.").equals(handles_results.get(h).get(0).toString());
	}
	
	public Object get(OidObject o) throws IOException {
		OidObject[] obj = new OidObject[1];
		obj[0] = o;
		return get(obj).get(0);
	}

	public ArrayList<Object> get(ArrayList<OidObject> o) throws IOException {
		return get(ListConverter.ConvertOidObject.listToFixed(o));
	}

	public ArrayList<Object> get(OidObject[] o) throws IOException {
		PduHandle h = createHandle();
		Object[] outcome = new Object[1];
		CompletableFuture<Void> f = new CompletableFuture<>();
		Integer32 id = addFutureTask(f);
		
		try {
		request(f, h, PDU.GET, o, false, false, (Object r) -> {outcome[0] = r;});
		
		f.get();	
			
		} catch (com.seltanex.util.RequestFailedException e) {
			logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
			throw new com.seltanex.util.RequestFailedException(e.getMessage());
		} catch (InterruptedException|ExecutionException e) {
			logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
			throw new com.seltanex.util.RequestFailedException(e.getMessage());
		} catch (DisconnectedException e) {
			logError("SNMP REQUEST FAILED. Unit Disconnected. !![" + h + "]: " + e.getMessage());
			handleDisconnection();
			throw e;
		} finally {
			snmpReqThread.cancelRequest(h);
			synchronized (tasks) {
				if (tasks.containsKey(id)) tasks.remove(id);
			}
		}

		// When the sign does not answer, a local-time request, or a failed connection check, is
		// treated as a disconnection. Otherwise the silence is blamed on unsupported objects.
		if (outcome[0].toString().startsWith("No response; the sign is disconnected.")) {
			if (o[0].oid.equals(ntcipObjs.localTime.oid) || isSignReallyDisconnected()) {
				handleDisconnection();
				throw new com.seltanex.util.RequestFailedException(outcome[0].toString());
			} else {
				logInfo(h + " failed but we can confirm connection.");
				throw new UnsupportedObjectException("Request " + h + " contained unsupported object(s) and sign did not respond.");
			}
		} else if (outcome[0].toString().startsWith("PDU error")) {
			throw new UnsupportedObjectException("Request " + h + " contained unsupported object(s) and sign responded with a no such name error.");
		}
		else if (!("all done").equals(outcome[0])) {
			logError("SNMP RESPONSE !!ERROR!!: " + outcome[0]);
			throw new com.seltanex.util.RequestFailedException(outcome[0].toString());
		}
		else return handles_results.get(h);
	}

	
	
	HashMap<String, Object> temporaryResultsStorage = new HashMap<>();
	
	public ArrayList<Object> getWithUnsupported(ArrayList<OidObject> o, boolean dontFail) throws IOException {
		return getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(o), dontFail);
	}

	public ArrayList<Object> getWithUnsupported(OidObject[] o, boolean dontFail) throws IOException {
		// Retries are reduced to 1 while probing objects that may be unsupported. The original
		// count is restored only on success.
		int origRetries = numRetries;
		if (numRetries > 1) {
			setRetries(1);
		}
		PduHandle h = createHandle();
		Object[] outcome = new Object[1];
		CompletableFuture<Void> f = new CompletableFuture<>();
		Integer32 id = addFutureTask(f);
		
		try {
			request(f, h, PDU.GET, o, true, dontFail, (Object r) -> {outcome[0] = r;});
			f.get();
		} catch (com.seltanex.util.RequestFailedException e) {
			logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
			throw new com.seltanex.util.RequestFailedException(e.getMessage());
		} catch (InterruptedException|ExecutionException e) {
			logError("SNMP REQUEST FAILED !![" + h + "]: " + e.getMessage());
			throw new com.seltanex.util.RequestFailedException(e.getMessage());
		} catch (DisconnectedException e) {
			logError("SNMP REQUEST FAILED. Unit Disconnected. !![" + h + "]: " + e.getMessage());
			handleDisconnection();
			throw e;
		} finally {
			snmpReqThread.cancelRequest(h);
			synchronized (tasks) {
				if (tasks.containsKey(id)) tasks.remove(id);
			}
		}

		if (!("all done").equals(outcome[0])) {
			logError("SNMP RESPONSE !!ERROR!!: " + outcome[0]);
			throw new com.seltanex.util.RequestFailedException(outcome[0].toString());
		} else {
			numRetries = origRetries;
			return handles_results.get(h);
		}
	}


	private PduHandle createHandle() {
		PduHandle ph = new PduHandle();
		// Handle transaction ids come from a counter starting at 0. Request ids use a separate
		// counter starting at 1,000,000,000, so the two ranges stay apart until the counters grow
		// large.
		ph.setTransactionID(handlePool.getAndIncrement());
		return ph;
	}
	
	private final AtomicInteger handlePool = new AtomicInteger();

	private Integer32 createReqId() {
		Integer32 reqId = new Integer32(reqIdPool.getAndIncrement());
		return reqId;
		}
	
	private final AtomicInteger reqIdPool = new AtomicInteger(1000000000);

	private Integer32 createTaskId() {
		Integer32 i = new Integer32(taskPool.getAndIncrement());
		return i;
	}
	
	private final AtomicInteger taskPool = new AtomicInteger();
	
	/**
	 * Holds results keyed by handle and read after the future completes. Entries are not removed
	 * anywhere in this code.
	 */
	private volatile HashMap<PduHandle, ArrayList<Object>> handles_results = new HashMap<>();

	CompletableFuture<Void> reconnection_attempt;
	
	private void request(CompletableFuture<Void> f, PduHandle handle, int type, OidObject obj, boolean unsuppObj, boolean dontFail, ThrowingConsumer<Object> c) throws IOException {
		ArrayList<OidObject> o = new ArrayList<>();
		o.add(obj);
		request(f, handle, type, o, unsuppObj, dontFail, c);
	}
	
	private void request(CompletableFuture<Void> f, PduHandle handle, int type, OidObject[] objs, boolean unsuppObj, boolean dontFail, ThrowingConsumer<Object> c) throws IOException {
		request(f, handle, type, ListConverter.ConvertOidObject.fixedToList(objs), unsuppObj, dontFail, c);
	}

	private boolean reconnecting = false;


	/**
	 * Completed with whether the default info update after connecting succeeded.
	 */
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<Boolean>();

	    
	@SuppressWarnings("unchecked")
	private void request(CompletableFuture<Void>f, PduHandle handle, int type, ArrayList<OidObject> objs, boolean unsuppObj, boolean dontFailOnNoSuchName, ThrowingConsumer<Object> c) throws IOException 
    {
        logInfo(">>[" + handle + "] contains: " + Arrays.asList(OidObject.getDescs(ListConverter.ConvertOidObject.listToFixed(objs))));
        objs = cleanObjs(objs);

        if (objs.isEmpty())
            throw new UnsupportedObjectException("Discarding request. No valid OIDs. Request handle: " + handle);

        // Results are keyed by SNMP request ID and put together in req[] order once every
        // sub-request has reported, so the final list keeps the order of the cleaned objects.
        HashMap<Integer32, Object[]> results = new HashMap<Integer32, Object[]>();

        // Once the remote side has closed us, every request except one for this exact OID waits on
        // a reconnection first; that OID alone goes straight through.
        if (remoteClosedUs && !objs.get(0).oid.equalsIgnoreCase("1.3.6.1.4.1.1206.4.2.6.3.6.0"))
        {
        	// Only the first request to see the closed state starts a reconnection; later ones
        	// wait on the same reconnection_attempt future.
        	if (!reconnecting)
        	{
        		reconnection_attempt = new CompletableFuture<Void>();
        		attemptInternalReconnection();
        	}
    	    try {
    	    	// All requests will wait here for the result of NtcipCommunicator.attemptInternalReconnection().
				reconnection_attempt.get();
			} catch (InterruptedException | ExecutionException e) {
				throw new RequestFailedException(e.getMessage());
			}
    	    // This request has now a chance to fail with a DisconnectedException per the internal reconnection attempt
    	    if (remoteClosedUs) {
    	    	throw new DisconnectedException("Failing this request because the internal reconnection attempt was unsuccessful.");
    	    }
        }

        // Split the request into sub-requests that will all contain an acceptable number of objects to send.
        ArrayList<ArrayList<OidObject>> all;
        
        if (objs.size() > 1) 
        {
        	all = splitRequest(objs, handle, unsuppObj); 	
        }
        else
        {
       	    all = new ArrayList<ArrayList<OidObject>>();
        	all.add(objs); // There's only one thing in objs anyways
        }

        int numReq = all.size();
        // req[] has one slot per sub-request; a slot is filled just before its sub-request is
        // queued or answered locally.
        Integer32[] req = new Integer32[numReq];
        
        for (int reqIndex = 0; reqIndex < numReq; reqIndex++)
        {
            final ArrayList<OidObject> group = all.get(reqIndex);
            final PDU pdu = new PDU(); 
            pdu.setType(type);

            if(PDU.GET == type)
            {
                for(int i=0; i < group.size(); i++) 
                {
                	// Hard-coded OIDs are not added for obvious reasons.
                	if (!group.get(i).desc.equals("hard-coded value")) 
                	{
                		pdu.add(new VariableBinding(new OID(group.get(i).oid)));
                	}
                }   
            }
            else if(PDU.SET == type)
            {
                for(int i=0; i < group.size(); i++) {
                	
                	// Values that are not a String, byte[] or Integer add no binding, so a SET
                	// made only of such values ends up with no bindings.
                	if (group.get(i).value instanceof String) 
                	{
                		
                		OctetString os = new OctetString(group.get(i).value.toString());
                    	pdu.add(new VariableBinding(new OID(group.get(i).oid), os));
                	} 
                	else if (group.get(i).value instanceof byte[]) 
                	{
                		OctetString os = new OctetString((byte[]) group.get(i).value);
                    	pdu.add(new VariableBinding(new OID(group.get(i).oid), os));
                	} 
                	else if (group.get(i).value instanceof Integer) 
                	{
                		pdu.add(new VariableBinding(new OID(group.get(i).oid), new Integer32((Integer) group.get(i).value)));
                	}
                   	
                }   
            }
            
            // In the case where the only object in our request was a hard-coded value, because they aren't added, a request will not be made.
            if(pdu.getVariableBindings().isEmpty())
            {
            	logInfo("NO REQUEST TO SEND. RETURNING VALUE(S) FROM HARD-CODED IN QUIRKS OR TEMPORARY MAP.");
            	Object[] result = new Object[group.size()];
            	
            	// Put the hard-coded value into the proper slot in the results.
            	for (int i = 0; i < result.length; i++)
            	{
            		if (group.get(i).desc.equals("hard-coded value"))
            		{
            			if (temporaryResultsStorage.containsKey(group.get(i).oid))
            			{
            				result[i] = temporaryResultsStorage.get(group.get(i).oid);
            			}
            			else
            			{
                			result[i] = quirks.getHardCodedOidValues().get(group.get(i).oid);
            			}
            		}
            	}
            	
            	// A local ID still fills req[reqIndex] so that the completeness check below counts
            	// this group like any other.
            	req[reqIndex] = createReqId();
            	results.put(req[reqIndex], result);
            	
            	// When the last group to finish is a local one, the combined result is published
            	// and the future completed here rather than in a listener.
            	if (results.size() == req.length)
            	{            
	                ArrayList<Object> finals = new ArrayList<Object>();
	                for (int i = 0; i < req.length; i++)
	                {
	                    if (results.containsKey(req[i]))
	                    {
	                        for (int j = 0; j < results.get(req[i]).length; j++)
	                        {
	                            finals.add(results.get(req[i])[j]);
	                        }
	                    }
	                    else
	                    {
	                        logInfo("Received a response for which there was no matching request in the queue. Request ID: " + req[i]);
	                    }
	                }
	
	                // Synchronize the method for adding a response to the HashMap, since we need to be sure another response is not trying to access
	                // the map as we are putting a new one in.
	                synchronized(handles_results)
	                {
	                	handles_results.put(handle, finals);
	                }
	
					c.accept("all done");
	                f.complete(null);
            	}
            }
            else // There were some real objects to request
            {            
	            final ResponseListener listener =
	            		new ResponseListener()
	        			{
		            		public void onResponse(ResponseEvent event)
			            	{
		            			Object[] result = new Object[group.size()];
			            		Snmp session = (Snmp) event.getSource();
			        			// Cancelling inside the callback stops snmp4j from sending further
			        			// retries or calling this listener again for the same request.
			        			session.cancel(event.getRequest(), this); 
		
			    				Exception error = event.getError();
			    				PDU response = event.getResponse();        
			    				
			    				if(response != null) 
			    				{ 
			    					// Set only when some PDU arrives, error or not, so it shows
			    					// the sign answered at all.
			    					timeOfLastResponse = System.nanoTime();
			    				
			    					int errorStatus = response.getErrorStatus();
				    				int errorIndex = response.getErrorIndex();
				    				String errorStatusText = response.getErrorStatusText();
				
				    				if(errorStatus == PDU.noError)
				    				{
				    					if (PDU.GET == type)
				    					{
						    				for (int i = 0; i < result.length; i++)
						    				{
						    					if (group.get(i).desc.equals("hard-coded value"))
						    					{
						    						if (temporaryResultsStorage.containsKey(group.get(i).oid))
						    						{
						    							synchronized (temporaryResultsStorage)
						    							{
						    								result[i] = temporaryResultsStorage.get(group.get(i).oid);
						    							}
						    						}
						    						else
						    						{
								    					result[i] = quirks.getHardCodedOidValues().get(group.get(i).oid);
						    						}
						    					} 
						    					else
						    					{
						    						Variable v = response.getVariable(new OID(group.get(i).oid));
						    						int valueType = group.get(i).type;
		
						    						switch (valueType)
						    						{
						    							// Type 0 gives a String, 1 a Long and 2 an Integer.
						    							// A missing variable gives "" or -12345 rather than
						    							// null or 0, so it can be told apart from a real
						    							// zero. Any other type code leaves the slot null.
						    							case 0: 
								    						if (v != null) 
								    						{
                                                                result[i] = v.toString();
								    						}
								    						else
								    						{ 
								    							result[i] = "";
								    						}
								    						break;
						    							
						    							case 1: 
								    						if (v != null) 
								    						{
								    							result[i] = (long) v.toLong();
								    						}
								    						else
								    						{
								    							result[i] = -12345l; // Trying to weed out real 0 values that will be wrongly made null
								    						} 
								    						break;
						    		
						    							case 2: 
								    						if (v != null) 
								    						{
								    							result[i] = (Integer) v.toInt();
								    						}
								    						else
								    						{
								    							result[i] = -12345; // Trying to weed out real 0 values that will be wrongly made null
								    						}
								    						break;
						    						}
						    						
						    						// Store the value returned by the ones we want to store.
						            				for (String s: oidsToTemp)
						            				{
						            					if (group.get(i).oid.startsWith(s))
						            					{
						            						synchronized(temporaryResultsStorage)
						            						{
						            							temporaryResultsStorage.put(group.get(i).oid, result[i]);
						            						}
						            					}
						            				}
						    					}
						    				}
				    					
				    					}
				    					else if (PDU.SET == type)
				    					{
				    						// Might as well just put some message in results[0]
				    						result[0] = "SNMP set request successful.";
				    					}
		                            	
		            					// Storing under the response's request ID relies on the
		            					// sign echoing the ID that was set on the PDU.
		            					results.put(response.getRequestID(), result);
		                            	logInfo("SNMP RESPONSE[" + handle + ", " + pdu.getRequestID() + "] " + event.getResponse().getBERLength() 
		                            			+ " bytes:  " + Arrays.asList(group) + ": " + Arrays.asList(result));
				    				}
				    				// If we have failed the request because of a noSuchName, and we have been told not to fail, we will report back the error message.
				    				else if (dontFailOnNoSuchName)
				    				{
				    					result[0] = "PDU error [" + handle + ", " +pdu.getRequestID() +"]> error: " + error + ", error status: " + errorStatus + ", error index: " 
				    							+ errorIndex + ", error status text: " + errorStatusText;

				    					results.put(response.getRequestID(), result);
		                            	logInfo(handle + " returned a no such name error but we've been told not to fail.");
				    				}
				    				else
				    				{
				    					// We need to cancel the request
				        				snmpReqThread.cancelRequest(handle);
									
										c.accept("PDU error [" + handle + ", " +pdu.getRequestID() +"]> error: " + error + ", error status: " + errorStatus + ", error index: " 
												+ errorIndex + ", error status text: " + errorStatusText);
				                    	f.complete(null);
				    				}
			    				}
			    				else 
		            			{
		            				// If we reach this point, it means we got a no response which is either a sign is disconnected message or the object isn't supported.
		            				if (unsuppObj)
		            				{
		            					result[0] = "This object is not supported by the sign: " + event.getRequest().get(0).getOid();
		            					results.put(event.getRequest().getRequestID(), result);
		            				}
		            				else
		            				{
						        		// If we never received a response we will assume that we have lost connection.            		
		            					c.accept("No response; the sign is disconnected. [" + handle + ", " + pdu.getRequestID() + "]");
		            					f.complete(null);
		            				}
		            				
		            			}
			    				
			            		// Frees an in-flight slot even when the response was an error or a
			            		// timeout, so the request thread can go on.
			            		snmpReqThread.requestFinished(pdu.getRequestID());
			    
			    				// The request thread waits on mainReqQueue and is woken only when
			    				// there is room below maxInFlightLimit.
			    				if (snmpReqThread.inFlightCount < maxInFlightLimit) {
			    					synchronized (snmpReqThread.mainReqQueue) {
			    						snmpReqThread.mainReqQueue.notify();
			    					}
			    				}
			    				
			    				// Groups that failed outright never add to results, so this check
			    				// never passes for a request that has already completed with an
			    				// error.
			    				if (results.size() == req.length) 
			    				{
			    					ArrayList<Object> finals = new ArrayList<Object>(); 
			    					for (int i = 0; i < req.length; i++)
			    					{
			    						if (results.containsKey(req[i]))
			    						{
			    							for (int j = 0; j < results.get(req[i]).length; j++)
			    							{
			    								finals.add(results.get(req[i])[j]);
			    							}
			    						}
			    						else
			    						{	
			    							logInfo("Received a response for which there was no matching request in the queue. Request ID: " + req[i]);
			    						}
			    					}
			
			    					// Synchronize the method for adding a response to the HashMap, since we need to be sure another response is not trying to access
			    					// the map as we are putting a new one in.
			    	                synchronized(handles_results)
					                {
					                	handles_results.put(handle, finals);
					                }

			    					c.accept("all done");
									f.complete(null);
			    				}
			            	}
	        			};
	        			
	        		// The ID is set before queuing so that req[] and the listener both know it
	        		// before any response can come back.
	        		pdu.setRequestID(createReqId());
					req[reqIndex] = pdu.getRequestID();
					final Integer32 requestID = req[reqIndex];
					final boolean isFontReq = isFontRequest(group);
					snmpReqThread.pendSnmpRequest(new SnmpRequestPacket(new Runnable(){
						@Override
						public void run() {
							try {
				                logInfo("SNMP REQUEST[" + handle + ", " + requestID + "] " + pdu.getBERLength()
	                                        + " bytes: " + group);
								snmp.send(pdu, getTarget(), handle, listener);
								// requestStarted runs only after send returns without an
								// exception, so a failed send never takes up an in-flight slot.
								snmpReqThread.requestStarted(requestID, isFontReq);
								timeOfLastRequest = System.nanoTime();
							} catch (IOException e) {
								String exception_description = "";
			                    if (e instanceof MessageException)
			                    {
			                        exception_description = ((Throwable) e).getMessage() + ". Error status: " + ((MessageException) e).getSnmp4jErrorStatus() 
			                        											+ ". Status info: " + ((MessageException) e).getStatusInformation();
			                    }
			                    else
			                    {
			                        exception_description = ((Throwable) e).getMessage();
			                    }
			
								logException("SNMP REQUEST FAILED !![" + handle + ", " + requestID + "] " + exception_description, e);
								// A failed send completes the whole request and then marks the
								// board disconnected, which also clears the queued requests.
								c.accept("Request failed. ");
								f.complete(null);
			                    handleDisconnection();
							}
						}
	            	}, handle, isFontReq));
            }
        } // End for
    }

	
	/**
	 * OIDs whose returned values are kept in temporaryResultsStorage and served from there on later requests.
	 */
	static ArrayList<String> oidsToTemp = new ArrayList<String>();

	
	/**
	 * getLocalTime is taken to give -12345 when nothing answers, the same marker used for a
	 * missing variable of type 1.
	 */
	private boolean isSignReallyDisconnected() throws IOException
	{
		// We'll do a getLocalTime here to see if the sign is ACTUALLY disconnected. A result of -12345 means there was no response.
		long time = getLocalTime();
		if (time != -12345)
		{
			logInfo("Confirmed that sign is still connected.");
			return false;
		}
		else
		{
			logInfo("No response when attempting to confirm a disconnection.");
			return true;
		}
	}

	
	/**
	 * Determines whether or not there are any unsupported OIDs in the result. If so stores them for future reference in NtcipBoardDefaultInfo.
	 * @param obj A result from a request whose output we will parse for unsupported OIDs.
	 * @param updating true if we are checking this result to updated the supported OIDs list, as opposed to checking for unsupported OIDs in 
	 * results from normal updates and requests.
	 */
	protected void addUnsupportedOids(ArrayList<Object> obj, boolean updating) throws IOException
	{
		// We'll wait if we're doing a post plug or reconnect update for the font update to finish.
		boolean proceed = true;
		// When updating, this blocks until the font default-info update completes and goes on only
		// if it reported success. An exception while waiting leaves proceed true.
		if (updating)
		{
			try {
				proceed = fontDefInfo.get();
			} catch (InterruptedException | ExecutionException e) {
				logException("NtcipComm", e);
			}
		}
		if (proceed)
		{
			ArrayList<String> current = new ArrayList<String>();
					
			for (Object o : obj)
			{
				if (o.toString().startsWith("This object is not supported by the sign: "))
				{
					// 42 is the length of the prefix "This object is not supported by the sign: ",
					// so the rest is the OID.
					current.add(o.toString().substring(42));
				}
			}
			
			if (!current.isEmpty())
			{
				// OIDs are recorded as unsupported only if a fresh round trip shows the sign is
				// still answering. Otherwise the timeouts may come from the link and not from the
				// sign.
				if (!isSignReallyDisconnected()) // If we really are connected
				{
					// The new OIDs are put in front of the stored ones and the list is saved.
					// Duplicates are not removed.
					Collections.addAll(current, defaultInfo.unsuppOids);
					defaultInfo.unsuppOids = ListConverter.ConvertString.listToFixed(current);
					defaultInfo.save();
					logInfo("Updated the unsupported OID list in default info: " + Arrays.asList(defaultInfo.unsuppOids));
				}
				else
				{
					logInfo("We are not adding the following suspected bad OIDs to the list in default info because a disconnection occurred and the list may not be accurate: " + Arrays.asList(current));
				}
			}
		}
		else
		{
			logInfo("We didn't successfully update the default info so we will not store these OIDs.");
		}
	}
 


	
	/**
	 * Checks whether an ArrayList<OidObject> contains any font OIDs, since requests for these are queued separately from
	 * other requests.
	 * @param objs The ArrayList that we will parse for font OIDs. 
	 * @return true If the respective ArrayList contains a font OID.
	 */
	private boolean isFontRequest(ArrayList<OidObject> objs)
	{
		for (int i = 0; i < objs.size(); i++)
		{
			if (objs.get(i).oid.startsWith("1.3.6.1.4.1.1206.4.2.3.3."))
			{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * If the remote side has closed the connection, reconnect the base transport when quirks allow it so we can
	 * resume sending requests right away.
	 */
	private void attemptInternalReconnection() throws IOException
	{
		// The finally block completes reconnection_attempt even when verifyConnection throws, so
		// waiting requests are never left blocked.
		reconnecting = true;
		try
		{
			if (quirks.mayWeReconnect())
			{
				logInfo("Attempting to reconnect the transport.");
				verifyConnection();
				logInfo("Successfully reconnected.");
				remoteClosedUs = false;
			}
			else
			{
				logInfo("We're disconnected because remote closed us but quirks says we should not attempt a reconnection.");
			}
		}
		finally
		{
			// Release the waiting requests even when the reconnection throws.
			reconnecting = false;
			reconnection_attempt.complete(null);
		}
	}

	
	/**
	 * Determines if the request exceeds a limit of objects that will be acceptable to send to the SNMP server, and if so splits it up into
	 * separate requests containing a number of objects within that limit.
	 * @param objs The list of objects we are checking to see if we need to split up.
	 */
	private ArrayList<ArrayList<OidObject>> splitRequest(ArrayList<OidObject> objs, PduHandle handle, boolean unsuppObj) throws RequestFailedException
	{
		ArrayList<ArrayList<OidObject>> batches = new ArrayList<ArrayList<OidObject>>();
		
		// Requests for unsupported objects go one object per PDU, so a timeout can be blamed on
		// exactly one OID.
		if ((quirks.noMultiTableReqs() && doesReqSpanMultipleTables(objs)) || unsuppObj) 
		{
			for (int i = 0; i < objs.size(); i++)
			{
				ArrayList<OidObject> batch = new ArrayList<OidObject>();
				batch.add(objs.get(i));
				batches.add(batch);
			}
		}
		else 
		{
			// Worked example with maxByteload 1200: the first batch starts at 34 + 29 = 63. An
			// object with byteload 100 costs 100 + 20, giving 183. Later batches start again from
			// 34.
			int loading = 34; // PDU overhead is 34.
			// Constant 20 overhead is added to every object in a request.
			loading += 29; // We know that there will be at least one OidObject passed to this method.
		
			ListIterator<OidObject> itr = objs.listIterator();
			while (itr.hasNext()) 
			{
				ArrayList<OidObject> batch = new ArrayList<OidObject>();
				
				// If the next object to add cannot really be added because of the cap on byte load, throw an exception.
                int nextByteload = objs.get(itr.nextIndex()).byteload + 20 + loading;
            
                if (nextByteload >= maxByteload) 
                {
                    throw new RequestFailedException("The potential byteload for " + objs.get(itr.nextIndex()).desc
                                                         + " is too large to send in an SNMP request for this sign.");
                }
            
                // Batches are filled greedily in order; an object that does not fit starts the
                // next batch and is never moved ahead of earlier ones.
                while (itr.hasNext() && objs.get(itr.nextIndex()).byteload + 20 + loading <= maxByteload) 
                {
                    OidObject obj = itr.next();
                    batch.add(obj);
                    loading += obj.byteload + 20;
                }

                logInfo("Calculated maximum byte load of " + loading + " for request handle: " + handle);

				batches.add(batch);
				loading = 34;
			}
		}
	
		return batches;
	}

	
	int maxByteload = 1200;

	
	protected void setMaxByteload (int max)
	{
		maxByteload = max;
	}

	
	/**
	 * @param objs The ArrayList of objects that we want to check to see if it contains requests from multiple tables.
	 * @return true If the ArrayList contains request for objects from more than one table.
	 */
	private boolean doesReqSpanMultipleTables(ArrayList<OidObject> objs)
	{		
		for (int i = 0; i < objs.size(); i++)
		{
			String oid = objs.get(i).oid;
			
			for (int j = 0; j < objs.size(); j++)
			{
				
				// Two different OIDs count as multi-row when they differ only in their last
				// character, e.g. "x.1" and "x.2". Indexes of two or more digits that differ
				// before the last digit are not matched.
				if (!objs.get(j).oid.equals(oid) && objs.get(j).oid.substring(0, objs.get(j).oid.length() - 1).equals((oid.substring(0, oid.length() - 1))))
				{
	                 logInfo("Found an instance of multi-row in this request, splitting it up into singles.");
					return true;
				}
			}	
		}		
		return false;
	}

	
	/**
	 * Removes any unsupported objects from an ArrayList that we are going to request, so as to not cause a "no such name" error 
	 * and disrupt everything.
	 * @param objs Objects that we are going to parse to check for unsupported ones.
	 */
	private ArrayList<OidObject> cleanObjs(ArrayList<OidObject> objs)
	{
		ArrayList<OidObject> goodOids = new ArrayList<OidObject>();
			
		for (int i = 0; i < objs.size(); i++)
		{
			// If any hardcoded OID values are in the request, they'll be handled by the request() method.
			if (!quirks.getUnsupportedOids().contains(objs.get(i).oid) &&
								(defaultInfo == null || !Arrays.asList(defaultInfo.unsuppOids).contains(objs.get(i).oid)))
			{
				if (!temporaryResultsStorage.containsKey(objs.get(i).oid) && !(quirks.getHardCodedOidValues().containsKey(objs.get(i).oid))) {
					goodOids.add(objs.get(i));					
				} else {
					// Cached or hard-coded OIDs are kept with the marker description so that their
					// slot in the results stays in place.
					OidObject oid = new OidObject(objs.get(i).oid, "hard-coded value", 0);
					goodOids.add(oid);
				}
            }			
		}
		
		return goodOids;
	}

	    	
    public void startSession() throws IOException
    {
    	// Closing any earlier transport first means a restart never leaves two mappings listening.
    	if (transport != null) {
	    	transport.close();
    	}
    	
    	switch(transportType) 
    	{
    		case 2:
		          	transport = new CustomTcpTransportMapping(this);
		          	logInfo("Creating a TCP Transport");
		          	break;
    		case 3:
		    		// PMPP needs a resolved address when it is built; a port that is not a number
		    		// throws NumberFormatException here.
		    		int portV = Integer.parseInt(port);
					InetAddress addressV = InetAddress.getByName(address);
	
			        TcpAddress add = new TcpAddress(addressV, portV);
		          	transport = new CustomPmppTransportMapping(add, this);
		
		       		logInfo("Creating a PMPP Transport");
		          	break;
     		default:
     				transport = new CustomUdpTransportMapping(this);
		          	logInfo("Created a UDP Transport");
		          	break;
    			
    	}
    	logInfo("IP: " + address + ", Port: " + port);
    	// Snmp must wrap the transport before listen() starts, so that incoming responses have a
    	// dispatcher.
    	snmp = new Snmp(transport);
    	transport.listen();
    }


    
    private Target getTarget() throws UnknownHostException 
    {

    	CommunityTarget target = new CommunityTarget();
    	target.setCommunity(new OctetString(community));
    	    	
    	switch(transportType) 
        	{
        		case 2:
        		case 3:
	        		// TCP and PMPP use a longer timeout and no retries.
    	    		timeout = 30000;
    	    		numRetries = 0;
    	    		
        			int portV = Integer.parseInt(port);
        			InetAddress addressV = InetAddress.getByName(address);

        			target.setAddress(new TcpAddress(addressV, portV));
        			
		          	break;
         		default:
		          	target.setAddress(new UdpAddress( address + "/" + port )) ;
		          	break;        			
        	}	
        	
    	target.setRetries(numRetries);
    	target.setTimeout(timeout);
    	// Every request is sent as SNMP v1 with community-string authentication.
    	target.setVersion(SnmpConstants.version1);
    	return target;
    }

    
    public void closeTransport() 
    {
        try 
        {
            if (transport != null)
                transport.close();
            logInfo("Closed the transport.");
        }
        catch (IOException e)
        {
        	logError(Utilities.formatStackTrace(e.getStackTrace()));
        }
    }

    
    public void setRetries(int numRetries) 
    {
    	this.numRetries = numRetries;
    }

    
    public void setTimeout(int timeout) 
    {
    	this.timeout = timeout;
    }

    
    public int getRetries() 
    {
    	return numRetries;
    }

    
    public int getTimeout() 
    {
    	return timeout;
    }

    
    protected void setMaxInFlightLimit(int limit)
    {
        this.maxInFlightLimit = limit;
    }

 
    public void handleDisconnection() 
    {
    	// The check on connected makes repeated calls notify listeners only once per
    	// disconnection.
    	if(connected) 
        	{
    		synchronized (snmpReqThread.mainReqQueue) {
    			snmpReqThread.mainReqQueue.clear();
    		}
            
            logInfo("Letting MessageBoard know we're disconnected.");
            connected = false;
            invokeConnectionChanged(false);
        }
    }


    
    public int getNumPermMsgs() throws IOException 
    {
    	try
        {
            // The cast assumes get returns an Integer for this object.
            return (Integer) get(ntcipObjs.numPermMsg);
    	}
        catch (UnsupportedObjectException e)
        {
            // Sign doesn't support the NumPermMsg object, which means we don't have perm messages.
    		return 0;
    	}
    }


	/**
	 * Retrieve the information for an individual graphic from the sign.
	 * 
	 * @param graphicsIndex index of the graphic in the NTCIP graphics table.
	 * @return graphics package containing the graphic's information.
	 */
	public GraphicsInfoPackage getGraphicInfo(int graphicsIndex) throws IOException {
		// -12345 is the value getNumGraphics returns when the sign does not support the graphics
		// count, so graphics are treated as unavailable and no table read is attempted.
		if (getNumGraphics() == -12345) {
			return null;
		}
		try {
			ArrayList<Object> graphicsTableInfo = get(ntcipObjs.graphicTable(graphicsIndex));
			return new GraphicsInfoPackage(graphicsTableInfo);
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}


	/**
	 * Retrieves the number of graphics stored on this sign.
	 * 
	 * @return integer representing the NTCIP protocol's representation of the
	 *         number of graphics.
	 */
	public int getNumGraphics() throws IOException {
		// Returns -12345 when the object is unsupported; getGraphicInfo checks for that exact
		// value.
		try {
			return (int) get(ntcipObjs.numGraphics);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Falls back to 1 when the sign does not support the color scheme object.
	 */
	public int getColorScheme() throws IOException {
		try {
			return (int) get(ntcipObjs.colorScheme);
		} catch (UnsupportedObjectException e) {
			return 1;
		}
	}


	public int getActivateMsgErr() throws IOException {
		try {
			return (int) get(ntcipObjs.activateMsgErr);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/**
	 * Retrieves from the sign the number of illumination brightness levels.
	 * 
	 * @return number of brightness levels.
	 */
	public int getNumIllumBrightLevels() throws IOException {
		try {
			return (int) get(ntcipObjs.numIllumBrightLvl);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/*
	 * Returns the maximum number of characters per font as reported by the sign,
	 * or 0 if the object is unsupported.
	 */
	public int getMaxCharsPerFont() throws IOException {
		try {
			return (int) get(ntcipObjs.maxCharactersPerFont);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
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
		 * Expects the character table row in order: number, width, bitmap; a shorter list throws
		 * an index exception.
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


	public CharInfoPackage getCharInfo(int fontIndex, int charIndex) throws IOException {
		try {
			return new CharInfoPackage(get(ntcipObjs.charTable(fontIndex, charIndex)));
		} catch (UnsupportedObjectException e) {
			return null;
		}
	}


	/**
	 * Fetch an individual font from the sign
	 * 
	 */
	public FontInfoPackage getFontInfo(int fontIndex) throws IOException {
		try {
			// A font row with an empty name is treated as an unused slot and reported as null, the
			// same as an unsupported font table.
			FontInfoPackage f = new FontInfoPackage(get(ntcipObjs.fontTable(fontIndex)));
			return f.name.isEmpty() ? null : f;
		} catch (UnsupportedObjectException e) {
			logError(e.getMessage());
			return null;
		}
	}


	/**
	 * Retrieves and returns the community name from the sign.
	 * 
	 * @return community name as a String.
	 */
	public String getCommunityName() throws IOException {
		try {
			return get(ntcipObjs.communityName).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	public int getStdTimeZone() throws IOException {
		try {
			return (int) get(ntcipObjs.stdTimeZone);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/**
	 * This method returns a list of supported multi tags provided by the NTCIP
	 * protocol. Tags are returned as their short form representations.
	 * 
	 * @return list of supported tags.
	 * @throws IOException
	 */
	public String[] getSupportedMultiTags(boolean graphicsSupported) throws IOException {
		try {
			String[] strings = { "cb", "cf", "fl", "fo", "gn", "hc", "jl", "jp", "ms", "mv", "nl", "np", "pt", "sc",
					"f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9", "f10", "f11", "f12", "f13", "tr", "cr", "pb",
					"unk1", "unk2" };

			Object o = get(ntcipObjs.supportedMultiTags);
			String s = o.toString();

			if (!s.isEmpty()) {

				// The sign reports the bitmap as colon-separated hex byte pairs, so a string of n
				// bytes has 3n-1 characters; (length+1)/3 recovers n. For "c0:01" that is (5+1)/3
				// = 2 bytes.
				byte[] dest = new byte[(s.length() + 1) / 3]; // Destination byte array.
				int i = 0;
				for (String s2 : s.split(":")) {
					byte b = (byte) Integer.parseInt(s2, 16);
					dest[i++] = b;
				}

				int[] bits = new int[dest.length * 8]; // Byte array converted to int array for each bit.
				for (int j = 0; j < bits.length; j++) {
					// Bits are read most significant first within each byte: bit j lives in byte
					// j/8 at position 7-(j%8). For byte 0xC0 this yields 1,1,0,0,0,0,0,0, so "cb"
					// and "cf" are marked supported.
					int val = (dest[j >> 3] >> (7 - (j & 7))) & 1;
					bits[j] = val;
				}

				// Bit j maps to strings[j], so the order of that array must match the bit order
				// the sign uses. A set bit beyond the 32 names raises an index exception, which
				// the generic catch below turns into an empty result.
				ArrayList<String> supportedTags = new ArrayList<String>();
				// Populate the list of supported tags.
				for (int j = 0; j < bits.length; j++)
					if (bits[j] == 1)
						supportedTags.add(strings[j]);
				// "g" is not taken from the bitmap; it is added only on the caller's word that
				// graphics are supported.
				if (graphicsSupported) {
					supportedTags.add("g");
				}

				String[] allTags = new String[supportedTags.size()];

				for (int j = 0; j < allTags.length; j++)
					allTags[j] = supportedTags.get(j);

				return allTags;
			}

			return new String[0];
		} catch (UnsupportedObjectException e) {
			// Return empty if the sign doesn't report supported multitags
			return new String[0];
		} catch (IOException e) {
			// IOException is rethrown before the generic catch so communication failures still
			// reach the caller instead of being logged and turned into an empty list.
			throw new IOException(e);
		} catch (Exception e) {
			logError("Something happened in our processing of the supported MULTI tag string: " + e);
			return new String[0];
		}
	}


	/**
	 * Retrieves and return the graphic block size.
	 * 
	 * @return graphic block size.
	 */
	public int getGraphicBlockSize() throws IOException {
		try {
			return (int) get(ntcipObjs.graphicBlockSize);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves and returns the maximum graphics size.
	 * 
	 * @return maximum graphics size.
	 */
	public int getMaxGraphicSize() throws IOException {
		try {
			return (int) get(ntcipObjs.maxGraphicsSize);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the maximum number of graphics the sign can store.
	 * 
	 * @return maximum number of graphics.
	 */
	public int getMaxNumGraphics() throws IOException {
		try {
			return (int) get(ntcipObjs.maxNumGraphics);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the sign's illumination control mode.
	 * 
	 * @return illumination control value.
	 */
	public int getIllumControl() throws IOException {
		// Falls back to 2 when the sign does not support the illumination control object.
		try {
			return (int) get(ntcipObjs.illumCtrl);
		} catch (UnsupportedObjectException e) {
			return 2;
		}
	}


	/**
	 * Retrieves the default justification of pages, from the range of values
	 * specified in NTCIP.
	 * 
	 * @return integer representing the default page justification.
	 */
	public int getDefaultPageJustif() throws IOException {
		try {
			int value = (int) get(ntcipObjs.defaultPageJustification);
			// A reported value of 1 is replaced with 3, the same value used when the object is
			// unsupported, so callers never see 1.
			if (value == 1) {
				logInfo(
						"OVERWRITING A DEFAULT VALUE: The sign returned 1 for page justification. Storing the default value (3).");
				value = 3;
			}

			return value;
		} catch (UnsupportedObjectException e) {
			logInfo(
					"OVERWRITING A DEFAULT VALUE: The sign does not support the page justification object. Storing the default value (3).");
			return 3;
		}
	}


	/**
	 * Retrieves the default justification of lines, from the range of values
	 * specified in NTCIP.
	 * 
	 * @return integer representing the default line justification.
	 */
	public int getDefaultLineJustif() throws IOException {
		try {
			int value = (int) get(ntcipObjs.defaultLineJustification);
			// As with page justification, a reported 1 is replaced with 3 and callers never see 1.
			if (value == 1) {
				logInfo(
						"OVERWRITING A DEFAULT VALUE: The sign returned 1 for line justification. Storing the default value (3).");
				value = 3;
			}
			return value;
		} catch (UnsupportedObjectException e) {
			logInfo(
					"OVERWRITING A DEFAULT VALUE: The sign does not support the line justification object. Storing the default value (3).");
			return 3;
		}
	}


	/**
	 * This method retrieves from the sign the integer representation of
	 * the default font to be used.
	 * 
	 * @return index of the sign's preferred font, within the font table.
	 */
	public int getDefaultFont() throws IOException {
		try {
			return (int) get(ntcipObjs.defaultFont);
		} catch (UnsupportedObjectException e) {
			return 1;
		}
	}


	/**
	 * Retrieves the default page off time, as specified on the sign.
	 * 
	 * @return page off time.
	 */
	public int getDefaultPageOffTime() throws IOException {
		try {
			return (int) get(ntcipObjs.defaultPageOffTime);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/**
	 * Retrieves the default page on time, as specified on the sign.
	 * 
	 * @return page on time.
	 */
	public int getDefaultPageOnTime() throws IOException {
		// Falls back to an on time of 30 when the object is unsupported.
		try {
			return (int) get(ntcipObjs.defaultPageOnTime);
		} catch (UnsupportedObjectException e) {
			return 30;
		}
	}


	/**
	 * Retrieves the maximum number of volatile messages allowed in the memory.
	 * 
	 * @return integer denoting the maximum number of volatile messages.
	 */
	public int getMaxNumVolatileMessages() throws IOException {
		try {
			return (int) get(ntcipObjs.maxNumVolatileMsg);
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/**
	 * Retrieves the maximum number of changeable messages allowed in the memory,
	 * capped by the quirks limit.
	 * 
	 * @return integer denoting the maximum number of changeable messages.
	 */
	public int getMaxNumChangeMessages() throws IOException {
		try {
			// The sign's reported count is capped by the quirks limit, so the result never exceeds
			// quirks.getMaxChangeMsgLimit().
			return Math.min((int) get(ntcipObjs.maxNumChangeMsg), quirks.getMaxChangeMsgLimit());
		} catch (UnsupportedObjectException e) {
			return 0;
		}
	}


	/**
	 * Retrieves the sign's width from the sign.
	 * 
	 * @return sign width in pixels.
	 */
	public int getSignWidthPx() throws IOException {
		try {
			return (int) get(ntcipObjs.signWidthPx);
		} catch (UnsupportedObjectException e) {
			logError("NOTE: This sign width (px) object unsupported. Storing as default (0)");
			return 0;
		}
	}


	/**
	 * Retrieves the sign's height from the sign.
	 * 
	 * @return sign height in pixels.
	 */
	public int getSignHeightPx() throws IOException {
		try {
			return (int) get(ntcipObjs.signHeightPx);
		} catch (UnsupportedObjectException e) {
			logError("NOTE: This sign height (px) object unsupported. Storing as default (0)");
			return 0;
		}
	}


	/**
	 * Returns the value of the sign's NTCIP sign type object. Uses the override in
	 * the quirks object if that exists.
	 * 
	 * @return integer representing the sign type.
	 */
	public int getSignType() throws IOException {
		int signType;
		// A non-zero quirks sign type overrides the sign, and the sign is then not queried at all;
		// 0 means no override.
		if (quirks != null && quirks.getSignType() != 0)
			signType = quirks.getSignType();

		else
			try {
				signType = (int) get(ntcipObjs.signType);
			} catch (UnsupportedObjectException e) {
				// 134 falls to the full matrix case in getSignTypeConstant and
				// getSignTypePrettyPrinted.
				signType = 134;
				logError("NOTE: Sign type object unsupported. Storing as default (full matrix)");
			}
		return signType;
	}


	public boolean testing = false;


	/**
	 * This method returns the sign type as a String constant.
	 * 
	 * @param useDefaultInfo if true, the stored default info is used (full matrix
	 *                       until basicDefInfo is done) instead of querying the
	 *                       sign.
	 * @return String version (linematrix, fullmatrix, or charcell) of the sign type.
	 */
	public String getSignTypeConstant(boolean useDefaultInfo) throws IOException {
		int signType;
		if (useDefaultInfo) {
			// Until basicDefInfo completes, defaultInfo may not be set, so 134 (full matrix) is
			// used instead of reading it.
			if (!basicDefInfo.isDone())
				signType = 134;
			else
				signType = defaultInfo.signType;
		} else
			signType = getSignType();

		// The plain and portable codes map to the same constant: 4 and 132 to character cell, 5
		// and 133 to line matrix; every other code is treated as full matrix.
		switch (signType) {
		case 4:
		case 132:
		{
			return "charcell";
		}
		case 5:
		case 133:
		{
			return "linematrix";
		}
		default:
		{
			// Default to full matrix.
			return "fullmatrix";
		}
		}
	}


	private String getSignTypePrettyPrinted() throws IOException {

		String signString;
		switch (getSignType()) {
		case 1: // Other
			signString = "Other (refer to device manual)";
			break;
		case 2: // Blank-out sign
			signString = "Blank-Out Sign";
			break;
		case 3: // Changeable Message Sign.
			signString = "Changeable Message Sign";
			break;
		case 4: // Character matrix
			signString = "Variable Message Sign - Character Matrix Setup";
			break;
		case 5: // Line matrix
			signString = "Variable Message Sign, Line Matrix Setup";
			break;
		case 6: // Full matrix
			signString = "Variable Message Sign, Full Matrix Setup";
			break;
		case 129: // Portable, other
			signString = "Portable, Other (refer to device manual)";
			break;
		case 130: // Portable, blank-out
			signString = "Portable Blank-Out Sign";
			break;
		case 131: // Portable, CMS
			signString = "Portable Changeable Message Sign";
			break;
		case 132: // Portable, Character matrix
			signString = "Portable Variable Message Sign - Character Matrix Setup";
			break;
		case 133: // Portable, Line matrix
			signString = "Portable Variable Message Sign, Line Matrix Setup";
			break;
		case 134: // Portable, Full matrix
			signString = "Portable Variable Message Sign, Full Matrix Setup";
			break;
		default:
			signString = "Unknown";
		}

		return signString;
	}


	/**
	 * Retrieves and returns the pixel test activation value.
	 * 
	 * @return pixel test activation value.
	 */
	public int getPixTestActiv() throws IOException {
		try {
			return (int) get(ntcipObjs.pixTestActivation);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the number of rows in the pixel failure table.
	 * 
	 * @return number of rows in the pixel failure table.
	 */
	public int getNumRowsPixFailTable() throws IOException {
		try {
			return (int) get(ntcipObjs.numRowsPixFailTable);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the number of free bytes in the volatile memory.
	 * 
	 * @return number of free bytes in the volatile memory.
	 */
	public int getFreeBytesVolatileMemory() throws IOException {
		try {
			return (int) get(ntcipObjs.freeBytesVolatileMem);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the number of free bytes in the changeable memory.
	 * 
	 * @return number of free bytes in the changeable memory.
	 */
	public int getFreeBytesChangeMemory() throws IOException {
		try {
			return (int) get(ntcipObjs.freeBytesChangeMem);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieve the illumination light output reported by the sign.
	 * 
	 * @return light output value.
	 */
	public int getStatIllumLightOut() throws IOException {
		try {
			return (int) get(ntcipObjs.illumLightOutput);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieve the maximum photocell level for the sign.
	 * 
	 * @return maximum photocell level.
	 */
	public int getMaxIllumPhotoLvl() throws IOException {
		try {
			return (int) get(ntcipObjs.maxIllumPhotocellLvl);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/*
	 * Returns the sign's system uptime, or -12345 if unsupported.
	 */
	public long getSysUptime() throws IOException {
		try {
			return (long) get(ntcipObjs.sysUptime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	private boolean gpsFieldsUnsupported = false;


	/**
	 * Retrieves the sign's GPS position (latitude/longitude).
	 * 
	 * @return GPS position, or a no-fix position (-1000, -1000) if unavailable.
	 */
	public GpsPosition getPosition() throws IOException {
		// Once one read returns -12345 for either coordinate, later calls return the no-fix
		// position without asking the sign again.
		if (gpsFieldsUnsupported) {
			return new GpsPosition(-1000, -1000, 0);
		}
		try {

			int rawLat = (int) get(ntcipObjs.gpsPositionLatitude);
			int rawLon = (int) get(ntcipObjs.gpsPositionLongitude);

			if (rawLat == -12345 || rawLon == -12345) {
				gpsFieldsUnsupported = true;
			}

			// Raw values are in millionths of a degree; for example 45123456 becomes 45.123456.
			double latitude = rawLat / 1000000.0;
			double longitude = rawLon / 1000000.0;
			double uncertainty = quirks.getUncertainty();

			// Out-of-range coordinates or the -12345 marker give a no-fix position of (-1000,
			// -1000); the uncertainty of 20015086.79602057 is set for that case.
			if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180 || rawLat == -12345
					|| rawLon == -12345) {
				logInfo("Setting GPS position as no fix.");
				latitude = -1000;
				longitude = -1000;
				uncertainty = 20015086.79602057;
			}

			return new GpsPosition(latitude, longitude, uncertainty);

		} catch (UnsupportedObjectException e) {
			// An unsupported GPS object returns no-fix with uncertainty 0, unlike the out-of-range
			// case above; the unsupported flag is not set here, so the sign is asked again next
			// call.
			return new GpsPosition(-1000, -1000, 0);
		}
	}


	/**
	 * Retrieves the sign's global time value.
	 * 
	 * @return global time, or -12345 if unsupported.
	 */
	public long getGlobalTime() throws IOException {
		try {
			return (long) get(ntcipObjs.globalTime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves the sign's local time value.
	 * 
	 * @return local time, or -12345 if unsupported.
	 */
	public long getLocalTime() throws IOException {
		try {
			return (long) get(ntcipObjs.localTime);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * This method returns the voltage at the sign.
	 * 
	 * @return sign voltage, or -12345 if unsupported.
	 * @throws IOException
	 */
	public int getSignVolts() throws IOException {
		try {
			return (int) get(ntcipObjs.signVolts);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Returns a string representing the power source specified on the sign.
	 * 
	 * @return power source as a string.
	 */
	public String getPowerSource() throws IOException {
		try {
			// Codes outside 1 to 7 are reported as "N/A", the same as an unsupported object.
			switch ((int) get(ntcipObjs.powerSource)) {
			case 1: // other
			{
				return "Other";
			}
			case 2: // power shut OFF
			{
				return "Power shut down";
			}
			case 3: // no power
			{
				return "No sign power";
			}
			case 4: // ac line
			{
				return "AC line";
			}
			case 5: // generator
			{
				return "Generator";
			}
			case 6: // solar
			{
				return "Solar";
			}
			case 7: // battery UPS
			{
				return "Battery UPS";
			}
			default: // NA
			{
				return "N/A";
			}
			}
		} catch (UnsupportedObjectException e) {
			return "N/A";
		}
	}


	/**
	 * This method retrieves from the sign the message string currently loaded at
	 * that index in the message table.
	 * 
	 * @param memType type of memory in the message table.
	 * @param msgNum  index of the message in the message table.
	 * @return string of the message.
	 */
	public String getMsgString(int memType, int msgNum) throws IOException {
		try {
			return get(ntcipObjs.messageTable(memType, msgNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * Retrieves the temperature of the sign: the larger of the first temperature
	 * table entry and the minimum sign housing temperature.
	 * 
	 * @return temperature reported by the sign.
	 */
	public int getTemperature() throws IOException {
		try {
			// Take the larger of the two readings.
			return Math.max(
					(int) get(ntcipObjs.tempTable(1)[2]),
					(int) get(ntcipObjs.minTempSignHousing));
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * This method retrieves from the sign the beacon status for the message at msgNum
	 * of the memType message table. 
	 * 
	 * @param memType type of memory the message at msgNum is stored in.
	 * @param msgNum index of the message in the message table.
	 * @return the beacon status for the requested message.
	 */
	public int getBeaconStatus(int memType, int msgNum) throws IOException {
		try {
			return (int) get(ntcipObjs.messageTable(memType, msgNum)[5]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * This method retrieves the owner of the message at slot msgNum in the memType message table.
	 * 
	 * @param memType The memory the message is stored in
	 * @param msgNum The index of the message
	 * @return The owner of the message, or an empty string if unsupported.
	 * @throws IOException If there is a communications error
	 */
	public String getMsgOwner(int memType, int msgNum) throws IOException {
		try {
			return get(ntcipObjs.messageTable(memType, msgNum)[3]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * This method checks the status of a font on the sign.
	 * 
	 * @param fontNum position in the font table of the desired font.
	 * @return status code of the requested font.
	 * 
	 */
	public int getFontStatus(int fontNum) throws IOException {
		try {
			return (int) get(ntcipObjs.fontTable(fontNum)[7]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * This method returns the information on where the user's message is from.
	 * 
	 * @return String stating where the last message from the user was from.
	 */
	public String getMessageTableSource() throws IOException {
		try {
			return get(ntcipObjs.msgTableSource).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * This method retrieves the desired font's name.
	 * 
	 * @param fontNum position in the font table of the desired font.
	 * @return name of the font as a String.
	 */
	public String getFontName(int fontNum) throws IOException {
		try {
			return get(ntcipObjs.fontTable(fontNum)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * This method retrieves the pixel height of all of the characters in the font.
	 * 
	 * @param fontNum
	 * @return height in pixels.
	 */
	public int getFontHeight(int fontNum) throws IOException {
		try {
			return (int) get(ntcipObjs.fontTable(fontNum)[3]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * This method retrieves the bitmap of the character of the desired font.
	 * 
	 * @param ascii character int value.
	 * @return bitmap hex string.
	 */
	public String getCharBitmap(int fontIndex, int ascii) throws IOException {
		try {
			return get(ntcipObjs.charTable(fontIndex, ascii)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * This method retrieves the width of the character of the desired font.
	 * 
	 * @param ascii character int value.
	 * @return width of the character, in pixels.
	 */
	public int getCharWidth(int fontIndex, int ascii) throws IOException {
		try {
			return (int) get(ntcipObjs.charTable(fontIndex, ascii)[1]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Retrieves message status from the message table for a specific message.
	 * 
	 * @param msgMemType
	 * @param msgNum
	 * @return Message status object code
	 * @throws IOException
	 */
	public int getMsgStatus(int msgMemType, int msgNum) throws IOException {
		try {
			return (int) get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Returns the status of a graphic item.
	 * 
	 * @param index of graphic whose status should be returned.
	 * @return status code of the graphic.
	 */
	public int getGraphicStatus(int index) throws IOException {
		try {
			return (int) get(ntcipObjs.graphicTable(index)[9]);
		} catch (UnsupportedObjectException e) {
			return -12345;
		}
	}


	/**
	 * Returns the bitmap hexstring block at blockIndex within a graphics bitmap.
	 * 
	 * @param graphicNum number in NTCIP graphics table.
	 * @param blockIndex deviceGraph index
	 * @return String representing the graphic hexstring at the indicated block.
	 */
	private String getGraphicBitmapBlock(int graphicNum, int blockIndex) throws IOException {
		try {
			return get(ntcipObjs.graphicsBitmapTable(graphicNum, blockIndex)[2]).toString();
		} catch (UnsupportedObjectException e) {
			return "";
		}
	}


	/**
	 * This method is used by the diagnostics to report the sign access setup.
	 * 
	 * @return String describing the access ways to interact with the sign.
	 * @throws IOException
	 */
	private String getSignAccess() throws IOException {
		try {

			// The value is treated as a bit set: 1 is Other, 2 Walk-in, 4 Rear, 8 Front, and each
			// case lists the bits set in it; 11 = 8+2+1 gives "Front, Walk-in, Other".
			switch ((int) get(ntcipObjs.signAccess)) {
			// Other/False
			case 1: {
				return "Other";
			}
			// Walk-in/False;
			case 2: {
				return "Walk-in";
			}
			case 3: {
				return "Other, Walk-in";
			}
			// Rear/False.
			case 4: {
				return "Rear";
			}
			case 5: {
				return "Rear, Other";
			}
			case 6: {
				return "Rear, Walk-in";
			}
			case 7: {
				return "Rear, Walk-in, Other";
			}
			// Front/False
			case 8: {
				return "Front";
			}
			case 9: {
				return "Front, Other";
			}
			case 10: {
				return "Front, Walk-in";
			}
			case 11: {
				return "Front, Walk-in, Other";
			}
			case 12: {
				return "Front, Rear";
			}
			case 13: {
				return "Front, Rear, Other";
			}
			case 14: {
				return "Front, Rear, Walk-in";
			}
			case 15: {
				return "Front, Rear, Walk-in, Other";
			}
			default: {
				return "Unknown";
			}
			}
		} catch (UnsupportedObjectException e) {
			// Unsupported by this sign; not logged.
		}
		return "Unknown";
	}


	/**
	 * This method is used for testing without a valid Ntcip controller to query for information. 
	 * 
	 * @return true 
	 */
	public boolean testSetup() {
		// Completing basicDefInfo here lets getSignTypeConstant(true) read defaultInfo;
		// defaultInfo is set right after, so the two steps must run together.
		basicDefInfo.complete(true);
		defaultInfo = new NtcipBoardDefaultInfo();
		defaultInfo.maxChangeMsgs = 100;
		defaultInfo.maxVolatileMsgs = 100;
		return true;
	}

	
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();

	
	ArrayList<String> fontList = new ArrayList<>();

	
	
    
	protected void setDefaultInfo() throws IOException
	{        
	    // Find default board info that matches.
	    String id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version;
        
	    // The make, model and version come from the sign, so they are matched literally.
	    Pattern p = Pattern.compile(Pattern.quote(id));
	    
        Query<NtcipBoardDefaultInfo> defaultInfoResults = SolarNetServer.getMorphiaDS().createQuery(NtcipBoardDefaultInfo.class).filter("_id", p);
        
        // The "_id" filter matches by pattern, not by equality. One hit means a record whose id
        // contains "make::::model::::version", either the plain id or a single "::::n" variant.
        // Several hits mean per-font-set records exist.
        if(defaultInfoResults.countAll() == 1)
        {
            // Simple case, there's a single default info. Use it.
            defaultInfo = defaultInfoResults.get();
            logInfo("Using stored default board information: "+defaultInfo.toString());
            
        }
        else if(defaultInfoResults.countAll() > 1)
        {
            // There are multiple default info records. We're supposed to test our 
            // font set number and then configure from there. If there's no font set 
            // number stored, we won't really know what to do. We'll need to take 
            // educated guesses.
            
            if(unitData.fontSetId == 0)
            {
            
                // We don't know anything about this sign yet.
                
                // Order the font sets by how many valid font numbers they have, most first.
                
                HashMap<Integer, Integer> map = new HashMap<>();
                
                // This assumes the matching records are numbered 1 through countAll() with no
                // gaps. A missing "::::i" id makes get() return null, and the field access then
                // throws.
                for(int i = 1; i <= defaultInfoResults.countAll(); i++)
                {
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+i;
                    // Maps fontSetId to the count of valid font numbers. Two records with the same
                    // fontSetId overwrite each other, leaving fewer entries than records.
                    map.put(SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().fontSetId, 
                            SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().validFontNums.length);
                }
                
                // Sorts by font count, descending. Font sets that list more fonts are tried first,
                // so a broader set is checked before a subset it contains. With counts {1:4, 2:7},
                // the order is 2, then 1.
                LinkedHashMap<Integer, Integer> sorted = map.entrySet().stream().sorted(Collections.reverseOrder(
                        Map.Entry.comparingByValue((e1, e2) -> e1.compareTo(e2)))).collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
                
                boolean match;
                
                
l1:             for(Integer i : sorted.keySet()) // Go through the different font sets to compare with this sign.
                {
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+i;
                    int set[] = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get().validFontNums;
                    match = false;
                    
                    // An empty validFontNums array leaves match false, so a set with no listed
                    // fonts never matches.
                    for(int j = 0; j < set.length; j++) // Compare the current font set against the fonts available on the unit.
                    {
                        // The storage is cleared before each font query, so the results of one
                        // font's query cannot carry over into the next check.
                        temporaryResultsStorage.clear();
                        match = true;
                        
                        try
                        {
                            // Element [2] of the font table entry is queried. An empty reply or an
                            // unsupported object means the sign lacks that font number, which
                            // rules out the whole set.
                            if(get(ntcipObjs.fontTable(set[j])[2]).equals(""))
                                match = false;
                        }
                        catch(UnsupportedObjectException e)
                        {
                            match = false;
                        }
                        
                        if(match == false)  // One fail = not a match.
                            break;
                    }
                    
                    if(match == false)  // Next font set!
                    {
                        logInfo("Font set "+i+" is not a match.");
                        continue l1;
                    }
                    
                    // If we've gotten this far without continuing the l1 loop, we've found a match.
                    logInfo("We matched this unit's font set to font set "+i);
                    invokeFontSetId(i);
                    defaultInfo = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get();
                    break;
                }
                
                
                // Relies on defaultInfo being null on entry. If it was already set from an earlier
                // call, the guess step is skipped even when no set matched.
                if(defaultInfo == null) // We've checked all the records, and haven't found a complete match. We'll have to guess.
                {
                    // Takes the highest stored font set id and adds one. With ids {1, 2, 3}, the
                    // new id is 4. The new record copies the first query hit, but its font lists
                    // are empty, so the block after the branches requests them from the sign.
                    int num = sorted.entrySet().stream().max(Map.Entry.comparingByKey(Integer::compareTo)).get().getKey();
                    // Use the next font set id after the highest one stored.
                    num++;
                    
                    id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+num;
                    
                    NtcipBoardDefaultInfo newDI = new NtcipBoardDefaultInfo(defaultInfoResults.get(), id);
                    
                    invokeFontSetId(num);
                    newDI.fontSetId = num;
                    newDI.validFontNums = new int[0];
                    newDI.fontList = new String[0];
                    newDI.save();
                    
                    defaultInfo = newDI;
                    logInfo("Storing basic default information for the sign based on "
                               + "information we've copied from another sign with the same make, model and version: "+defaultInfo.toString());
                    
                }
                
            }
            else  // We know what font set we're using.
            {
                // A stored fontSetId is trusted without querying the sign. If no record exists for
                // that id, get() returns null, and defaultInfo.toString() then fails.
                id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+unitData.fontSetId;
                defaultInfo = SolarNetServer.getMorphiaDS().find(NtcipBoardDefaultInfo.class, "_id", id).get();
                logInfo("Using stored default board information with a confirmed font "
                        + "set("+unitData.fontSetId+"): "+ defaultInfo.toString());
                
            }
        }
        else    // Nothing is stored for this make, model and version yet.
                // We have to request all the basic info about the board.
        {
            logInfo("No default information stored for this board type. Requesting basic default information.");
            
            HashMap<String, Object> h = new HashMap<>();
            
            // OBJECTS in this block, in order: 
            // 1) manufacturer name
            // 2) model name
            // 3) software version
            // 4) Font Set
            // 5) sign type
            // 6) sign height px
            // 7) sign width px
            // 8) char advance x
            // 9) character height including border
            // 10) max change sign messages
            // 11) max volatile sign messages
            // 12) number of permanent messages
            // 13) color scheme
            // 14) default page on time
            // 15) default page off time
            // 16) default font
            // 17) default line justification
            // 18) default page justification
            // 19) Illumination Control
            
            h.put("manufacturer", quirks.manufacturer);
            h.put("model", quirks.model);
            h.put("softwareVersion", quirks.version);
            
            // A brand-new board type always starts at font set 1. Later font sets get ids counting
            // up from here.
            h.put("fontSetId", 1);  // Using a 1 because we're asking for a 1st id'ed object.
            invokeFontSetId(1);
            
            h.put("signType", getSignType());
            h.put("signHeightPx", getSignHeightPx());
            h.put("signWidthPx", getSignWidthPx());
            h.put("charCellWidthPx", getCharCellWidth());
            // charCellHeight is read from the field, not from a getter. It must be filled by an
            // earlier call in this list, most likely getCharCellWidth or getSignType.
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
            
            int maxNumGraphics = getMaxNumGraphics();
            
            boolean graphicsSupported = false;
            
            // -12345 is the value treated here as "no graphics count". Character-cell signs are
            // also treated as having no graphics. signType must already be set by the earlier
            // calls, or equals() throws.
            if(maxNumGraphics == -12345 || (signType.equals("charcell")))
            {
                graphicsSupported = false;
                h.put("graphicsSupported", graphicsSupported);
                // Zero values are stored as strings here but as numbers in the other branch. The
                // record's constructor receives either type.
                h.put("maxNumGraphics", "0");
                h.put("maxGraphicSize", "0");
                h.put("maxGraphicBitmapBlockSize", "0"); // If the maxGraphicBitmapBlockSize is 0, there are no graphics.
            }
            else
            {
                graphicsSupported = true;
                h.put("graphicsSupported", graphicsSupported);
                h.put("maxNumGraphics", maxNumGraphics);
                h.put("maxGraphicSize", getMaxGraphicSize());
                h.put("maxGraphicBitmapBlockSize", getGraphicBlockSize());
            }
            
            h.put("supportedMultiTags", getSupportedMultiTags(graphicsSupported));
            h.put("unsuppOids", ListConverter.ConvertString.listToFixed(quirks.getUnsupportedOids()));
            
            defaultInfo = new NtcipBoardDefaultInfo(h);
            
            defaultInfo.save();
        }
        
	    // Completed only after defaultInfo is assigned on every branch above. Anything waiting on
	    // basicDefInfo may read defaultInfo as soon as this returns, so moving this earlier would
	    // let waiters see null or stale data.
	    basicDefInfo.complete(true);            // We're ready to perform work that requires the basic default information to be correct.
	    logInfo("Released the methods waiting on basic default info.");
	    
	    // Runs on every path, including a freshly created record (new array of length zero) and a
	    // record read back with no font numbers. In those cases the sign is asked for its valid
	    // fonts and the record is saved again, so the next run skips this.
	    if(defaultInfo.validFontNums == null || defaultInfo.validFontNums.length == 0) 
	    {
	        defaultInfo.validFontNums = getValidFontNums(true, false);
	        defaultInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
	        defaultInfo.save();
	    }
	    
	    // Font requests must wait for this, because validFontNums and fontList are filled in just
	    // above. It is completed even when the stored font numbers were reused unchanged.
	    fontDefInfo.complete(true);             // We're ready to send out font information requests.
			
		logInfo("Released the methods waiting on font default info.");
	}

	
    
	/*
	 * Stores the default board info again under the next font set id,
	 * with the valid font numbers requested anew from the sign.
	 */
	private void correctValidFontNums() throws IOException
	{        
        // Fresh futures are needed because the old ones are already complete, and a completed
        // CompletableFuture cannot be reset. Callers that fetch these fields after this point
        // block until the corrected record is saved. Callers holding the old futures do not block.
        basicDefInfo =  new CompletableFuture<Boolean>();
        fontDefInfo =  new CompletableFuture<Boolean>();
        
        // The new record always takes the id one above the current font set id. With fontSetId 2,
        // the key becomes "make::::model::::version::::3", even if that id already exists.
        int num = defaultInfo.fontSetId;
        num++;
        String id = quirks.manufacturer+"::::"+quirks.model+"::::"+quirks.version+"::::"+num;
        
        // This clears fontList on the current record before it is copied, so the copy starts
        // empty. The in-memory old record is also left with an empty list.
        defaultInfo.fontList = new String[0];
        
        NtcipBoardDefaultInfo newInfo = new NtcipBoardDefaultInfo(defaultInfo, id);
        invokeFontSetId(num);
        newInfo.fontSetId = num;
        newInfo.validFontNums = getValidFontNums(false, true);
        newInfo.fontList = ListConverter.ConvertString.listToFixed(fontList);
        newInfo.save();
        defaultInfo = newInfo;
        
        // Both futures are released only after newInfo is saved and defaultInfo points at it.
        // Waiters therefore see the corrected font numbers.
        basicDefInfo.complete(true);
        fontDefInfo.complete(true);
        
        try
        {
            requestFontsDigest();
            requestFontsDescription(false); // false = all fonts, not only the NTCIP ones.
        }
        catch (IOException e)
        {
            logError(e.getMessage());
        }
	}



	
	boolean alreadyVerifiedBaseUnitData = false;

    public NtcipQuirks getQuirks() throws IOException
    {
        logInfo("***METHOD CALL***");
        
        String make = "";
        String model = "";
        String version = "";
        // The cached make, model and version are used only when all three are non-null and
        // non-empty. Otherwise the sign is queried once and the flag below is set.
        if(unitData != null && unitData.manufacturer != null && unitData.model != null && unitData.version != null && unitData.manufacturer.isEmpty() == false && unitData.model.isEmpty() == false && unitData.version.isEmpty() == false)
        {
            make = unitData.manufacturer;
            model = unitData.model;
            version = unitData.version;
        }
        else
        {
            ArrayList<Object> o = getBaseNtcipUnitData();
            // Expects the reply list to hold manufacturer, model and version at indexes 0 to 2.
            make = o.get(0).toString();
            model = o.get(1).toString();
            version = o.get(2).toString();
            
            alreadyVerifiedBaseUnitData = true;
        	
        }
        
        // The checks go from most general to most specific. A more specific quirks class replaces
        // the general one only when model or version also match, so an unknown model keeps the
        // manufacturer's base quirks.
        if(make.equalsIgnoreCase("Solar Technology, Inc."))
        {
            quirks = new NtcipSolartechQuirks(make, model, version);
            if(model.equalsIgnoreCase("TRAFIX"))
            {
                quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks(make, model, version);
                if(version.startsWith("TRAFIX-3"))
                {
                    quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix3Quirks(make, model, version);
                    // This limit and the timeout below are applied only for these sign versions.
                    // They persist on this communicator even if the quirks are later replaced
                    // through setQuirks.
                    setMaxByteload(1472);
                    logInfo("Setting up this client with Solartech TRAFIX version 3 quirks.");
                }
                else if(version.startsWith("TRAFIX-1"))
                {
                    quirks = new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix1Quirks(make, model, version);
                    setTimeout(10000);
                    logInfo("Setting up this client with Solartech TRAFIX version 1 quirks.");
                }
                else
                {
                    logInfo("Couldn't find a match on the version "+version+". Using base Solartech TRAFIX quirks.");
                }
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Solartech quirks.");
            }
        }
        else if(make.equalsIgnoreCase("Signalisation VER-MAC Inc.") || make.equalsIgnoreCase("Signalisation Ver-Mac Inc"))
        {
            quirks = new NtcipVermacQuirks(make, model, version);
            if(model.equalsIgnoreCase("TMG"))
            {
                // Vermac versions are compared exactly and are case-sensitive, including the ", "
                // between the two numbers. Any other spelling falls back to the model's base
                // quirks.
                if(version.equals("1.24, 1.43"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks.NtcipVermacTMG124_143Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMG124_143Quirks");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacTMGQuirks");
                }
            }
            else if(model.equalsIgnoreCase("TMG VMS"))
            {
                if(version.equals("2.75, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS275_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS275_225Quirks");
                }
                else if(version.equals("2.86, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS286_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS286_225Quirks");
                }
                else if(version.equals("2.89, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS289_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS289_225Quirks");
                }
                else if(version.equals("2.114, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2114_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS2114_225Quirks.");
                }
                else if(version.equals("2.153, 2.25"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks.NtcipVermacTMGVMS2153_225Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacTMGVMS2153_225Quirks.");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacTMGVMSQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacTMGVMSQuirks");
                }
            }
            else if(model.equalsIgnoreCase("Ver-Mac/SignCore (tm)"))
            {
                if(version.equals("20101007 - v6.80.15"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20101007v68015Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacSignCoretm20101007v68015Quirks");
                }
                else if(version.equals("20120225 - v9.70.00"))
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks.NtcipVermacSignCoretm20120225v97000Quirks(make, model, version);
                    logInfo("Setting up this client with NtcipVermacSignCoretm20120225v97000Quirks");
                }
                else
                {
                    quirks = new NtcipVermacQuirks.NtcipVermacSignCoretmQuirks(make, model, version);
                    logInfo("Couldn't find a match on the version "+version+". Using base NtcipVermacSignCoretmQuirks");
                }
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Vermac quirks.");
            }
        }
        else if(make.equalsIgnoreCase("Wanco, Inc."))
        {
            quirks = new NtcipWancoQuirks(make, model, version);
            if(model.equalsIgnoreCase("XyberteX.com"))
            {
                quirks = new NtcipWancoQuirks.NtcipWancoXyberteXQuirks(make, model, version);
                logInfo("Setting up this client with Wanco XyberteX quirks.");
            }
            else if(model.equalsIgnoreCase("LP-STANDARD-V001"))
            {
                quirks = new NtcipWancoQuirks.NtcipWancoLPSTANDARDV001Quirks(make, model, version);
                logInfo("Setting up this client with Wanco LP-STANDARD-V001 quirks.");
            }
            else
            {
                logInfo("Couldn't find a match on the model "+model+". Using base Wanco quirks.");
            }
        }
        else
        {
            logInfo("We don't yet have quirks set up for this manufacturer. Using the defaults.");
            quirks = new NtcipQuirks(make, model, version);
        }
        return quirks;
    }

	
    public void setQuirks(NtcipQuirks q)
    {
        quirks = q;
    }

    
    
    /**
     * Request type codes from 0 to 21. Each code must stay unique, because the request is
     * identified by its number.
     */
    protected final int REQUEST_BATTERY_VOLTAGE                 = 0;

    protected final int REQUEST_CONFIGURATION_VARIABLE          = 1;

    protected final int REQUEST_CURRENTLY_DISPLAYING_MESSAGE    = 2;

    protected final int REQUEST_LIBRARY_LIST                    = 3;

    protected final int REQUEST_MESSAGE                         = 4;

    protected final int REQUEST_OPERATING_STATUS                = 5;

    protected final int REQUEST_POSITION                        = 6;

    protected final int REQUEST_PHOTOCELL_LEVEL                 = 7;

    protected final int REQUEST_TEMPERATURE                     = 8;

    protected final int REQUEST_UPTIME                          = 9;

    protected final int REQUEST_DISPLAY_PARAMATERS              = 10;

    protected final int REQUEST_FONT_LIST                       = 11;

    protected final int REQUEST_MULTI_FONT                      = 12;

    protected final int REQUEST_CURRENT_TIME                    = 13;

    protected final int REQUEST_FLASHING_BEACONS_STATUS         = 14;

    protected final int REQUEST_FONTS_DIGEST                    = 15;

    protected final int REQUEST_FONTS_DESCRIPTION               = 16;

    protected final int REQUEST_FONT                            = 17;

    protected final int REQUEST_DEFAULT_MESSAGE                 = 18;

    protected final int REBOOT_UNIT                             = 19;

    protected final int REQUEST_BASE_NTCIP_UNIT_DATA            = 20;

    protected final int REQUEST_MESSAGE_BOARD_TYPE              = 21;


    /**
     * Maps a message name to its MULTI text. Request type 4 checks it before falling back to the
     * "NTCIP Library-" name form.
     */
    private volatile HashMap<String, String> messages = new HashMap<>(150);

    protected long ntcip_library_last_updated_time;


    /**
     * Address of one message-table entry: the memory type and the message number within that
     * memory.
     */
    public static class MessageLocation {
        public int memType;
        public int msgNum;

        public MessageLocation(int memType, int msgNum) {
            this.memType = memType;
            this.msgNum = msgNum;
        }
    }


    /*
     * Input
     */

    @SuppressWarnings("deprecation")
    public void requestIn(int request_type, Object... args) {
        // While disconnected, this only reports status 254. Execution does not stop, so the
        // request is still submitted below and may fail with status 2.
        if (!connected) {
            invokeOperationStatus(0, 254);
        }
        // Every call builds a new single-thread executor. The work therefore runs off the caller's
        // thread, and separate requests have no ordering between them.
        Executors.newSingleThreadExecutor().submit(() -> {
            try {
                // Requests that need the default sign information to be loaded first
                switch (request_type) {
                // These types read defaultInfo fields, which are usable only once the basic
                // default information has loaded.
                case 1:
                case 10:
                case 21:
                    if (!basicDefInfo.isDone()) {
                        invokeOperationStatus(0, 4);
                        return;
                    }
                    break;
                // These types also need font data: validFontNums, fontList, or the fonts
                // themselves.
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
                    break;
                }
                switch (request_type) {
                // -12345 is the sentinel for an unavailable reading. It is passed on unscaled so
                // the receiver can recognize it. Otherwise the reading is in hundredths of a volt,
                // so 1275 becomes 12.75.
                case 0:
                    int volts = getSignVolts();
                    if (volts == -12345) {
                        invokeBatteryVoltage(volts);
                        return;
                    }
                    invokeBatteryVoltage(volts / 100.0);
                    invokeConfigurationVariable("Power Source", getPowerSource());
                    return;
                case 1: {
                    String value = "";
                    String id = args[0].toString();
                    // Each setting answers to both its MULTI name and its Default name.
                    if (id.equals("MULTI Page On Time") || id.equals("Default Page On Time")) {
                        value = defaultInfo.defaultPageOnTime + "";
                    } else if (id.equals("MULTI Page Off Time") || id.equals("Default Page Off Time")) {
                        value = defaultInfo.defaultPageOffTime + "";
                    } else if (id.equals("MULTI Font") || id.equals("Default Font")) {
                        value = defaultInfo.defaultFont + "";
                    } else if (id.equals("MULTI Justification Line") || id.equals("Default Line Justification")) {
                        value = defaultInfo.defaultLineJustification + "";
                    } else if (id.equals("MULTI Justification Page") || id.equals("Default Page Justification")) {
                        value = defaultInfo.defaultPageJustification + "";
                    } else if (id.equals("Module Row Count")) {
                        // Fixed answers for features this sign type does not report.
                        value = "1";
                    } else if (id.equals("Modules Per Row")) {
                        value = "1";
                    } else if (id.equals("Compass Reading")) {
                        value = "N/A";
                    } else if (id.equals("Can Upgrade FPGA")) {
                        value = "false";
                    } else if (id.equals("EMS Data Available")) {
                        value = "false";
                    } else if (id.equals("Display Intensity Override")) {
                        value = "-1";
                    } else if (id.equals("Scrolling Enabled")) {
                        value = "true";
                    } else if (id.equals("Power Source")) {
                        value = getPowerSource() + "";
                    } else if (id.equals("Request Pixel Failure Data Available")) {
                        value = "false";
                        // Reported as available only when the pixel-failure table has at least one
                        // row.
                        if (getNumRowsPixFailTable() > 0) {
                            value = "true";
                        }
                    } else if (id.equals("Modules Can Do Pixel Failure Detection")) {
                        value = "false";
                        // -1 from getPixTestActiv means pixel testing is not supported.
                        if (getPixTestActiv() != -1) {
                            value = "true";
                        }
                    } else if (id.equals("Incremental Pixel Failure Detection Mode")) {
                        value = "off";
                    } else if (id.equals("Manufacturer")) {
                        value = ((NtcipQuirks) quirks).manufacturer;
                    } else if (id.equals("Model")) {
                        value = ((NtcipQuirks) quirks).model;
                    } else if (id.equals("Version")) {
                        value = ((NtcipQuirks) quirks).version;
                    } else if (id.equals("Sign Type")) {
                        value = getSignTypePrettyPrinted();
                    } else if (id.equals("Sign Access")) {
                        value = getSignAccess();
                    } else if (id.equals("Default Background Color")) {
                        value = get(ntcipObjs.defaultBackgroundColor).toString();
                    } else if (id.equals("Default Foreground Color")) {
                        value = get(ntcipObjs.defaultForegroundColor).toString();
                    } else if (id.equals("Default Flash On Time")) {
                        value = get(ntcipObjs.defaultFlashOnTime).toString();
                    } else if (id.equals("Default Flash Off Time")) {
                        value = get(ntcipObjs.defaultFlashOffTime).toString();
                    } else if (id.equals("Font Info")) {
                        try {
                            // This break leaves only the if/else chain inside case 1. Execution
                            // still reaches invokeConfigurationVariable with value "", right after
                            // status 4 has been reported.
                            if (!fontDefInfo.isDone()) {
                                invokeOperationStatus(0, 4);
                                break;
                            }
                            StringBuilder sb = new StringBuilder();
                            // Output looks like "3::::Name~5::::Other~". It assumes validFontNums
                            // and fontList are parallel arrays of equal length.
                            for (int i = 0; i < defaultInfo.validFontNums.length; i++) {
                                sb.append(defaultInfo.validFontNums[i] + "::::" + defaultInfo.fontList[i] + "~");
                            }
                            value = sb.toString();
                        } catch (Exception e) {
                            throw new IOException("Problem compiling font information. " + e);
                        }
                    } else if (id.equals("NTCIP Library Cache Update Time")) {
                        value = this.ntcip_library_last_updated_time + "";
                    }
                    else if (id.startsWith("NTCIP-default-change")) {
                        boolean result = false;
                        try {
                            String[] parts = id.split("::::");
                            if (parts[1].startsWith("Default Background Color")) {
                                result = set(ntcipObjs.defaultBackgroundColor, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Foreground Color")) {
                                result = set(ntcipObjs.defaultForegroundColor, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Flash On Time")) {
                                result = set(ntcipObjs.defaultFlashOnTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Flash Off Time")) {
                                result = set(ntcipObjs.defaultFlashOffTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Font")) {
                                // "Default Font" is matched by prefix, so the order of these
                                // startsWith checks matters if the names ever share prefixes.
                                result = set(ntcipObjs.defaultFont, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Line Justification")) {
                                result = set(ntcipObjs.defaultLineJustification, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page Justification")) {
                                result = set(ntcipObjs.defaultPageJustification, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page On Time")) {
                                result = set(ntcipObjs.defaultPageOnTime, Integer.parseInt(parts[2]));
                            } else if (parts[1].startsWith("Default Page Off Time")) {
                                result = set(ntcipObjs.defaultPageOffTime, Integer.parseInt(parts[2]));
                            }
                        } catch (Exception e) {
                            logError(e.getMessage());
                        }
                        if (result) {
                            value = "success";
                        } else {
                            value = "failure";
                        }
                    } else {
                        // Unknown ids are answered with an empty value rather than an error.
                        value = "";
                    }

                    invokeConfigurationVariable(id, value);
                    logInfo("Responded to a request for " + id + " by invoking with: " + value);
                    return;
                }
                case 2: {
                    // The currently displayed message is the one at the location the message-table
                    // source points to. Column 2 of that entry holds its MULTI text.
                    MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
                    MultiString string = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString());
                    invokeNowPlaying(0, new Message(string, string.getTitle(), 255));
                    return;
                }
                case 3: {
                    String libraryName = args[0].toString();
                    String[] messageList = getLibraryList(libraryName);
                    // The cached library and the unnamed library are both reported under the name
                    // "Working". The null check comes after equals, so a null name would already
                    // have failed on toString.
                    if (libraryName.equals("NTCIP Cached") || libraryName.equals("") || libraryName == null) {
                        invokeMessageList("Working", messageList);
                    } else {
                        invokeMessageList(libraryName, messageList);
                    }
                    return;
                }
                case 4: {
                    String libraryName = args[0].toString();
                    String messageName = args[1].toString();
                    Message message = null;
                    String msg = "";
                    if (libraryName.equals("NTCIP Graphics")) {
                        // Keeps only the digits of the name, so "Graphic 12" gives 12. A name with
                        // no digits throws NumberFormatException, which the outer catch does not
                        // handle.
                        int graphicNum = Integer.parseInt(messageName.replaceAll("[^0-9]", ""));
                        Image img = constructBitmapImage(graphicNum);
                        if (img != null) {
                            message = new Message(new Image(img), messageName, 255);
                        }
                    }
                    // The blank message is read from memory type 7, slot 255.
                    if (messageName.equals("_blank")) {
                        msg = getMsgString(7, 255);
                    } else if (messages.containsKey(messageName)) {
                        msg = messages.get(messageName);
                    } else if (messageName.startsWith("NTCIP Library-")) {
                        // name has the form "NTCIP Library-<memType>-<slot>"
                        String s = messageName;
                        // For "NTCIP Library-3-12", memType is 3 and slot is 12. The parse needs
                        // exactly two dashes around the numbers, so a dash inside the prefix would
                        // break it.
                        int memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
                        int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
                        msg = getMsgString(memType, slot);
                    }
                    // A MULTI text, when found, replaces any graphic message built above.
                    if (!msg.matches("")) {
                        MultiString string = new MultiString(msg);
                        message = new Message(string, messageName, 255);
                    }

                    boolean found = false;
                    // The message is sent twice, once under "Working" and once under the empty
                    // library name.
                    if (message != null) {
                        found = true;
                        invokeMessage("Working", message);
                        invokeMessage("", message);
                    } else {
                        invokeNoSuchMessage(libraryName, messageName);
                    }
                    return;
                }
                case 5: {
                    int status = 0;
                    // Loading in progress wins over disconnection: status 4 before 1, and 0 when
                    // ready and connected.
                    if (!basicDefInfo.isDone() || !fontDefInfo.isDone()) {
                        status = 4;
                    } else if (!isConnected()) {
                        status = 1;
                    }
                    invokeOperationStatus(0, status);
                    return;
                }
                case 6:
                    invokePosition(getPosition());
                    return;
                case 7:
                    // The upper bits of the light-output reading are used. For example, 0x1F0
                    // becomes 0x1F.
                    invokePhotocellReading(getStatIllumLightOut() >> 4);
                    return;
                case 8: {
                    int temp = getTemperature();
                    if (temp == -12345) {
                        invokeTemperature(-12345.0);
                        return;
                    }
                    // The sign reports whole degrees Celsius, converted here to Fahrenheit. For
                    // example, 20 °C gives 68.0 °F.
                    Double degreesC = (double) temp;
                    Double degreesF = degreesC * 1.8 + 32.0;
                    invokeTemperature(degreesF);
                    return;
                }
                case 9: {
                    long up = getSysUptime();
                    if (up == -12345L) {
                        invokeUptime(-12345L);
                        return;
                    }
                    // Uptime is read in hundredths of a second and reported in seconds, so 12345
                    // becomes 123. The sentinel passes through unchanged.
                    invokeUptime(up / 100);
                    return;
                }
                case 10: {
                    int boardIndex = 0;
                    int boardWidth = defaultInfo.signWidthPx;
                    int boardHeight = defaultInfo.signHeightPx;
                    // Fixed values for frame delay and color depth: one bit per pixel and per
                    // color.
                    int frameDelay = 100;
                    int bitsPerPixel = 1;
                    int bitsPerColor = 1;
                    invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
                    return;
                }
                case 11: {
                    invokeFontList(defaultInfo.fontList);
                    return;
                }
                case 12: {
                    invokeDefaultMULTIFontNumber(defaultInfo.defaultFont);
                    return;
                }
                case 13: {
                    invokeCurrentTime(getGlobalTime() * 1000L, TimeZone.getTimeZone(java.time.ZoneOffset.ofTotalSeconds(getStdTimeZone())));
                    return;
                }
                case 14: {
                    String msgTableSource = getMessageTableSource();
                    MessageLocation msgLoc = parseMsgTblSrcForMsgLoc(msgTableSource);
                    int beaconStatus = getBeaconStatus(msgLoc.memType, msgLoc.msgNum);
                    // Only status 1 counts as beacons on; any other value reports off.
                    if (beaconStatus == 1) {
                        invokeFlashingBeaconsOn(true);
                    } else {
                        invokeFlashingBeaconsOn(false);
                    }
                    return;
                }
                case 15: {
                    // Font work is queued on fontReqThread rather than done in this executor.
                    fontReqThread.pendFontInfoRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                int[] fontNums = defaultInfo.validFontNums;
                                try {
                                    MessageDigest md = MessageDigest.getInstance("MD5");
                                    OidObject[] fontVersionOids = new OidObject[fontNums.length];
                                    OidObject[] fontNameOids = new OidObject[fontNums.length];
                                    // Column 6 of each font-table row is read as the version and
                                    // column 2 as the name.
                                    for (int i = 0; i < fontNums.length; i++) {
                                        fontVersionOids[i] = ntcipObjs.fontTable(fontNums[i])[6];
                                        fontNameOids[i] = ntcipObjs.fontTable(fontNums[i])[2];
                                    }
                                    Object[] fontVersionIds = ListConverter.ConvertObject.listToFixed(get(fontVersionOids));
                                    Object[] fontNames = ListConverter.ConvertObject.listToFixed(get(fontNameOids));
                                    // The digest folds in one MD5 per font, in validFontNums
                                    // order. A different order or set of fonts therefore gives a
                                    // different digest. Spaces are removed from names before
                                    // hashing.
                                    for (int j = 0; j < fontNums.length; j++) {
                                        md.update(Utilities.calculateMd5((int) fontVersionIds[j], fontNames[j].toString().replaceAll(" ", ""), ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType));
                                    }
                                    invokeFontsDigest(md.digest());
                                } catch (NoSuchAlgorithmException | IOException e) {
                                    logError(e.getMessage());
                                    // A failed read may mean validFontNums is stale, so it is
                                    // refreshed, but only while a link exists.
                                    if (connected) {
                                        logInfo("Font digest information failed. We are retrieving correct font numbers now.");
                                        try {
                                            correctValidFontNums();
                                        } catch (IOException e1) {
                                            logInfo("Couldn't retrieve valid font numbers:");
                                        }
                                    }
                                }
                            }
                        }, "Font Digest");
                    return;
                }
                case 16: {
                    fontReqThread.pendFontInfoRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int[] fontNumbers = defaultInfo.validFontNums;
                                    FontDescriptionBlock[] fonts = new FontDescriptionBlock[fontNumbers.length];
                                    for (int i = 0; i < fontNumbers.length; i++) {
                                        FontInfoPackage f = getFontInfo(fontNumbers[i]);
                                        // One missing font aborts the whole description after the
                                        // font numbers are refreshed. No partial list is sent.
                                        if (f != null) {
                                            byte[] md5 = Utilities.calculateMd5(f.versionId, f.name, ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType);
                                            fonts[i] = new FontDescriptionBlock(f, md5);
                                        } else if (connected) {
                                            logInfo("We expected to receive valid font info for font " + fontNumbers[i] + " but did not. We need to retrieve valid font numbers.");
                                            correctValidFontNums();
                                            return;
                                        }
                                    }
                                    // fonts is never null here. Slots for fonts that returned null
                                    // while disconnected remain null.
                                    if (fonts != null) {
                                        InfoFontsDescriptionPacket desc = new InfoFontsDescriptionPacket(fonts);
                                        invokeFontsDescription(desc);
                                    }
                                } catch (IOException e) {
                                    logError(e.getMessage());
                                }
                            }
                        }, "Fonts Description");
                    return;
                }
                case 17: {
                    FontDescriptionBlock description = (FontDescriptionBlock) args[0];
                    fontReqThread.pendFontDownloadRequest(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    logInfo("Now requesting font " + description.ntcipNumber);
                                    long start = System.nanoTime();
                                    // The true argument is passed straight to assembleDisplayFont.
                                    // The elapsed time is logged in whole seconds, rounded down.
                                    DisplayFont displayFont = assembleDisplayFont(description.ntcipNumber, true);
                                    long time = (System.nanoTime() - start);
                                    logInfo("It took " + time / 1000000000 + " seconds to download font " + description.fontName + " on " + unitData.id);
                                    if (displayFont != null) {
                                        invokeFont(displayFont);
                                    }
                                } catch (Exception e) {
                                    String err = "Couldn't assemble the display font. Exception: " + e;
                                    logError(err);
                                } finally {
                                    // The font's name is always removed from the pending set, even
                                    // on failure, so the same font can be requested again.
                                    synchronized (fontReqThread.pendingFontDownloadRequests) {
                                        fontReqThread.pendingFontDownloadRequests.remove(description.fontName);
                                    }
                                }
                            }
                        }, description.fontName);
                    return;
                }
                case 18: {
                    int boardIndex = Integer.parseInt(args[0].toString());
                    String s = "";
                    try {
                        MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
                        // The default message is the displayed entry converted to readable text.
                        // Any failure reports "_blank" instead.
                        s = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString()).getPrettyText();
                        invokeDefaultMessage(boardIndex, s);
                        return;
                    } catch (Exception e) {
                        invokeDefaultMessage(boardIndex, "_blank");
                        logError("Request failed. " + e.getMessage());
                        return;
                    }
                }
                case 19: {
                    resetController();
                    return;
                }
                case 20: {
                    // alreadyVerifiedBaseUnitData is never set in this file, so the first branch
                    // runs on every request.
                    if (!alreadyVerifiedBaseUnitData) {
                        try {
                            ArrayList<Object> o = get(new OidObject[] { ntcipObjs.moduleMake, ntcipObjs.moduleModel, ntcipObjs.moduleVersion });
                            invokeBaseNtcipUnitData(o.get(0).toString(), o.get(1).toString(), o.get(2).toString());
                            // If the sign's make, model or version differ from the quirks in use,
                            // the connection is torn down so that defaults and quirks can be
                            // rebuilt.
                            if (!quirks.equals(new Object[] { o.get(0).toString(), o.get(1).toString(), o.get(2).toString() })) {
                                logInfo("The base unit info data is incorrect and we need to be completely remade to reset default and quirks information that has propogated.");
                                handleDisconnection();
                            } else {
                                logInfo("Base unit info data matches.");
                            }
                            return;
                        } catch (UnsupportedObjectException e) {
                            logError("Request failed. " + e.getMessage());
                            return;
                        }
                    } else {
                        logInfo("We just requested the make, model and version from the sign for quirks.");
                        invokeBaseNtcipUnitData(((NtcipQuirks) quirks).manufacturer, ((NtcipQuirks) quirks).model, ((NtcipQuirks) quirks).version);
                        return;
                    }
                }
                case 21: {
                    invokeMessageBoardType(getSignTypeConstant(false), defaultInfo.charCellHeightPx, defaultInfo.charCellWidthPx);
                    return;
                }
                }
            } catch (IOException e) {
                // Status 2 reports the failure. Errors other than IOException thrown by the task
                // go unreported, because submit keeps them in the discarded Future.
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
    protected void setCapabilityFlags()
    {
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
	}


    volatile boolean connect_attempt_started = false;

    @Override
    public void connect(NetworkConnectClient client, PasswordFetcher passwordProvider) throws IOException
    {
        logInfo("***Attempting connection***");
        logInfo("Connection Information [Address: " + address + ". Port: " + port + ". Transport type: " + transportType + "]");

        try
        {
            // Threads are started again when disconnect has stopped them; running is set before
            // each start so that the new thread does not exit at once.
            if (!snmpReqThread.started || !snmpReqThread.running)
            {
                snmpReqThread.running = true;
                new Thread(snmpReqThread, "SNMP Request").start();
                snmpReqThread.started = true;
            }
            if (!fontReqThread.started || !fontReqThread.running)
            {
                fontReqThread.running = true;
                new Thread(fontReqThread, "Font Request").start();
                fontReqThread.started = true;
            }

            if (!snmpReqThread.running)
            {
                snmpReqThread.running = true;
            }

            if (!fontReqThread.running)
            {
                fontReqThread.running = true;
            }

        }
        catch (Exception | java.lang.Error e)
        {
            logError("An error occurred while starting up the working threads: " + e.getMessage());
            throw new IOException(e);
        }

        // Verification can change transportType, so it must finish before any request that depends
        // on the session.
        verifyConnection();

        logInfo("We've established a successful connection.");

        // maxInFlightLimit comes from the quirks, so getQuirks has to run first.
        getQuirks();
        maxInFlightLimit = this.quirks.getMaxPdusInFlightLimit();

        signType = this.getSignTypeConstant(false);
        charCellHeight = this.getCharCellHeight();
        signHeight = this.getSignHeightPx();

        setDefaultInfo();
    }


    /**
     * Tries the stored transport type first, then the others in a fixed order. For example, stored
     * type 2 tries 2, then 3, then 1. A type outside 1 to 3 fails at once.
     */
    protected void verifyConnection() throws IOException
    {
        int[] typesToTry;
        int storedTransportType = transportType;
        if (storedTransportType == 1) { typesToTry = new int[]{1, 2, 3}; }
        else if (storedTransportType == 2) { typesToTry = new int[]{2, 3, 1}; }
        else if (storedTransportType == 3) { typesToTry = new int[]{3, 2, 1}; }
        else { throw new RequestFailedException("Unable to verify a connection. Transport type undefined."); }

        // If this file exists or the unit has a known manufacturer, only the stored transport type
        // is tried and no fallback happens.
        File f = new File("/home/crm/conditional_test_file.txt");
        if (f.exists() || (unitData != null && unitData.manufacturer != null && !unitData.manufacturer.isEmpty()))
        {
            startSession();

            // A getLocalTime result of -12345 is treated here as no response from the unit.
            if (getLocalTime() != -12345)
            {
                connected = true;
                invokeConnectionChanged(true);
                return;
            }
            else { throw new RequestFailedException("Can't verify connection. No response from the unit."); }
        }

        // Try each transport type in turn until the unit answers.
        for (int i = 0; i < typesToTry.length; i++)
        {
            transportType = typesToTry[i];
            startSession();

            if (getLocalTime() != -12345)
            {
                connected = true;
                invokeConnectionChanged(true);

                // Only a transport type that differs from the stored one is written back, so a
                // successful first try does not write anything.
                if (storedTransportType != transportType)
                {
                    editStoredTransportType(transportType);
                }

                return;
            }
        }

        throw new RequestFailedException("Can't verify connection. No response from the unit.");
    }


    /**
     * The name is taken from the transportType field. Any value other than 1, 2 or 3 leaves the
     * name empty.
     */
    private void editStoredTransportType(int newTransportType)
    {
        String name = "";
        switch (transportType)
        {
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
                break;
        }

        logInfo("Changing the unit's transport type to " + name);
        invokeTransportType(name);
    }


    @Override
    public void requestConfigurationVariable(String id) throws IOException
    {
        logInfo("***METHOD CALL***: (" + id + ")");
        requestIn(1, id);
    }


    /**
     * Each step has its own try block, so a failure in one step still lets the later steps run.
     * The transport is always closed last.
     */
    @Override
    public void disconnect()
    {
        logInfo("***METHOD CALL***");

    	try
        {
    		if (!tasks.isEmpty()) {
    			for (Map.Entry<Integer32, CompletableFuture<Void>> entry : tasks.entrySet()) {
    				CompletableFuture<Void> task = entry.getValue();
    				task.cancel(true);
    				logInfo("Cancelled a future task.");
    			}
    		}
    	}
    	catch (Exception e)
        {
    		logException("Future task cancellation failed", e);
    	}

        try
        {
            if (snmpReqThread != null)
            {
                this.snmpReqThread.running = false;

                if (snmpReqThread.mainReqQueue != null)
                {
                    synchronized (snmpReqThread.mainReqQueue)
                    {
                        // Wakes the worker if it is waiting on its queue, so it sees running set
                        // to false and can stop.
                        snmpReqThread.mainReqQueue.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException("SNMP request thread stop exception", e);
        }

        try
        {
            if (fontReqThread != null)
            {
                this.fontReqThread.running = false;

                if (fontReqThread.fontRequestQueue != null)
                {
                    synchronized (fontReqThread.fontRequestQueue)
                    {
                        fontReqThread.fontRequestQueue.notifyAll();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logException("Font request thread stop exception", e);
        }

        try
        {
    		if (connected)
            {
                logInfo("We were connected and are cleaning up in response to a disconnect instruction.");
    			// Cached results and pending default-info waits are cleared only when a connection
    			// had been made.
    			synchronized (temporaryResultsStorage)
                {
                    temporaryResultsStorage.clear();
                }

                connected = false;

                if (!basicDefInfo.isDone())
                {
                    basicDefInfo.cancel(true);
                }

                if (!fontDefInfo.isDone())
                {
                    fontDefInfo.cancel(true);
                }
    		}
    	}
    	catch (Exception e)
        {
    		logException("An exception occurred while cleaning up waits on default info.", e);
    	}

    	try
        {
        	closeTransport();
        }
        catch (Exception e)
        {
            Log.error("NtcipComm", "SNMP TRANSPORT CLOSURE FAILED: ", e);
        }
    }


    @Override
    public void dispose()
    {
        Log.info("NtcipComm", "dispose: %s", address);
        logInfo("***METHOD CALL***");
        disconnect();
        // Nulling the threads means connect must not be called after dispose.
        snmpReqThread = null;
        fontReqThread = null;
    }


    @Override
    public boolean isConnected()
    {
    	// Connected means both that a session was verified and that a response came within
    	// timeout_window.
    	if ( !connected ) return false;
    	return (System.nanoTime() - timeOfLastResponse) < timeout_window;
    }


    @Override
    public void getInitialData() throws IOException
    {
    	logInfo("***METHOD CALL***");
    }


    @Override
    public void requestBatteryVoltage() throws IOException
    {
        logInfo("***METHOD CALL***");
        int volts = this.getSignVolts();
        // The -12345 value is passed on unchanged. Any other reading is divided by 100, so 1250 is
        // reported as 12.5.
        if (volts == -12345) invokeBatteryVoltage(volts);
        else
        {
            invokeBatteryVoltage(volts/100.0);
            invokeConfigurationVariable("Power Source", this.getPowerSource());
        }
    }


    /**
     * The ID from createTaskId maps to the future so that disconnect can cancel it.
     */
    private Integer32 addFutureTask(CompletableFuture<Void> f)
    {
    	Integer32 id = this.createTaskId();
    	synchronized (tasks)
        {
    		tasks.put(id, f);
    	}
    	return id;
    }


    @Override
    public void requestCurrentlyDisplayingMessage(int which) throws IOException
    {
        logInfo("***METHOD CALL***: (" + which + ")");
        requestIn(2);
    }


    /**
     * With retainSpaces, each [nl...] or [np...] tag becomes a space before all other bracketed
     * tags are removed. For example, "A[nl]B" gives "A B" and not "AB". The result is upper-cased.
     */
    private String removeTagsAndFormat(String s, boolean retainSpaces)
    {
        String replaced = s;

        if ( s.contains("[nl") || s.contains("[np") )
        {
            if (retainSpaces)
            {
                replaced = replaced.replaceAll("\\[nl.*?\\]", " ").replaceAll("\\[np.*?\\]", " ");
            }
            else
            {
                replaced = replaced.replaceAll("\\[nl.*?\\]", "").replaceAll("\\[np.*?\\]", "");
            }
        }

        replaced = replaced.replaceAll("\\[.*?\\]", "").toUpperCase();

        return replaced;
    }


    @Override
    public void requestLibraryList(String libraryName) throws IOException
    {
        logInfo("***METHOD CALL***: (" + libraryName + ")");
        requestIn(3, libraryName);
    }


    @Override
    public void requestMessage(String libraryName, String messageName) throws IOException
    {
        logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName + ")");
        requestIn(4, libraryName, messageName);
    }


    @Override
    public void requestOperatingStatus(int which) throws IOException
    {
        logInfo("***METHOD CALL***: (" + which + ")");
        requestIn(5);
    }


    @Override
    public void requestPosition() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(6);
    }


    @Override
    public void requestPhotocellLevel() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(7);
    }


    @Override
    public void requestPhotocellLimits() throws IOException
    {
        invokePhotocellLimits(-2290, -2290);
    }


    @Override
    public void requestTemperature() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(8);
    }


    @Override
    public void requestUptime() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(9);
    }


    @Override
    public void requestRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeRuntime(-1);
    }


    @Override
    public void requestLifetimeRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeLifetimeRuntime(-1);
    }


    @Override
    public void requestProjectedRuntime() throws IOException
    {
        logInfo("***METHOD CALL***");
        invokeProjectedRuntime(-2290);
    }


    @Override
    public void requestDisplayParameters() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(10);
    }


    @Override
    public void requestFontList(int outOfDateLimit) throws IOException
    {
        logInfo("***METHOD CALL***: (" + outOfDateLimit + ")");
        requestIn(11);
    }


    @Override
    public void requestMULTIFont() throws IOException
    {
        logInfo("***METHOD CALL***");
        requestIn(12);
    }


    @Override
	public void putMessage(String libraryName, Sequence message) throws IOException, ActionFailedException, TextDoesNotFitOnDisplayException
	{
        boolean stored = false;
		logInfo("***METHOD CALL***: (" + libraryName + ", " + message + ")");

		// A "_blank" title is only reported back as a blank sequence, and nothing is sent to the
		// sign.
		if ("_blank".equals(message.getTitle())) {
			invokeMessage(libraryName, new BlankSequence());
			return;
		}

		if ( libraryName == null || libraryName.isEmpty() ) {
			libraryName = "Working";
		}

		try
		{
		    // If the default info is not ready yet, the method reports operation status (0, 4) and
		    // returns without uploading.
		    if (!basicDefInfo.isDone())
            {
                invokeOperationStatus(0, 4);
                return;
            }

		    // Convert message to MULTI.
			String MULTI = "";

			Message default_message;
			Message new_message;
			int memType;
			int slot;

			// Library titles carry their location in the title. For example, "NTCIP Library-3-5"
			// gives memType 3 and slot 5. A title without two dashes and numbers there makes
			// parseInt or substring throw, and the outer catch turns that into
			// TextDoesNotFitOnDisplayException.
			if ( message.getTitle().startsWith("NTCIP Library-") )
			{
                String s = message.getTitle();
                memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
                slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));

				// This needs a cached entry for the title. A missing entry gives null here, and
				// the equals call below then throws.
				MULTI = messages.get(message.getTitle());

				String message_text = null;
				for ( Sequence b : message.getDataBlocks() )
                {
					if ( b instanceof Message && ((Message)b).getData() instanceof MultiString ) {
						message_text = ((Message)b).getData().toString();
					}
				}

				if ( message_text == null )
                {
					message_text = message.getMessageText();
				}

                String toMulti;
				// Text that already contains MULTI tags is used as it stands. Plain text is first
				// laid out for the display.
				if ( message_text.contains("[") ) {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toString();
				} else {
					toMulti = new Message(new StaticString(message_text), message.getTitle(), 1).toMulti(mbDisplayInfo).toString();
				}

				if ( ! MULTI.equals(toMulti) )
                {
					stored = false;
					MULTI = toMulti;
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}
				else
                {
					new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
				}
			}
			else
			{
                // Messages that are not in the library always go to memory type 3 at the quirks'
                // default changeable slot.
                memType = 3;
                slot = this.quirks.getDefaultChangeableSlot();

                MultiBuilder mb = message.toMulti(mbDisplayInfo);

                if (debug)
                {
                    Log.info("NtcipComm", "%s: putMessage: MULTI text is %s", loggingTag, mb.toString());
                }

                // Check that all MULTI tags in the message are supported on the board we communicate with.
                if ( mb.toString().contains("[")
                        && defaultInfo.supportedMultiTags != null
                        && defaultInfo.supportedMultiTags.length > 0 )
                {
                    // This counts the tags by counting "[" characters. For example, "[jl2]AB[nl]"
                    // has 2 tags.
                    int numTags = mb.toString().length() - mb.toString().replace("[",  "").length();
                    ArrayList<String> badTags = new ArrayList<>();
                    for (int i = 0; i < numTags; ++i)
                    {
                        int tagStart = Utilities.nthOccurrence(mb.toString(), '[', i);
                        int tagStop = Utilities.nthOccurrence(mb.toString(), ']', i);
                        String tag = mb.toString().substring(tagStart + 1, tagStop);
                        for (int j = 0; j < defaultInfo.supportedMultiTags.length; ++j)
                        {
                            if (!Arrays.asList(defaultInfo.supportedMultiTags).contains(tag.replaceAll("[^a-z]", ""))) {
                                if (!tag.matches("f[0-9]")) {
                                    if (!tag.matches("f[0-9][0-9]") || !Arrays.asList(defaultInfo.supportedMultiTags).contains(tag)) {
                                        badTags.add(tag);
                                    }
                                }
                            }
                        }
                    }

                    if (!badTags.isEmpty())
                    {
                        String err = "This sign does not support the following NTCIP tags: " + Arrays.asList(badTags);
                        logError(err);
                        throw new TextDoesNotFitOnDisplayException(err);
                    }
                }

				if ( mb.getImages() != null && mb.getImages().size() > 0 )
                {
					// Images are rejected before any upload when the sign reports no graphics
					// support.
					if ( ! defaultInfo.graphicsSupported )
                    {
						throw new TextDoesNotFitOnDisplayException("Graphics are not supported on this sign.");
					}

                    ArrayList<Image> graphics = mb.getImages();

                    for ( int i = 0; i < graphics.size(); ++i )
                    {
                        Image img = graphics.get(i);
                        int colorScheme = getColorScheme();
                        byte[] bitmap = null;
                        switch(colorScheme)
                        {
                            // For scheme 2, each pixel's intensity is stored as one byte. Scheme 3
                            // is only logged and its bitmap stays null. Every other scheme packs
                            // one bit per pixel.
                            case 2: // 1 byte per pixel
                                bitmap = convert8bppPixElemToByteArray(img.getPixelData());
                                break;

                            case 3: // colorClassic
                                logError("This sign has a colorClassic color scheme.");
                                break;

                            case 4:
                                bitmap = convert1bppPixElemToByteArray(img.getPixelData());
                                break;

                            default:
                                bitmap = convert1bppPixElemToByteArray(img.getPixelData());
                        }

                        try
                        {
                            // Graphics are numbered from 1 in image order, and each one is written
                            // to the slot with the same number.
                            String imgTitle = "NTCIP-Graphic-" + (i+1);
                            defineAndStoreGraphic((i + 1), (i + 1), imgTitle, img.height, img.width, 1, 0, "", bitmap);
                        }
                        catch (Exception e)
                        {
                            String err = "Image upload error. " + e.getMessage();
                            logError(err);
                            throw new TextDoesNotFitOnDisplayException(err);
                        }
					}
				}

				MULTI = mb.toString();
				new_message = new Message(new MultiString(MULTI), message.getTitle(), 1);
			}

			// stored is false on every path shown, so each call defines the message on the sign.
			if (!stored)
            {
                try
                {
                    defineAndStoreMessage(memType, slot, MULTI, "ST Library", 1);
                }
                catch (TextDoesNotFitOnDisplayException e)
                {
                    // If the new text does not fit, the cached previous MULTI is written back to
                    // the same slot before the error is reported.
                    defineAndStoreMessage(memType, slot, messages.get(message.getTitle()), "ST Library", 1);
                    throw new TextDoesNotFitOnDisplayException("The message did not fit. Restored the previous message.");
                }

                synchronized (messages)
                {
                    String title = message.getTitle();
                    if (!title.startsWith("NTCIP Library-"))
                    {
                        // Messages that are not in the library are cached under the title of the
                        // default changeable slot. This matches where they were stored above.
                        title = "NTCIP Library-3-" + this.quirks.getDefaultChangeableSlot();
                    }

                    if ( messages.containsKey(title) )
                    {
                        messages.replace(title, MULTI);
                    }
                    else
                    {
                        messages.put(title, MULTI);
                    }

                    default_message = new Message(new MultiString(MULTI), title, 1);
                    invokeMessage(libraryName, default_message);
                    invokeMessage("", default_message);
                }

                synchronized (uploadLock)
                {
                    // Wakes one thread waiting on uploadLock after the cache has been updated.
                    uploadLock.notify();
                }
            }

			invokeMessage(libraryName, new_message);
			invokeMessage("", new_message);
		}
		catch (Exception e)
        {
            String err = "Message upload error. " + e.getMessage();
			logError(err);
            throw new TextDoesNotFitOnDisplayException(err);
		}
	}


    /**
     * Pixels are packed row by row, most significant bit first, with no padding between rows. A
     * pixel is on when its intensity is 128 or more. For example, a 3 by 10 image has 30 pixels
     * and needs (30 + 7) / 8 = 4 bytes.
     */
    private byte[] convert1bppPixElemToByteArray(PictureElement[][] px)
    {
        int [][] ia = PictureElement.toIntensityArray(px);
        // This assumes every row is as long as the first one. The last byte's unused low bits stay
        // zero.
        byte[] b = new byte[((ia.length * ia[0].length) + 7)/8];
        int count = 0;
        for ( int i = 0; i < ia.length; ++i )
        {
            for ( int j = 0; j < ia[i].length; ++j )
            {
                b[count >> 3] |= ((ia[i][j] >> 7) & 1) << (7 - (count % 8));
                ++count;
            }
        }
        return b;
    }


    private byte[] convert8bppPixElemToByteArray(PictureElement[][] px)
    {
        int [][] ia = PictureElement.toIntensityArray(px);
        // Uses one byte per pixel, row by row, taking the low 8 bits of each intensity.
        byte[] b = new byte[ia.length * ia[0].length];

        int count = 0;
        for ( int i = 0; i < ia.length; ++i )
        {
            for ( int j = 0; j < ia[i].length; ++j )
            {
                b[count] = (byte) ia[i][j];
                ++count;
            }
        }

        return b;
    }


	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException
	{
        logInfo("***METHOD CALL***: (" + libraryName + ", " + messageName);
        // The message currently active on the sign comes from the message table source, and that
        // message cannot be deleted.
        MessageLocation location = this.parseMsgTblSrcForMsgLoc(this.getMessageTableSource());

        int memType = Integer.parseInt(messageName.substring(messageName.indexOf('-') + 1, messageName.lastIndexOf('-')));
        int slot = Integer.parseInt(messageName.substring(messageName.lastIndexOf('-') + 1, messageName.length()));

        if (location.memType == memType && location.msgNum == slot)
        {
            throw new RequestFailedException("Cannot delete the active message.");
        }

        try
        {
       		// The slot is overwritten with empty text and a last argument of 255. If that write
       		// throws TextDoesNotFitOnDisplayException, it is only logged, and the deletion is
       		// still reported.
       		defineAndStoreMessage(memType, slot, "", "", 255);

            synchronized (messages)
            {
                if ( messages.containsKey(messageName) )
                {
                    messages.remove(messageName);
                }
            }
        }
        catch (TextDoesNotFitOnDisplayException e)
        {
            Log.error("NtcipComm", e);
        }

        invokeMessageDeleted(libraryName, messageName);
	}


	@Override
    public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException
    {
        logInfo("***METHOD CALL***: (" + which + ", " + message + ")");
    	Sequence msg = setMessage(message);
        // The sign is set before anything is reported, so a failure in setMessage means no
        // notification is sent.
        invokeDefaultMessage(which, message.getTitle());
    	invokeNowPlaying(which, msg);
    }


    @Override
    public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException
    {
        logInfo("***METHOD CALL***: (" + which + ", " + message);
    	Sequence msg = setMessage(message);
        invokeOverrideMessage(which, message.getTitle());
    	invokeNowPlaying(which, msg);
    }


    // Inner class to encapsulate font index and status together for font management convenience
    public class FontIndexAndStatus {
        int index;
        int status;

        public FontIndexAndStatus(int index, int status) {
            this.index = index;
            this.status = status;
        }
    }


    /**
     * Writes the message to a sign slot and returns a Message holding the MULTI text that was
     * sent.
     */
    private Sequence setMessage(Sequence message) throws IOException, ActionFailedException
    {
        int memType = 3;
        int slot = quirks.getDefaultChangeableSlot(); // Default
        String text = message.getMessageText();

        // A "_blank" title returns a BlankSequence right away, so memType 7 and slot 255 are set
        // but never sent to the sign.
        if (message.getTitle().equals("_blank")){

            memType = 7;
            slot = 255;

            return new BlankSequence();

        } else if (message.getTitle().startsWith("NTCIP Library-")) {

            String s = message.getTitle();
            // Titles have the form "NTCIP Library-<memType>-<slot>", e.g. "NTCIP Library-3-12"
            // gives memType 3 and slot 12. A title without two dashes or with non-numeric parts
            // throws here, before the lock is taken.
            memType = Integer.parseInt(s.substring(s.indexOf('-')+1, s.lastIndexOf('-')));
            slot = Integer.parseInt(s.substring(s.lastIndexOf('-')+1, s.length()));

        }

        synchronized (messages) {
            try {

                String title = message.getTitle();
                // Any other title is looked up under the default changeable slot's cache key, so a
                // free-text message reuses what is cached for that slot.
                if ( !message.getTitle().startsWith("NTCIP Library-") ){
                    title = "NTCIP Library-3-" + quirks.getDefaultChangeableSlot();
                }
                if (messages.containsKey(title)) {
                    // Use the cached message string from the "messages" table
                    text = messages.get(title);
                    // A cache hit sends the cached MULTI text to the memType and slot parsed from
                    // the title, or to the defaults.
                    defineAndActivateMessage(memType, slot, text, "NTCIP", 1);
                } else {
                    // A cache miss converts the plain text to MULTI for this display and always
                    // writes it to memType 3 in the default changeable slot, whatever the title
                    // said.
                    text = (new Message(new StaticString(message.getMessageText()), message.getTitle(), 1)).toMulti(mbDisplayInfo).toString();
                    defineAndActivateMessage(3, quirks.getDefaultChangeableSlot(), text, "NTCIP", 1);
                }
            } catch (Exception e) {
                logError(e.getMessage());
                e.printStackTrace();
            }
        }

        // When the text is empty the caller's own sequence comes back unchanged.
        if (!text.isEmpty()){
            return new Message(new MultiString(text), message.getTitle(), 1);
        }
        return message;
    }


    @Override
    public void setArrowPattern(int pattern) throws IOException, ActionFailedException {
        logInfo("***METHOD CALL***");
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


    @Override
    public void setTime(long l, TimeZone timeZone) throws IOException {
        logInfo("***METHOD CALL***: ("+l + ", " + timeZone);

        if (set(ntcipObjs.globalTime, (int) (l / 1000))) {
            logInfo("The time on the unit was successfully set to " + l);
        } else {
            logInfo("Unable to set the unit time to " + l);
        }
        if (set(ntcipObjs.stdTimeZone, timeZone.getRawOffset() / 1000)) {
            logInfo("The timezone on the unit was successfully set to " + timeZone);
        } else {
            logInfo("Unable to set the unit timezone to " + timeZone);
        }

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
    }


    @Override
    public void requestEnergyReport(boolean batteryVolts, boolean batteryWatts, boolean solarVolts, boolean solarWatts, int limit, int coalesceCount) throws IOException {
    }


    @Override
    public long getTimeOfLastTraffic() {
        // Both stamps come from System.nanoTime, so they are only meaningful relative to each
        // other or to another nanoTime reading, not as wall-clock times.
        return Math.max(timeOfLastResponse, timeOfLastRequest);
    }


    @Override
    public long getTimeofLastReceivedTraffic() {
        return timeOfLastResponse;
    }


    @Override
    public long getTimeOfLastSentTraffic() {
        return timeOfLastRequest;
    }


    @Override
    public void beginRequestBlock() {

    }


    @Override
    public void endRequestBlock() {

    }


    @Override
    public void requestOverrideMessage(int which) throws IOException {
        logInfo("***METHOD CALL***: ("+which+")");
        invokeOverrideMessage(which,"");
    }


    @Override
    public void requestDefaultMessage(int boardIndex) throws IOException {
        logInfo("***METHOD CALL***: ("+boardIndex+")");
        requestIn(18, boardIndex);
    }


    @Override
    public void requestScheduleList(int boardIndex) throws IOException {

    }


    @Override
    public void insertSchedule(int boardIndex, Schedule s) throws IOException {

    }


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


    @Override
    public Sequence getMessage(String libraryName, String messageTitle) {
        logInfo("***METHOD CALL***: ("+libraryName+", "+messageTitle+")");
        int memType;
        int slot;
        if (libraryName == null || libraryName.isEmpty()){
            libraryName = "Working";
        }

        String msg = "";

        try {
            if (messageTitle.equals("_blank")){
                    msg = getMsgString(7, 255);

                    return new BlankSequence();

            } else {

                // Wait for any unfinished image upload
                try {
                    synchronized(uploadLock){
                        // Waits up to 10 seconds for notify on uploadLock. If no upload is
                        // running, it still blocks for the full timeout, and an interrupt ends the
                        // wait early without failing.
                        uploadLock.wait(10000);
                    }
                } catch (InterruptedException e1) {
                }

                if (libraryName.equals("NTCIP Graphics")){

                    // Every non-digit is stripped from the title, e.g. "Graphic 12" gives 12. A
                    // title with no digits throws NumberFormatException, which the IOException
                    // handler does not catch.
                    int graphicNum = Integer.parseInt(messageTitle.replaceAll("[^0-9]", ""));

                    Image img = constructBitmapImage(graphicNum);
                    if (img != null) {
                        Message messageFinal = new Message(new Image(img), messageTitle, 255);

                        // The graphic is activated on the sign as well as returned to the caller.
                        invokeMessage(libraryName, messageFinal);

                        return messageFinal;
                    } else {
                        return null;
                    }

                } else {

                    //Takes the library message title and parses the memtype and the slot parts of the name

                    if (messageTitle.startsWith("NTCIP Library-")) {

                        memType = Integer.parseInt(messageTitle.substring(messageTitle.indexOf('-')+1, messageTitle.lastIndexOf('-')));
                        slot = Integer.parseInt(messageTitle.substring(messageTitle.lastIndexOf('-')+1, messageTitle.length()));

                    } else {

                        memType = 3;
                        slot = quirks.getDefaultChangeableSlot();

                    }

                    // In case the message is in cache, get it and send it back
                    synchronized (messages) {
                        // The cache is keyed by the full title, so only "NTCIP Library-3-<n>"
                        // titles filled by getLibraryList hit. Any other title reads memType 3 in
                        // the default changeable slot from the sign.
                        if (messages.containsKey(messageTitle)) {
                            msg = messages.get(messageTitle);
                        } else {
                            //Otherwise, get it from the sign
                            msg = getMsgString(memType, slot);
                        }
                    }

                    // An empty pattern matches only the empty string, so this test means "msg is
                    // not empty".
                    if (!msg.matches("")) {

                        MultiString string = new MultiString(msg);

                        Message m = new Message(string, messageTitle, 255);
                        return m;
                    }

                }
            }

        } catch (IOException e) {
            logError(e.getMessage());
        }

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


    @Override
    public void setFontList(String font_set) throws IOException {
    }


    @Override
    public void rebootUnit() throws IOException {
        logInfo("***METHOD CALL***");
        requestIn(19);
    }


    @Override
    public boolean setCommunicationPassword(byte[] secret) throws IOException {
        logInfo("***METHOD CALL***: ("+secret+")");
        // The secret bytes are decoded as UTF-8 and written as the SNMP community name.
        return setCommunityName(new String(secret, "UTF-8"));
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


    @Override
    public LibrarianProtocol getLibrarian() {
        logInfo("***METHOD CALL***");
        return null;
    }




    @Override
    public void requestListOfLibraries() throws IOException {
        logInfo("***METHOD CALL***");

        String[] libraries = {"Working", "Fixed"};
        invokeListOfLibraries(libraries);
    }


    // Temporary list for library population display
    volatile ArrayList<String> tempList = new ArrayList<>();


    @Override
    public String[] getLibraryList(String libraryName) {
        logInfo("***METHOD CALL***: ("+libraryName+")");

        //Returns a list of string representations of Multi strings
        //containing message information from the sign (library entry format),

        String[] messageList = {};

        //If basic NTCIP information hasn't been completed, return and set an error
        //to reflect that the user can't retrieve messages from the library
        if (!basicDefInfo.isDone()) {
            invokeOperationStatus(0, 4);
            return messageList;
        }

        if (libraryName.equals("Working") || libraryName.equals("")){
            tempList = new ArrayList<String>();

            synchronized (messages) {
                // The cache is rebuilt from scratch, so it never holds stale slot text from an
                // earlier listing.
                messages.clear();
            }

            // The slot limit is the smaller of the quirks limit and what the sign reports.
            int max = Math.min(quirks.getMaxChangeMsgLimit(), defaultInfo.maxChangeMsgs);

            // Slots the user prefers to see, if any
            ArrayList<Integer> prefSlots = new ArrayList<>();

            try {
                if(preferences != null && preferences.getMessageSlotPreferences() != null) {
                    for (int i = 0; i < preferences.getMessageSlotPreferences().length; i++) {
                        prefSlots.add(preferences.getMessageSlotPreferences()[i]);
                    }
                    Collections.sort(prefSlots);

                    // Set the number to display to 1 more past whatever the maximum index preferred slot is.
                    max = prefSlots.get(prefSlots.size()-1) + 1;
                }
            } catch (Exception e) {
                logError(e.getMessage());
            }

            logInfo("The sign is reporting up to "+ defaultInfo.maxChangeMsgs +
                    ". After adjusting for user preferences, if appropriate, we will display "+max+" in the message center.");

            // Read each allowed changeable slot, starting at slot 1
            for (int i = 1; i < max; i++){

                if (quirks.getBlacklistedChangeableMsgs().contains(i)) continue;
                if (!prefSlots.isEmpty() && !prefSlots.contains(i)) continue;

                // Reads columns 2, 3 and 7 of each changeable message row in one request. Each
                // entry is "slot:::col2:::col3:::col7".
                OidObject[] messageObjects = {ntcipObjs.messageTable(3, i)[2],
                            ntcipObjs.messageTable(3, i)[3],
                            ntcipObjs.messageTable(3, i)[7]
                    };

                Object[] o;

                try {
                    o = ListConverter.ConvertObject.listToFixed(get(messageObjects));

                    String s = i+":::"+o[0].toString()+":::"+o[1].toString()+":::"+o[2].toString();
                    tempList.add(s);
                    synchronized(messages)
                    {
                        // Only the column 2 value is cached as the slot's MULTI text, under the
                        // key that getMessage and setMessage look up.
                        messages.put("NTCIP Library-3-"+i, o[0].toString());
                    }
                    logInfo("Temporarily storing the location of the message in slot "+i);
                } catch (IOException e) {
                    logError(e.getMessage());
                } catch (Exception e){
                    logError(e.getMessage());
                }
            }
            ntcip_library_last_updated_time = System.currentTimeMillis();
        } else if (libraryName.equals("Fixed")) {
            // Get permanent message information to meet the message library request

            int numPermMsgs = defaultInfo.numPermMsgs;
            // Assumes permMsgs holds at least numPermMsgs entries.
            messageList = new String[numPermMsgs];

            for (int i=0; i<(defaultInfo.numPermMsgs); i++){
                messageList[i] = defaultInfo.permMsgs[i].msgMulti;
            }

            return messageList;
        } else if (libraryName.equals("NTCIP Cached")){
            logInfo("Cached messages information (in String format): "+tempList);
            logInfo("Sending the cached messages.");
        }
        return ListConverter.ConvertString.listToFixed(tempList);
    }


    @Override
    public void requestSoftwareVersion() throws IOException {
        logInfo("***METHOD CALL***");

        invokeConfigurationVariable("Software Version", ((NtcipQuirks)quirks).version);
    }


    @Override
    public void upgradeUnit(byte[] data) throws IOException {
        logInfo("***METHOD CALL***");
    }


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


    @Override
    public void setUniqueID(long id) throws IOException {
        logInfo("***METHOD CALL***: ("+id+")");
    }


    @Override
    public void requestUnitID() throws IOException {
        logInfo("***METHOD CALL***");
    }


    @Override
    public void resetConnectionWatchdog(int timeout) throws IOException {
        logInfo("***METHOD CALL***: ("+timeout+")");
    }


    @Override
    public void debug() {
        debug = true;
    }


    @Override
    public void requestNtcipCommunityString() throws IOException {
        logInfo("***METHOD CALL***");
        invokeNtcipCommunityString(getCommunityName());
    }


    @Override
    public void setConnectionLog(ConnectionLog log) {
        connectionLog = log;
        writer = log.getPrintWriter();
    }


    @Override
    public void requestBaseNtcipUnitData() throws IOException {

        logInfo("MessageBoard requesting to verify base NTCIP unit data.");
        requestIn(20);
    }


    /**
     * Reads the module make, model and version from the sign.
     */

    public ArrayList<Object> getBaseNtcipUnitData() throws IOException{

        return get(new OidObject[] {ntcipObjs.moduleMake,ntcipObjs.moduleModel,ntcipObjs.moduleVersion});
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


    protected int getCharCellHeight() throws IOException {
        try {
            return (Integer) get(ntcipObjs.characterHeight);
        } catch (UnsupportedObjectException e){
            // 7 and 5 are the fallbacks only when the sign rejects the object as unsupported.
            // Other request failures still propagate.
            return 7; // Fallback guess at the height when the sign does not support the object
        }
    }

    protected int getCharCellWidth() throws IOException {
        try {
            return (Integer) get(ntcipObjs.characterWidth);
        } catch (UnsupportedObjectException e){
            return 5; // Fallback guess at the width when the sign does not support the object
        }
    }


    /**
     * Set time on the sign, if the quirks allow it.
     */

    public boolean setTime(int time){

        if(quirks.isTimeSettable()){
            try {
                return set(ntcipObjs.globalTime, time);
            } catch (RequestFailedException e) {
                logError(e.getMessage());
            }
        }
        return false;
    }


    public boolean setTimeZone(TimeZone timeZone){

        // The raw offset is in milliseconds, so it is converted to seconds, e.g. UTC-5 gives
        // -18000. Daylight saving is not included.
        int timeOffset = timeZone.getRawOffset()/1000;

        try {
            return set(ntcipObjs.stdTimeZone, timeOffset);
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }

        return false;
    }


    public boolean setCommunityName(String community){
        try {
            return set(ntcipObjs.communityName, community);
        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }
        return false;
    }


    public String[] getFontNames(ArrayList<Integer> validFontNums){

        // Look up the names of the given font numbers, with spaces removed.

        int[] fontNumbers = ListConverter.ConvertInteger.listToFixed(validFontNums);
        OidObject[] nameOids = new OidObject[fontNumbers.length];

        for (int i = 0; i < nameOids.length; i++) {
            nameOids[i] = ntcipObjs.fontTable(fontNumbers[i])[2];
        }

        String[] fontNames = new String[fontNumbers.length];

        try {
            ArrayList<Object> responses = get(nameOids);
            // Spaces are removed from the names, e.g. "Font 7" becomes "Font7". If fewer responses
            // than requested come back, the trailing entries stay null.
            for (int i = 0; i < responses.size(); i++) {
                fontNames[i] = responses.get(i).toString().replaceAll(" ", "");
            }

            return fontNames;

        } catch (RequestFailedException e) {
            logError("Request for all font names failed: " + e.getMessage());
            return new String[0];
        } catch (Exception e) {
            logError("An unexpected exception occurred when processing the response from a sign for font names: " + e.getMessage());
            return new String[0];
        }
    }


    public ArrayList<FontIndexAndStatus> getAllFontStatuses(boolean updating) throws IOException {

        // Generate a list of what status each font is in (numbers from 1-255)

        ArrayList<FontIndexAndStatus> fontIndexes = new ArrayList<>();
        ArrayList<Integer> badFonts = quirks.getBlacklistedFonts();

        ArrayList<OidObject> fontStatusOids = new ArrayList<>();
        // Blacklisted indices are left out of the request, so the list position no longer matches
        // the font number once any font is skipped.
        for (int i = 1; i <= 255; i++) {
            if (!badFonts.contains(i)) {
                fontStatusOids.add(ntcipObjs.fontTable(i)[7]);
            }
        }

        try {
            ArrayList<Object> fontStatuses;
            // The status of all possible font indices is requested, even those that do not have a defined font.
            // If the sign reports some of them as unsupported, an "unsupported" entry is added to the font status array.
            try {
                fontStatuses = get(ListConverter.ConvertOidObject.listToFixed(fontStatusOids));
            } catch (UnsupportedObjectException e) {
                fontStatuses = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(fontStatusOids), true);
                addUnsupportedOids(fontStatuses, updating);
            }

            for(int i = 0; i < fontStatuses.size(); i++){
                if(fontStatuses.get(i).toString().startsWith("This object is not supported by the sign: ") || fontStatuses.get(i).toString().startsWith("PDU error")){
                    // Unsupported or error entries are treated as status 1 so the int cast below
                    // cannot fail on a text entry.
                    fontStatuses.set(i, 1);
                }
                // Font numbers are read from the last component of the requested status OID, so
                // skipped blacklisted numbers do not shift later entries.
                String statusOid = fontStatusOids.get(i).oid;
                FontIndexAndStatus fontObj = new FontIndexAndStatus(Integer.parseInt(statusOid.substring(statusOid.lastIndexOf('.') + 1)), (int) fontStatuses.get(i));
                fontIndexes.add(fontObj);
            }

        } catch (RequestFailedException e) {
            logError(e.getMessage());
        }

        return fontIndexes;
    }


    /**
     * Returns the font numbers whose height fits the sign. The known list from the quirks is used
     * only when it is non-empty and trustQuirks is set. As a side effect, this refreshes fontList.
     */
    public int[] getValidFontNums(boolean trustQuirks, boolean updating) throws IOException {

        // Determine which fonts are usable on the sign with the given height.

        ArrayList<Integer> fontNumsList = new ArrayList<Integer>();
        ArrayList<Object> names = new ArrayList<>();

        if (!quirks.getKnownValidFontNums().isEmpty() && trustQuirks) {

            fontNumsList = quirks.getKnownValidFontNums();

        } else {

            // Statuses of all fonts of indices 1-255, not just valid ones
            ArrayList<FontIndexAndStatus> fonts = getAllFontStatuses(updating);

            ArrayList<Integer> goodFontStatus = new ArrayList<>();
            for (int i = 0; i < fonts.size(); i++){
                // Only statuses 4, 5, 6 and 11 count as usable fonts.
                if (fonts.get(i).status == 4
                        || fonts.get(i).status == 5
                        || fonts.get(i).status == 6
                        || fonts.get(i).status == 11){
                    goodFontStatus.add(fonts.get(i).index);
                }
            }

            ArrayList<OidObject> o = new ArrayList<>();
            for (int i = 0; i < goodFontStatus.size(); i++) {
                o.add(ntcipObjs.fontTable(goodFontStatus.get(i))[2]);
            }

            try {
                names = get(o);
            } catch (UnsupportedObjectException e) {
                names = getWithUnsupported(o, true);
                addUnsupportedOids(names, updating);
            }

            for (int i = 0; i < names.size(); i++) {

                // A font whose name is empty is treated as undefined and dropped.
                if (!names.get(i).toString().isEmpty()) {
                    // The font number is read back from the last component of the OID, not from
                    // the list position, so skipped indices cannot shift it.
                    fontNumsList.add(Integer.parseInt(o.get(i).oid.substring(o.get(i).oid.lastIndexOf('.') + 1)));
                }
            }
        }

        OidObject[] fontHeightOids = new OidObject[fontNumsList.size()];
        for (int i = 0; i < fontNumsList.size(); i++) {
            fontHeightOids[i] = ntcipObjs.fontTable(fontNumsList.get(i))[3];
        }

        ArrayList<Object> heights;
        try {
            heights = get(fontHeightOids);
        } catch (UnsupportedObjectException e) {
            heights = getWithUnsupported(fontHeightOids, true);
            addUnsupportedOids(heights, updating);
        }
        fontNumsList.clear();

        int maxHeight = 0;
        // Character-cell signs limit fonts to the cell height. All other types use the whole sign
        // height.
        if("charcell".equals(signType)){
            maxHeight = charCellHeight;
        }
        else{
            maxHeight = signHeight;
        }

        fontList.clear();
        for (int i = 0; i < heights.size(); i++) {
            // Assumes every height response is an Integer. An unsupported-object entry here would
            // throw ClassCastException.
            if (((Integer)heights.get(i)) <= maxHeight) {
                fontNumsList.add(Integer.parseInt(fontHeightOids[i].oid.substring(fontHeightOids[i].oid.lastIndexOf('.') + 1)));
            }
        }

        // fontList is replaced with the names of the fonts that passed the height filter, in the
        // same order as the returned numbers.
        fontList = ListConverter.ConvertString.fixedToList(getFontNames(fontNumsList));
        logInfo("LIST OF VALID FONT NUMBERS: " + fontNumsList.toString());

        int[] fontNums = new int[fontNumsList.size()];

        for (int i = 0; i < fontNumsList.size(); i++) {
            fontNums[i] = fontNumsList.get(i);
        }

        return fontNums;
    }


    // Build a full 2D image representation of the character from the bitmap data
    public Image constructCharImage(String bitmap, int height, int width) throws Exception {
        // create an image of the appropriate size
        Image img = null;
        img = mono1Img(height, width, bitmap);
        if (debug) {
            System.out.println(img.toString());
        }
        return img;
    }


    // A method to turn a MULTI string in to an arraylist of char images
    private ArrayList<Image> constructCharImageArray(String multiString) throws Exception {
        // This blocks until the sign's default info has arrived, because defaultInfo.defaultFont
        // may be needed below.
        basicDefInfo.get();
        
        ArrayList<Image> bitmaps = new ArrayList<Image>();
        Pattern p = Pattern.compile("\\[fo[0-9]\\]"); // fontNumber between 0 and 9 inclusive: [fo0]
        Pattern p2 = Pattern.compile("\\[fo[0-9][0-9]\\]"); // fontNumber between 00 and 99 inclusive: [fo12]
        
        Matcher m = p.matcher(multiString);
        Matcher n = p2.matcher(multiString);
        
        int fontIndex;
        String rawString;

        // The single-digit pattern is tried first. It needs "]" right after one digit, so "[fo12]"
        // only matches the two-digit pattern. Only the first font tag in the string is used.
        boolean singleDigitFont = m.find();
        if (singleDigitFont || n.find()) { // If an explicit font number was given
            // extract the font number from whichever pattern matched
            Matcher found = singleDigitFont ? m : n;
            // This drops the surrounding brackets, so "[fo12]" becomes "fo12". Line 99 then
            // removes "fo" and parses 12.
            CharSequence fontNum = found.group().subSequence(1, found.group().length() - 1);

            if (debug) {
                System.out.println("Font number: " + fontNum);
            }	

            String s = fontNum.toString();
            fontIndex = Integer.parseInt(s.replaceAll("fo", ""));

            // This removes the font tag text and every bracket from the whole string. Any other
            // MULTI tags would then be left as plain characters, and each of those would be looked
            // up as a glyph.
            rawString = multiString.replaceAll(s, "").replaceAll("\\[", "").replaceAll("\\]", "");
            if (debug) { System.out.println("New string: " + rawString); }
        } else { // If no explicit font was given, just use the default font
            fontIndex = defaultInfo.defaultFont;
            rawString = multiString;
        }

		// Determine the height that each character image must be
        int fontHeight = getFontHeight(fontIndex);

        // get the number for each character and make an image of it
		bitmaps = new ArrayList<Image>();
        // Each character's code value is used directly as the character number in the font. Every
        // character costs two requests to the sign, one for the width and one for the bitmap.
        for (int i = 0; i < rawString.length(); i++) {
            char c = rawString.charAt(i);

            int ascii = (int) c;

            // send a request to get the width of this character
            int width = getCharWidth(fontIndex, ascii);

            // send a request to get the bitmap of this character
            String bitmap = getCharBitmap(fontIndex, ascii);
            
            Image img;
			img = mono1Img(fontHeight, width, bitmap);
            bitmaps.add(img);
        }

        // Print the images if debug is on
        for (int j = 0; j < bitmaps.size(); j++) {
            Image img = bitmaps.get(j);
            if (debug) {
                System.out.print(img.toString());
            }
        }

        return bitmaps;
	}

	
	// Takes the information from FontInfoPackage, character number, character width, and character bitmap and assembles them into a DisplayFontCharacter
	public DisplayFontCharacter assembleDisplayFontCharacter(FontInfoPackage fontInfo, int charNum, int charWidth, String charBitmap) throws Exception {
		
		// Convert the charBitmapHex colon separated strings into a byte array
		byte dest[] = new byte[(charBitmap.length() + 1)/3];
		int i = 0;
		// Every colon-separated piece is parsed as hex and must fit in a byte. A piece that is not
		// hex makes parseInt throw, and this method passes that up to its caller.
		for(String s : charBitmap.split(":")) {
			dest[i++] = (byte)Integer.parseInt(s, 16);
		}
				 
		DisplayFont font = null; // Set to null because it is unused
		int code = charNum;
		int spacingRight = fontInfo.charSpacing;
		int spacingLeft = spacingRight;
		// Set direction to default value
		int direction = 1;
		int h = fontInfo.height;
		byte[] charBitmapArray = dest;

		DisplayFontCharacter character = new DisplayFontCharacter(font, code, spacingRight, spacingLeft, direction, charBitmapArray, charWidth, h);

		return  character;

	}



	// Construct a complete finalized DisplayFont
	public DisplayFont assembleDisplayFont(int fontNum, boolean fetchChars) throws Exception {
		FontInfoPackage fontInfo = getFontInfo(fontNum);
		if(fontInfo != null){

			// Check if this font is in a state where it can be fully assembled
			switch (fontInfo.status) {
				// Only these font status values allow the font to be assembled. Any other status
				// returns null.
				case 4:
				case 5:
				case 6:
				case 11:
					
					// Character cell signs use no character spacing
					if (getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setCharSpacing(0);
					}
					
					// Line matrix and character cell signs use no line spacing
					if (getSignTypeConstant(true).equals("linematrix") || getSignTypeConstant(true).equals("charcell")) {
						fontInfo.setLineSpacing(0);
					}
					
					
					// Get the character information
					DisplayFontCharacter[] chars;
					
					if (fetchChars) {
						// Characters are requested starting from character 32
						int maxNumChars = getMaxCharsPerFont();
						// Characters are numbered from 32. With a maximum of 255, that gives 255 -
						// 31 = 224 candidates.
						int totalCharsPossible = maxNumChars - 31;

						ArrayList<OidObject> charObjects = new ArrayList<OidObject>();
						
						ArrayList<Integer> charWidthsTemp = new ArrayList<Integer>();
				
						ArrayList<Integer> charNumsTemp = new ArrayList<Integer>();
						
						ArrayList<DisplayFontCharacter> charBitmapsTemp = new ArrayList<DisplayFontCharacter>();
						

						// Loop index i stands for character number i + 32. The bound is the
						// smaller of the sign's limit and the quirk count minus the number of bad
						// characters.
						for (int i = 0; i < Math.min(totalCharsPossible, (quirks.charCount(fontNum) - quirks.badChars(fontNum).size())); i++) {
							// Skip any characters that the quirks mark as bad for this font
							if ( !quirks.badChars(fontNum).contains(i+32)) {
								charObjects.add((ntcipObjs.charTable(fontNum, i+32)[1]));
							}
						}
						
						 
						// Attempt to do multi gets for the character widths to reduce the calls to the board
						ArrayList<Object> allCharWidths;
						try {	
							// The batched get is the normal path. If the sign rejects an OID, the
							// request is repeated in a form that tolerates unsupported objects,
							// and those OIDs are recorded.
							allCharWidths = get(ListConverter.ConvertOidObject.listToFixed(charObjects));
						} catch (UnsupportedObjectException e) {
							allCharWidths = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(charObjects), true);

								
							addUnsupportedOids(allCharWidths, true);
						}
 
						
						// Make sure the character width is neither 0 nor "PDU error", before storing the valid characters with their widths
						for (int j = 0; j < allCharWidths.size(); j++) {
							// The instanceof test comes first, so the int cast never runs on an
							// error string or a null. Zero-width characters are treated as
							// undefined and dropped.
							if (allCharWidths.get(j) instanceof Integer && (int) allCharWidths.get(j) != 0 && allCharWidths.get(j) != "PDU error") {

								charWidthsTemp.add((int) allCharWidths.get(j));
								// Get the character number as an int from the oid
								charNumsTemp.add(Integer.parseInt(charObjects.get(j).oid.substring(charObjects.get(j).oid.lastIndexOf(".") + 1, charObjects.get(j).oid.length())));
							}
							
						}

						logInfo("Valid character numbers (according to a non-zero and present width) recorded as: " + charNumsTemp);

						// Set the byteload of each bitmap request so that larger character bitmaps fit in the response
						// The byteload should equal the fontHeight * the valid charWidth / the number of bits in 1 byte
						ArrayList<OidObject> validChars = new ArrayList<OidObject>();
				
						// validChars is built in the same order as charNumsTemp and
						// charWidthsTemp. Index i in the bitmap response therefore lines up with
						// index i in both of those lists.
						for (int i = 0; i < charNumsTemp.size(); i++) {

							OidObject o = ntcipObjs.charTable(fontNum, charNumsTemp.get(i))[2];
							
							// The byteload is height times width in bits, divided by 8. For
							// example, 16 rows by 10 columns gives 160 / 8 = 20 bytes. Integer
							// division truncates a partial byte, so 7 by 5 gives 35 / 8 = 4.
							o.byteload = fontInfo.height * charWidthsTemp.get(i) / 8;
							
							validChars.add(o);
						}


						// Attempt to do a multiget for the valid character bitmaps
						ArrayList<Object> allValidCharBitmaps;
						try {	
							allValidCharBitmaps = get(ListConverter.ConvertOidObject.listToFixed(validChars));
						} catch (UnsupportedObjectException e) {
							allValidCharBitmaps = getWithUnsupported(ListConverter.ConvertOidObject.listToFixed(validChars), true);							
							addUnsupportedOids(allValidCharBitmaps, true);
						}

						
						// create a DisplayFontCharacter for each valid character number
						for (int i = 0; i < allValidCharBitmaps.size(); i ++) {

							try {
								// If one character fails to assemble, only that character is
								// logged and skipped. The font is still built from the rest.
								charBitmapsTemp.add(assembleDisplayFontCharacter(fontInfo, charNumsTemp.get(i), charWidthsTemp.get(i), allValidCharBitmaps.get(i).toString()));
							} catch (Exception e) {
								logError("Error when assembling a character bitmap for " + fontInfo.name + ", character " + charNumsTemp.get(i) + ": " + e.getMessage());
							}
						}
						
						// chars can be empty if no width passed the check above.
						chars = new DisplayFontCharacter[charBitmapsTemp.size()];
						for (int i = 0; i < charBitmapsTemp.size(); i++) {
							chars[i] = charBitmapsTemp.get(i);
						}

					} else { 

						// Use character 32 as a stand-in to make a "template" font
						// Array of size 1 for assembleDisplayFont
						chars = new DisplayFontCharacter[1];

						// Assembling character #1
						CharInfoPackage charInfo = getCharInfo(fontNum, 32);

						if (charInfo == null) {
							logError("No character information.");
							return null;
						}

						// Add the character to the font object's character array
						chars[0] = assembleDisplayFontCharacter(fontInfo, charInfo.num, charInfo.width, charInfo.bitmap);
					}
					
					
					// Builds the useable DisplayFont from the DisplayFontCharacters, static DisplayFontInfo and other information from the board
                    DisplayFont df = new DisplayFont(fontInfo, chars, ((NtcipQuirks) quirks).manufacturer, defaultInfo.signType);
                    
					return df;

				default: // Font status is not supported by this method
					String err = "Font is in an invalid state and cannot be assembled.";
					logError(err);
					return null;
			}
		}

        logError("Null font info package.");
        return null;
	}


	public MessageLocation parseMsgTblSrcForMsgLoc(String s) throws IOException {

		String[] parts = s.split(":");
		// split never gives null elements. A string with fewer than three parts throws
		// ArrayIndexOutOfBoundsException here, not the IOException.
		if (parts[0] == null || parts[1] == null || parts[2] == null) {
			throw new IOException("Message table source string format incorrect: " + Arrays.asList(parts));
		}
		// first part is memory type, next two are slot number digits in hex
		int memType = Integer.parseInt(parts[0]);
		// The two slot parts are joined and read as one hex number. For example, "3:00:0a" gives
		// memType 3 and msgNum 0x000a = 10.
		int msgNum = Integer.parseInt(parts[1] + parts[2], 16);
		MessageLocation newLocation = new MessageLocation(memType, msgNum);

		return newLocation;
	}

	
    // Define and store a message on the sign
	public boolean defineAndStoreMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) throws IOException
	, TextDoesNotFitOnDisplayException {

		// If the default info has not arrived yet, this requests the operation status and returns
		// false without storing anything.
		if (!local_testing && !basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		
		// Check if the message memory type is appropriate
		if (msgMemType == 3) { // changeable memory

			// First, check to make sure the input slot is within range
			int maxMsgsNonvolatile;
			// In local testing, a fixed limit of 10 slots is used in place of the sign's reported
			// count.
			if (local_testing) {
				maxMsgsNonvolatile = 10;
			} else {
				maxMsgsNonvolatile = defaultInfo.maxChangeMsgs;
			}
			
			if (msgNum <= 0 || msgNum > maxMsgsNonvolatile) {
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsNonvolatile;
				logError(err);
				throw new RequestFailedException(err);
			}

			// Check if the sign's free memory is too small for the input
			int freeSpace = getFreeBytesChangeMemory();

			if (debug == true) { System.out.println("Changeable free space: " + freeSpace); }

			// This compares the MULTI string's character count with the free byte count.
			if (freeSpace < multiString.length()) {
                String err = "Not enough changeable memory space to store this message";
                logError(err);
				throw new RequestFailedException(err);
			}

		} else if (msgMemType == 4) { // volatile memory
			
			int maxMsgsVolatile;
			if (local_testing) {
				maxMsgsVolatile = 10;
			} else {
				maxMsgsVolatile = defaultInfo.maxVolatileMsgs;
			}
			if (msgNum <= 0 || msgNum > maxMsgsVolatile) {
				String err = "Invalid message slot (" + msgNum + "). Valid values are 1 - " + maxMsgsVolatile;
                logError(err);
                throw new RequestFailedException(err);
			}

			
			int freeSpace = getFreeBytesVolatileMemory();

			if (debug == true) { System.out.println("Volatile free space: " + freeSpace); }

			if (freeSpace < multiString.length()) {
                String err = "Not enough volatile memory space to store this message";
                logError(err);
                throw new RequestFailedException(err);
			}
		} else { // invalid message memory type
			String error = "Incorrect message memory type (" + msgMemType + ")";
			logError(error);
			throw new RequestFailedException(error);
		}

		// Some signs need the message status read before a modifyReq is sent
		if (!local_testing) {
			// This read is done only for signs whose quirks ask for it. Its result is not used.
			if (quirks.isMsgStateMachineNeedy()) {
				get(ntcipObjs.messageTable(msgMemType, msgNum)[8]);
			}
		}

		// Set a modifyReq on the target message slot
		boolean modifyReq = set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 6);
		if (!modifyReq) {
			String err = "The sign did not accept a request to modify this message slot.";
			logError(err);
			throw new RequestFailedException(err);
		}

		// The modifyReq should have placed the message in the modifying state (2),
		// so confirm that it has
		int status = getMsgStatus(msgMemType, msgNum);
		if (status != 2) {
			// Cancel the modification
			set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 8);

			String err = "The sign will not put the message slot in a modifiable state.";
			logError(err);
			throw new RequestFailedException(err);
		}

		// sending the message and message owner
		if (set(ntcipObjs.messageTable(msgMemType, msgNum)[2], multiString)) {
			if (set(ntcipObjs.messageTable(msgMemType, msgNum)[3], messageOwner)) {
			
				// A priority of 0 means nothing is sent, and the sign's existing priority value
				// stays in place.
				if(runTimePrio != 0) {
					// Send the message Run-Time Priority
					if(!set(ntcipObjs.messageTable(msgMemType, msgNum)[7], runTimePrio)) {
						String err = "Unable to store the message priority (" + runTimePrio + ")";
						logError(err);
						throw new RequestFailedException(err);
					}
				}
				
				// Begin attempting to validate the message
				if (set(ntcipObjs.messageTable(msgMemType, msgNum)[8], 7)) {
						
					if (debug) {
						System.out.println("Sending a validateReq.");
					}
					
					int status2 = getMsgStatus(msgMemType, msgNum);
					
					// Re-check the status up to three times while the sign is still validating (3)
					for (int i = 0; i < 3; i++) {
						if (status2 == 3) {
							try {
								if (debug) {
									System.out.println("Checking status again.");
								}
								status2 = getMsgStatus(msgMemType, msgNum);
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						} else {
							i=3;
						}
					}
									
					// It should now be valid (4). If it isn't, find the reason and throw it to the caller.
					if (status2 == 4) {

                        if (debug) {
                            System.out.println("Message status is valid. Ready to activate.");
                        }
					} else {
						// try to get the exact error that is causing the problem
						int messageError = (int) get(ntcipObjs.validateMsgError);

						// Found one of the syntax errors
						if (messageError == 5) {
							int syntaxErr = (int) get(ntcipObjs.multiSyntaxErr);
							int syntaxErrPos = (int) get(ntcipObjs.posMultiSyntaxErr);
							String syntaxDesc;
							switch (syntaxErr) {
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
									break;
							}
							String err = "The sign is reporting a syntax error (" + syntaxDesc + " - " + syntaxErrPos + ")";
                            logError("Syntax error on \"" + multiString + "\"");
                            logError(err);
                            throw new TextDoesNotFitOnDisplayException(err);
						} else {
							String otherErr = get(ntcipObjs.otherMultiErr).toString();
							String err = "The sign is reporting a MULTI error (" + otherErr + ")";
                            logError(err);
                            throw new RequestFailedException(err);
						}
					} // end else

				} else { // validation not attempted
                    String err = "The sign will not accept a request to validate the message.";
                    logError(err);
                    throw new RequestFailedException(err);
				}
			} else { // Failed to send the message owner
                String err = "Unable to store the Message Owner (" + messageOwner + ")";
                logError(err);
                throw new RequestFailedException(err);
			}
		} else { // Failed to send the multiString
			String err = "Unable to store the message MULTI string (" + multiString + ")";
            logError(err);
            throw new RequestFailedException(err);
		}

		// If all steps succeeded, report the message as validated
		return true;

	}


	// Define and activate a message, with the message run-time priority provided
	public boolean defineAndActivateMessage(int msgMemType, int msgNum, String multiString, String messageOwner, int runTimePrio) 
	throws IOException, TextDoesNotFitOnDisplayException {

		defineAndStoreMessage(msgMemType, msgNum, multiString, messageOwner, runTimePrio);

		// Now that the message seems to be stored properly, try to activate it
        boolean messageActivated = activateMessage(msgMemType, msgNum);

		if (messageActivated) {
			return true;
		} else {
            String err = "The message has been stored on the sign but cannot be activated.";
            logError(err);
            throw new RequestFailedException(err);
        }
	}


	// Generates the exact message activation code based on its component parts
	private byte[] generateMsgActivationCode(String multiString, int msgMemType, int msgNum) throws UnsupportedEncodingException {

		String partA;
		String partB;
		String partC;
		String partD;
		String partE;
		String partF;

		// Duration, as four hex digits
		int durationValue = 65535;
		// Duration 65535 gives "ffff". Priority 255 gives "ff", which is already two digits.
		partA = Integer.toHexString(durationValue);
		if (partA.length() == 1) {
			partA = "000" + partA;
		}
		if (partA.length() == 2) {
			partA = "00" + partA;
		}
		if (partA.length() == 3) {
			partA = "0" + partA;
		}

		// Priority
		int priorityValue = 255;
		partB = Integer.toHexString(priorityValue);

		// Memory type, as two hex digits
		partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) {
			partC = "0" + partC;
		}
		// Message number, as four hex digits
		partD = Integer.toHexString(msgNum);
		// The padding only handles numbers of up to four hex digits. Larger numbers pass through
		// unpadded and lengthen the code.
		if (partD.length() == 1) {
			partD = "000" + partD;
		}
		if (partD.length() == 2) {
			partD = "00" + partD;
		}
		if (partD.length() == 3) {
			partD = "0" + partD;
		}

		// Add an extra two bytes to the multiString array for the CRC calculation
		byte[] b = multiString.getBytes("US-ASCII");
		// The CRC is computed over the ASCII bytes plus two trailing zero bytes. The result is
		// then written into the first two positions of the array.
		byte[] b2 = Arrays.copyOf(b, b.length +2);

		// Calculate the CRC
		int result = crc16(b2);
		
		// Store the CRC, low byte first, in the first two bytes of the array
		b2[0] = (byte) (result & 0xFF);
		// The CRC is stored low byte first. For example, 0x1234 is stored as 0x34 then 0x12.
		b2[1] = (byte) ((result >> 8) & 0xFF);

		// Convert the b2 byte array to Hex
		String partE2 = byteArrayToHex(b2);
		
		// For a blank message, do not include the CRC bytes
		if (msgMemType == 7) {
			partE2="0000";
		}
		
		partE = partE2;

		partF = "00000000";

		// For example, memType 3 and msgNum 10 give "ffff" + "ff" + "03" + "000a", then the CRC
		// and message field, then "00000000".
		String hexString = partA + partB + partC + partD + partE + partF;

		if (debug) { System.out.println("Final hex string: " + hexString); }

		// Concatenate all the parts together to construct the activation code
		hexString = partA + partB + partC + partD + partE + partF;
		
		// Convert the final hexString to a byte[] to match the expected format for requesting the message activation.
		byte[] b3 = hexToByteArray(hexString);
		
		if(debug) {System.out.println(Arrays.toString(b3)); }
		
		return b3;
	}

	
	// Generates a MsgIdCode (type, number, and CRC) based on those settings and the message MULTI string
	private byte[] generateMsgIdCode(int msgMemType, int msgNum, String multiString) throws UnsupportedEncodingException {
		String partC;
		String partD;
		String partE2;
		
		partC = Integer.toHexString(msgMemType);
		if (partC.length() == 1) {
			partC = "0" + partC;
		}
		partD = Integer.toHexString(msgNum);
		if (partD.length() == 1) {
			partD = "000" + partD;
		}
		if (partD.length() == 2) {
			partD = "00" + partD;
		}
		if (partD.length() == 3) {
			partD = "0" + partD;
		}
		
		// byte version exists for CRC calculating
		byte[] b = multiString.getBytes("US-ASCII");
		// Add an extra two bytes to the multiString array for the CRC calculation
		byte[] b2 = Arrays.copyOf(b, b.length +2);
		
		// Calculate the CRC
		int result = crc16(b2);

		// Store the CRC, low byte first, in the first two bytes of the array
		b2[0] = (byte) (result & 0xFF);
		b2[1] = (byte) ((result >> 8) & 0xFF);

		// Convert the array to Hex
		partE2 = byteArrayToHex(b2);

		// The ID code layout is memory type (2 hex digits), slot number (4 hex digits), and then
		// the same CRC and message field used in the activation code.
		String hexString = partC + partD + partE2;
		
		byte[] b3 = hexToByteArray(hexString);
		
		return b3;
	}

	
	// Checks a message's status until an expected result in its status is seen
	// The number of checks is limited to three.
	// An exception is thrown if goalStatus is not obtained after three checks.
	// The method will return true if goalStatus was achieved.
	private boolean msgStatusCheck(int msgMemType, int msgNum, int goalStatus) throws Exception {

			int status;
			int count = 0;

			// Each read is followed by a one-second sleep, even the read that matches the goal.
			// The third mismatch throws, so the status is read at most three times.
			do {
				status = getMsgStatus(msgMemType, msgNum);
				Thread.sleep(1000);
				count++;
				if (count == 3 && status != goalStatus) {
                    String err = "Status checks exhausted. Status did not return value of "
                    + goalStatus + " as expected.";
					logError(err);
					throw new Exception(err);
				}

			} while (status != goalStatus);
            return true;
    }


	// Returns the first changeable message slot that is not in use, or 1 if none is free
	private int findUnusedMessageSlot() throws IOException {
		// This only requests the operation status and does not wait for it. defaultInfo must
		// already be set before the next line runs.
		if (!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
		}
		int msgCount = defaultInfo.maxChangeMsgs;
		for (int i=1; i <= msgCount; ++i) {
			int status = getMsgStatus(3, i);
			
			// Status 1 marks a free slot. If no slot is free, slot 1 is returned, and that slot
			// may already hold a message.
			if (status == 1) {
				return i;
			}
		}
		return 1;
	}


	public boolean setControlMode(int mode) {

		// Only control modes 2, 4 and 5 are sent to the sign. Anything else is logged and returns
		// false without a request.
		switch (mode) {
			case 2:
			case 4:
			case 5:

				try {
					return set(ntcipObjs.controlMode, mode);
				} catch (RequestFailedException e) {
					logError(e.getMessage());
					return false;
				}

			default:
				String err = "Invalid value " + mode + " supplied for mode.";
				logError(err);
				return false;
		}
	}


	public boolean resetController() {
		try {
			// Writing 1 to the software reset object asks the controller to reset. A failed
			// request returns false.
			return set(ntcipObjs.softwareReset, 1);
		} catch (RequestFailedException e) {
			logError(e.getMessage());
			return false;
		}
	}


	/**
	 * Activation is tried only when the message status is 4. Any other status is logged and
	 * returns false with no set sent.
	 */
	public boolean activateMessage(int msgMemType, int msgNum) throws IOException {
		int msgStat = getMsgStatus(msgMemType, msgNum);
		switch (msgStat) {
		case 4: {
			String multiString = getMsgString(msgMemType, msgNum);
			byte[] by = generateMsgActivationCode(multiString, msgMemType, msgNum);
			// When the set is refused, the sign's activation error code is read and logged by
			// name. Codes outside 1 to 11 are logged as "null".
			boolean b = set(ntcipObjs.activateMsg, by);
			if (b)
				return true;
			else {
				int err = getActivateMsgErr();
				String errMsg;
				switch (err) {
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
			}
			return false;
		}
		default: {
			String err = "Message status is not valid. Unable to activate.";
			logError(err);
			return false;
		}
		}
	}


	public boolean blankSign() throws IOException {
		// Memory type 7, message 1 is the message used to blank the sign. Its MULTI string is read
		// first, because the activation code is built from it.
		String multiString = getMsgString(7, 1);
		byte[] by = generateMsgActivationCode(multiString, 7, 1);
		boolean b = set(ntcipObjs.activateMsg, by);
		if (b)
			return true;
		else {
			int err = getActivateMsgErr();
			String errMsg;
			switch (err) {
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
		}
		return false;
	}


	public boolean setRemainingDisplayTime(int time) throws RequestFailedException {
		// Only times from 0 to 65535 are sent. Anything outside that range returns false without a
		// request or a log entry.
		if (0 <= time && time <= 65_535)
			return set(ntcipObjs.msgDisplayTimeRemaining, time);
		else
			return false;
	}


	public boolean setShortPowerLossRecMsg(int msgMem, int msgNum) throws IOException {
		// The sign identifies a message by its memory type, number and MULTI string, so the string
		// is read back from the sign before the ID code is built.
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.shortPwrLossRecMsg, msgIdCode);
	}


	public boolean setLongPowerLossRecMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.longPwrLossRecMsg, msgIdCode);
	}


	public boolean setDuringPowerLossMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.pwrLossMsg, msgIdCode);
	}


	public boolean setControllerResetMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.resetMsg, msgIdCode);
	}


	public boolean setCommLossMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.commLossMsg, msgIdCode);
	}


	public boolean setEndDurationMsg(int msgMem, int msgNum) throws IOException {
		String multiString = getMsgString(msgMem, msgNum);
		byte[] msgIdCode = generateMsgIdCode(msgMem, msgNum, multiString);
		return set(ntcipObjs.endDurationMsg, msgIdCode);
	}


	public boolean defineShortPowerLossTime(int time) throws RequestFailedException {
		return set(ntcipObjs.shortPwrLossTimeDef, time);
	}


	public boolean defineCommLossTime(int time) throws RequestFailedException {
		return set(ntcipObjs.commLossTimeDef, time);
	}


	public boolean setMemoryManage(int memType) throws RequestFailedException {
		return set(ntcipObjs.memoryMgmt, memType);
	}


	public boolean setPixelSvcDuration(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcDuration, time);
	}


	public boolean setPixelSvcFrequency(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcFrequency, time);
	}


	public boolean setPixelSvcTime(int time) throws RequestFailedException {
		return set(ntcipObjs.pixelSvcTime, time);
	}


	public boolean setIllumControlMethod(int method) throws RequestFailedException {
		// Only methods 1 to 6 are sent. Other values are logged and return false.
		if (0 < method && method <= 6)
			return set(ntcipObjs.illumCtrl, method);
		else
			logError("Invalid value supplied for method.");
		return false;
	}


	public boolean setCurrentSpeedLimit(int limit) throws RequestFailedException {
		// Only limits from 1 to 255 are sent.
		if (0 < limit && limit <= 255)
			return set(ntcipObjs.currentSpeedLimit, limit);
		else
			logError("Invalid value supplied for limit.");
		return false;
	}


	public boolean activateCCTest() throws RequestFailedException {
		// The test is started only when quirks report it as available. Otherwise the method
		// returns false and sends nothing.
		boolean isTestAvailable = quirks.getIsClimateControlTestAvailable();
		if (isTestAvailable) {
			// Column 5 of climate-control row 1 is set to 3 to start the test.
			return set(ntcipObjs.ccTable(1)[5], 3);
		} else
			return false;
	}


	public boolean activatePixelFailureTest() throws RequestFailedException {
		return set(ntcipObjs.pixTestActivation, 3);
	}


	public boolean activateLampTest() throws RequestFailedException {
		return set(ntcipObjs.lampTestActivation, 3);
	}


	public boolean setLowFuelThreshold(int level) throws RequestFailedException {
		// The threshold is a percentage of a full tank, so only values from 0 to 100 are sent.
		if (0 <= level && level <= 100)
			return set(ntcipObjs.lowFuelThresh, level);
		else
			logError("Invalid value supplied for level. Must be a percentage of a full tank (0-100)");
		return false;
	}


	public boolean defineAndStoreGraphic(int index, int num, String name, int height, int width, int type, int transEnab,
			String transColor, byte[] bitmap) throws Exception {

		// Graphic uploads depend on sizes and limits read from the sign into defaultInfo. Until
		// basicDefInfo is completed, the method reports an operation status and returns false
		// without touching the sign.
		if (!basicDefInfo.isDone()) {
			invokeOperationStatus(0, 4);
			return false;
		}
		if (defaultInfo.graphicsSupported) {

			// The sign is blanked before the graphic slot is changed, so no message that uses the
			// slot stays on display while it is rewritten.
			blankSign();
			if (getGraphicInfo(index) != null) {
				int status = getGraphicStatus(index);
				// Status 1 or 4 needs a modify request, column 9 set to 7, before the slot can be
				// written. Status 2 is already in the modify state. Any other status stops the
				// upload with an exception.
				switch (status) {
				case 1:
				case 4: {
					set(ntcipObjs.graphicTable(index)[9], 7);
					break;
				}
				case 2:
					break;
				case 3:
				case 5:
				case 6: {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
				default: {
					String err = "Image is in an invalid state on the sign (" + status + ")";
					logError(err);
					throw new Exception(err);
				}
				}
				// The status is read again after the request, and only status 2 lets the attribute
				// writes go ahead.
				int statusAfterModReq = getGraphicStatus(index);
				if (statusAfterModReq != 2) {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
			} else {
				// When no graphic info can be read for the slot, a modify request is still sent,
				// and the same check for status 2 guards the upload.
				logError("graphics package is null. attempting to send modify request.");
				set(ntcipObjs.graphicTable(index)[9], 7);
				int statusAfterModReq = getGraphicStatus(index);
				if (statusAfterModReq != 2) {
					String err = "Unable to modify the image on the sign.";
					logError(err);
					throw new Exception(err);
				}
			}
			// The checks on num, name length, height, width, type and transparency all run before
			// any attribute is written, so a rejected argument leaves the slot's attributes
			// unchanged.
			if (0 < num && num <= 255) {
				if (name.length() > 64) {
					String err = "The image name is too long (" + name.length()
							+ "). Sign can store up to 64 characters.";
					logError(err);
					throw new Exception(err);
				} else if (1 < height && height <= defaultInfo.signHeightPx) {
					if (1 < width && width <= defaultInfo.signWidthPx) {
						if (1 <= type && type <= 4) {
							if (transEnab == 1 || transEnab == 0) {
								if (transEnab == 1) {
									// The shape of the transparent colour string depends on the
									// sign's colour scheme. Schemes 1 to 3 take one two-character
									// octet, and scheme 4 takes three octets separated by ':'. It
									// is checked only when transparency is enabled.
									switch (defaultInfo.colorScheme) {
									case 1:
									case 2:
									case 3:
										if (transColor.matches("[a-z0-9][a-z0-9]")) {
										} else {
											String err = "Provide a single octet string for this color scheme.";
											logError(err);
											throw new Exception(err);
										}
										break;
									case 4:
										if (transColor.matches("[a-z0-9][a-z0-9][:][a-z0-9][a-z0-9][:][a-z0-9][a-z0-9]")) {
										} else {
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
								boolean numSet = set(ntcipObjs.graphicTable(index)[1], num);
								boolean nameSet = set(ntcipObjs.graphicTable(index)[2], name);
								boolean heightSet = set(ntcipObjs.graphicTable(index)[3], height);
								boolean widthSet = set(ntcipObjs.graphicTable(index)[4], width);
								boolean typeSet = set(ntcipObjs.graphicTable(index)[5], type);
								boolean transEnabSet = set(ntcipObjs.graphicTable(index)[7], transEnab);
								boolean transColorSet;
								// The transparent colour is written only when transparency is
								// enabled, and otherwise counts as set.
								if (transEnab == 1)
									transColorSet = set(ntcipObjs.graphicTable(index)[8], transColor);
								else
									transColorSet = true;
								if (numSet && nameSet && heightSet && widthSet && typeSet && transEnabSet
										&& transColorSet) {

									int blockSize = defaultInfo.maxGraphicBitmapBlockSize;
									if (debug) {
										System.out.println("How many bytes in the bitmap supplied? " + bitmap.length);
									}

									// Blocks are taken in order at blockSize-byte steps. Example:
									// 1000 bytes with a block size of 400 gives 2 + 1 = 3 blocks
									// of 400, 400 and 200 bytes. An exact multiple gives one more,
									// empty final block.
									int numberBlocks = bitmap.length / blockSize + 1;

									boolean bitmapSet = false;
									for (int i = 0; i < numberBlocks; i++) {
										byte[] block = new byte[bitmap.length - (i * blockSize)];
										if (block.length > blockSize)
											block = new byte[blockSize];
										for (int j = 0; j < block.length; j++) {
											block[j] = bitmap[j + (blockSize * i)];
										}
										if (debug) {
											System.out.println("Block " + i + " is " + block.length + " long");
										}
										// Bitmap block rows are numbered from 1, so block i goes
										// to row i + 1. Only the result of the last block's set
										// decides bitmapSet.
										bitmapSet = set(ntcipObjs.graphicsBitmapTable(index, i + 1)[2], block);

									}
									if (bitmapSet) {
										set(ntcipObjs.graphicTable(index)[9], 8);
										int statusAfterReadyUseReq = getGraphicStatus(index);
										if (!(statusAfterReadyUseReq == 4
												|| statusAfterReadyUseReq == 4)) {
											for (int i = 0; i < 3 && statusAfterReadyUseReq != 4; i++) {
												Thread.sleep(1000);
												statusAfterReadyUseReq = getGraphicStatus(index);
											}
											if (statusAfterReadyUseReq != 4) {
											String err = "Unable to set the status of this image to ready for use on the sign.";
											logError(err);
											throw new Exception(err);
											}
										}

									} else {
										String err = "Error occurred while uploading the image to the sign.";
										logError(err);
										throw new Exception(err);
									}
									return true;
								} else {
									String err = "Error occurred while uploading the image attributes to the sign.";
									logError(err);
									throw new Exception(err);
								}

							} else {
								String err = "Invalid value for transparency enabled (" + transEnab + ")";
								logError(err);
								throw new Exception(err);
							}
						} else {
							String err = "The color scheme on the sign (" + type + ") is incompatible with this image";
							logError(err);
							throw new Exception(err);
						}
					} else {
						int signWidth = defaultInfo.signWidthPx;
						String err = "The pixel width of this image (" + width
								+ ") exceeds the pixel width of the sign (" + signWidth + ")";
						logError(err);
						throw new Exception(err);
					}
				} else {
					int signHeight = defaultInfo.signHeightPx;
					String err = "The pixel height of this image (" + height
							+ ") exceeds the pixel height of the sign (" + signHeight + ")";
					logError(err);
					throw new Exception(err);
				}
			} else {
				String err = "Not a valid image slot (" + num + ")";
				logError(err);
				throw new Exception(err);
			}
		} else {
			String err = "Graphics are not supported on this sign";
			logError(err);
			throw new Exception(err);
		}
	}


	/**
	 * this method constructs the bitmap representation of the graphic
	 * 
	 * @param graphicNum
	 * @return The Image object that represents the graphic in the index defined
	 * 
	 * @throws IOException
	 */
	public Image constructBitmapImage(int graphicNum) throws IOException {

		GraphicsInfoPackage graphicsInfo = getGraphicInfo(graphicNum);
		if (graphicsInfo != null) {

			Image img = null;

			int height = graphicsInfo.graphicHeight;
			int width = graphicsInfo.graphicWidth;
			int maxSize = defaultInfo.maxGraphicSize;
			int blockSize = defaultInfo.maxGraphicBitmapBlockSize;

			// The number of blocks read back is capped at maxGraphicSize / blockSize. Example:
			// 4096 / 1024 gives at most 4 blocks.
			int possNumBlocks = maxSize / blockSize;

			if (debug)
				System.out.println(possNumBlocks);

			StringBuilder bitmap = new StringBuilder();
			String bitmapBlock;
			String bitmapFinal = "";
			for (int i = 1; i <= possNumBlocks; i++) {

				bitmapBlock = getGraphicBitmapBlock(graphicNum, i);
				// Reading stops at the first block that is all '0' and ':' characters, since such
				// a block is taken as the end of the stored bitmap. Setting i past the bound ends
				// the loop.
				if (!bitmapBlock.matches("[0:]+") && bitmapBlock != "Null") {
					bitmap.append(bitmapBlock);
					bitmapFinal = bitmap.toString();
				} else {
					bitmapFinal = bitmap.toString();
					i = possNumBlocks + 1;
					if (bitmapFinal.isEmpty())
						logError("No graphic bitmap stored.");
				}
			}
			int graphicType = graphicsInfo.graphicType;
			// Graphic types 1 to 4 pick the decoder. Any other type is logged, and the method then
			// returns null.
			switch (graphicType) {
			case 1:
				img = mono1Img(height, width, bitmapFinal);
				break;
			case 2:
				img = mono8Img(height, width, bitmapFinal);
				break;
			case 3:
				img = colorClassImg(height, width, bitmapFinal);
				break;
			case 4:
				img = color24Img(height, width, bitmapFinal);
				break;
			default: {
				String err = "Unable to retrieve the graphic type.";
				logError(err);
				break;
			}
			}
			return img;
		}
		return null;
	}


	/**
	 * Each int from toIntArray is one pixel, read row by row. Zero becomes black and anything else
	 * white. Only height * width values are used.
	 */
	private Image mono1Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		int values[] = toIntArray(b);
		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (values[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				// The break leaves only the inner loop, so the outer loop still runs the remaining
				// rows.
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	private Image mono8Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// One byte per pixel is read, and any non-zero value is shown as white.
				if (b[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	private Image colorClassImg(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				if (b[count] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count++;
				if (count == height * width)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	private Image color24Img(int height, int width, String bitmap) {
		byte[] b = octetStringToByteArray(bitmap);

		PictureElement[][] p = new PictureElement[height][width];
		PictureElement black = GrayscalePictureElement.BLACK;
		PictureElement white = GrayscalePictureElement.WHITE;

		int count = 0;
		// loop through and add pixels to 2-D array
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Each pixel takes three bytes, and it is black only when all three are zero.
				if (b[count] == 0 && b[count + 1] == 0 && b[count + 2] == 0)
					p[i][j] = black;
				else
					p[i][j] = white;
				count = count + 3;
				if (count == height * width * 3)
					break;
			}
		}
		int bitsPerPixel = 1;
		int bitsPerColor = 1;
		TextAreaBlock textAreas[] = new TextAreaBlock[0];
		Image img = new Image(p, bitsPerPixel, bitsPerColor, textAreas);
		return img;
	}


	public void logInfo(String info) {
		if (connectionLog != null) {
			connectionLog.log("%1s", info);
		} else {
			System.out.println(info);
		}
	}


	public void logException(String description, Throwable e) {
		if (connectionLog != null) {
			connectionLog.log("EXCEPTION %1s: %2s", description, e);
			connectionLog.log("Stack trace: %1s", Utilities.formatStackTrace(e.getStackTrace()));
		} else {
			System.out.println("ERROR: " + description);
			System.out.println(Utilities.formatStackTrace(e.getStackTrace()));
		}
	}


	public void logError(String description) {
		if (connectionLog != null) {
			connectionLog.log("ERROR: %1s", description);
		} else {
			System.out.println("ERROR: " + description);
		}
	}


	public void logPacket(int type, String packet) {
		String typestring;
		switch (type) {
		case 1:
			typestring = "RESPONSE";
			break;
		default:
			typestring = "REQUEST";
			break;
		}
		// The request id is always 0 here.
		Integer32 reqId = new Integer32(0);
		if (connectionLog != null) {
			connectionLog.log("  %1s PACKET[%2s]: %3s", typestring, reqId, packet);
		} else {
			System.out.println("  " + typestring + " PACKET[" + reqId + "]: " + packet);
		}
	}


	public class MessageObjects {
		public String msgMultiString;
		public String msgOwner;
		public int msgPriority;
		public int msgBeacon;
		public int msgPixelSvc;

		public MessageObjects(String multiString, String owner, int priority, int beacon, int pixelSvc) {
			msgMultiString = multiString;
			msgOwner = owner;
			msgPriority = priority;
			msgBeacon = beacon;
			msgPixelSvc = pixelSvc;
		}

		public MessageObjects(String string) {
			msgMultiString = string;
		}
	}


    static
    {
        // Each prefix ends in a dot, so a table index can be appended directly to it.
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.2.1.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.3.4.1.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.3.2.");
        oidsToTemp.add("1.3.6.1.4.1.1206.4.2.3.5.8.1.8.2.");
    }


    
    public static class MsgInfoPackage
    {
        public int msgMemType;
        public int msgNum;
        public String msgMultiString;
        public String msgOwner;
        public int msgCrc;
        public int msgBeacon;
        public int msgPixelSvc;
        public int msgRunTimePrio;
        public int msgStatus;

        public MsgInfoPackage(int msgMemType, int msgNum, String msgMultiString, String msgOwner, int msgCrc, int msgBeacon, int msgPixelSvc, int msgRunTimePrio, int msgStatus)
        {
            this.msgMemType = msgMemType;
            this.msgNum = msgNum;
            this.msgMultiString = msgMultiString;
            this.msgOwner = msgOwner;
            this.msgCrc = msgCrc;
            this.msgBeacon = msgBeacon;
            this.msgPixelSvc = msgPixelSvc;
            this.msgRunTimePrio = msgRunTimePrio;
            this.msgStatus = msgStatus;
        }
        /**
         * Needs at least 9 elements in this fixed order. Numbers are parsed from toString(), so
         * either Integer or numeric String values work. Anything else throws
         * NumberFormatException.
         */
        public MsgInfoPackage(Object[] o)
        {
            msgMemType = Integer.parseInt(o[0].toString());
            msgNum = Integer.parseInt(o[1].toString());
            msgMultiString = o[2].toString();
            msgOwner = o[3].toString();
            msgCrc = Integer.parseInt(o[4].toString());
            msgBeacon = Integer.parseInt(o[5].toString());
            msgPixelSvc = Integer.parseInt(o[6].toString());
            msgRunTimePrio = Integer.parseInt(o[7].toString());
            msgStatus = Integer.parseInt(o[8].toString());
        }
    }


    public class MultiInfoPackage
    {
        public int multiIndex;
        public int codeMulti;
        public String currValueMulti;

        public MultiInfoPackage(int multiIndex, int codeMulti, String currValueMulti)
        {
            this.multiIndex = multiIndex;
            this.codeMulti = codeMulti;
            this.currValueMulti = currValueMulti;
        }

    }


    public class PowerInfoPackage
    {
        int powerIndex;
        String powerDesc;
        String powerManufacStat;
        int powerStat;
        int powerVoltStat;
        int powerStatType;
        String powerStatDesc;

        /**
         * Numeric columns are cast straight to Integer, so the row must carry Integer objects, not
         * strings, or a ClassCastException follows. A status code outside 1 to 5 leaves the
         * description empty.
         */
        public PowerInfoPackage(Object[] powerInfo)
        {
            this.powerIndex = (Integer) powerInfo[0];
            this.powerDesc = powerInfo[1].toString();
            this.powerManufacStat = powerInfo[2].toString();
            this.powerStat = (Integer) powerInfo[3];
            switch (powerStat)
            {
                case 1:
                    powerStatDesc = "not used";
                    break;
                case 2:
                    powerStatDesc = "no error";
                    break;
                case 3:
                    powerStatDesc = "power fail";
                    break;
                case 4:
                    powerStatDesc = "voltage out of spec";
                    break;
                case 5:
                    powerStatDesc = "current out of spec";
                    break;
                default:
                    powerStatDesc = "";
                    break;

            }
            this.powerVoltStat = (Integer) powerInfo[4];
            this.powerStatType = (Integer) powerInfo[5];
        }
    }


    public class CcStatInfoPackage
    {

        int ccIndex;
        String ccDesc;
        String ccManufacStat;
        int ccSysErrStat;
        String ccSysErrStatDesc;
        int ccOnStat;
        int ccTestActiv;
        String ccTestActivAbort;
        int ccDeviceType;

        /**
         * Needs 8 columns, with Integer values at 0, 3, 4, 5 and 7. Unknown error codes give an
         * empty description.
         */
        public CcStatInfoPackage(Object[] ccStatInfo)
        {
            this.ccIndex = (Integer) ccStatInfo[0];
            this.ccDesc = ccStatInfo[1].toString();
            this.ccManufacStat = ccStatInfo[2].toString();
            this.ccSysErrStat = (Integer) ccStatInfo[3];
            switch (ccSysErrStat)
            {
                case 1:
                    ccSysErrStatDesc = "other - not used";
                    break;
                case 2:
                    ccSysErrStatDesc = "no error";
                    break;
                case 3:
                    ccSysErrStatDesc = "fail";
                    break;
                case 4:
                    ccSysErrStatDesc = "not monitored";
                    break;
                default:
                    ccSysErrStatDesc = "";
                    break;

            }
            this.ccOnStat = (Integer) ccStatInfo[4];
            this.ccTestActiv = (Integer) ccStatInfo[5];
            this.ccTestActivAbort = ccStatInfo[6].toString();
            this.ccDeviceType = (Integer) ccStatInfo[7];
        }
    }


    public class PixFailInfoPackage
    {

        public int pixFailDetectType;
        public int pixFailIndex;
        public int pixXLoc;
        public int pixYLoc;
        public int pixFailStat;
        public String pixFailStatDesc;

        /**
         * The status is cut to its low 8 bits. bits[i] holds bit (7 - i), so bits[7] is the least
         * significant bit and bits[2] is bit 5. For example, 0x09 sets bits[7] and bits[4], which
         * appends "Stuck on " and "Mechanical error ".
         */
        public PixFailInfoPackage(Object[] pixFailInfo)
        {
            this.pixFailDetectType = (Integer) pixFailInfo[0];
            this.pixFailIndex = (Integer) pixFailInfo[1];
            this.pixXLoc = (Integer) pixFailInfo[2];
            this.pixYLoc = (Integer) pixFailInfo[3];
            this.pixFailStat = (Integer) pixFailInfo[4];
            StringBuilder pixelFailureDesc = new StringBuilder();
            byte b = (byte) pixFailStat;
            int val;
            int[] bits = new int[8];
            for (int i = 0; i < bits.length; i++)
            {
                val = (b >> (7 - i)) & 1;
                bits[i] = val;
            }

            if (bits[7] == 1)
            {
                pixelFailureDesc.append("Stuck on ");
            }
            if (bits[6] == 1)
            {
                pixelFailureDesc.append("Color error ");
            }
            if (bits[5] == 1)
            {
                pixelFailureDesc.append("Electrical error ");
            }
            if (bits[4] == 1)
            {
                pixelFailureDesc.append("Mechanical error ");
            }
            if (bits[3] == 1)
            {
                pixelFailureDesc.append("Stuck off ");
            }
            if (bits[2] == 1)
            {
                pixelFailureDesc.append("Partial failure ");
            }
            // The stored description is taken from element 5 of the row, not from the text built
            // above.
            this.pixFailStatDesc = pixFailInfo[5].toString();
        }
    }


    public class PixBitmapInfoPackage
    {
        public int[] pixBitmapIndexArray;
        public String[] pixBitmapStatusArray;

        public PixBitmapInfoPackage(int[] pixBitmapIndexArray, String[] pixBitmapStatusArray)
        {
            this.pixBitmapIndexArray = pixBitmapIndexArray;
            this.pixBitmapStatusArray = pixBitmapStatusArray;
        }
    }


    public class LampStatInfoPackage
    {
        public int lampIndex;
        public String lampDesc;
        public String lampManufacStat;
        public int lampStat;
        public String lampStatDesc;
        public int lampPixMapTop;
        public int lampPixMapLeft;
        public int lampPixMapBottom;
        public int lampPixMapRight;

        /**
         * Codes other than 2, 3 and 4 give an empty description, including code 1.
         */
        public LampStatInfoPackage(Object[] lampTableInfo)
        {
            this.lampIndex = (Integer) lampTableInfo[0];
            this.lampDesc = lampTableInfo[1].toString();
            this.lampManufacStat = lampTableInfo[2].toString();
            this.lampStat = (Integer) lampTableInfo[3];
            switch (lampStat)
            {
                case 2:
                    this.lampStatDesc = "no error";
                    break;
                case 3:
                    this.lampStatDesc = "stuck off";
                    break;
                case 4:
                    this.lampStatDesc = "stuck on";
                    break;
                default:
                    this.lampStatDesc = "";
                    break;
            }
            this.lampPixMapTop = (Integer) lampTableInfo[4];
            this.lampPixMapLeft = (Integer) lampTableInfo[5];
            this.lampPixMapBottom = (Integer) lampTableInfo[6];
            this.lampPixMapRight = (Integer) lampTableInfo[7];
        }
    }


    public class DrumStatInfoPackage
    {
        public int drumTableIndex;
        public String drumDesc;
        public String drumManufacStat;
        public int drumStat;
        public String drumStatDesc;

        /**
         * Only the first four columns are read. Codes outside 1 to 6 give an empty description.
         */
        public DrumStatInfoPackage(Object[] drumTableInfo)
        {
            this.drumTableIndex = (Integer) drumTableInfo[0];
            this.drumDesc = drumTableInfo[1].toString();
            this.drumManufacStat = drumTableInfo[2].toString();
            this.drumStat = (Integer) drumTableInfo[3];
            switch (drumStat)
            {
                case 1:
                    this.drumStatDesc = "other";
                    break;
                case 2:
                    this.drumStatDesc = "no error";
                    break;
                case 3:
                    this.drumStatDesc = "interlock error";
                    break;
                case 4:
                    this.drumStatDesc = "stuck error";
                    break;
                case 5:
                    this.drumStatDesc = "position error";
                    break;
                case 6:
                    this.drumStatDesc = "position unknown error";
                    break;
                default:
                    this.drumStatDesc = "";
                    break;
            }
        }
    }


    public class LightStatInfoPackage
    {
        public int lightIndex;
        public String lightDesc;
        public int lightCurrRead;
        public int lightStat;
        public String lightStatDesc;

        public LightStatInfoPackage(Object[] lightStatInfo)
        {
            this.lightIndex = (Integer) lightStatInfo[0];
            this.lightDesc = lightStatInfo[1].toString();
            this.lightCurrRead = (Integer) lightStatInfo[2];
            this.lightStat = (Integer) lightStatInfo[3];
            switch (lightStat)
            {
                case 1:
                    lightStatDesc = "other";
                    break;
                case 2:
                    lightStatDesc = "no error";
                    break;
                case 3:
                    lightStatDesc = "fail";
                    break;
                default:
                    lightStatDesc = "";
                    break;

            }
        }
    }


    public class HumidityStatInfoPackage
    {
        public int humidityIndex;
        public String humidityDesc;
        public int humidityCurrRead;
        public int humidityStat;
        public String humidityStatDesc;

        public HumidityStatInfoPackage(Object[] humidityTableInfo)
        {
            this.humidityIndex = (Integer) humidityTableInfo[0];
            this.humidityDesc = humidityTableInfo[1].toString();
            this.humidityCurrRead = (Integer) humidityTableInfo[2];
            this.humidityStat = (Integer) humidityTableInfo[3];
            switch (humidityStat)
            {
                case 1:
                    humidityStatDesc = "other";
                    break;
                case 2:
                    humidityStatDesc = "no error";
                    break;
                case 3:
                    humidityStatDesc = "fail";
                    break;
                default:
                    humidityStatDesc = "";
                    break;
            }
        }
    }


    public class TemperatureStatInfoPackage
    {
        public int temperatureTableIndex;
        public String temperatureDescription;
        public int temperatureCurrRead;
        public int temperatureHighWarn;
        public int temperatureLowWarn;
        public int temperatureHighCrit;
        public int temperatureLowCrit;
        public int temperatureStatus;
        public String temperatureStatusDesc;

        public TemperatureStatInfoPackage(Object[] temperatureTableInfo)
        {
            this.temperatureTableIndex = (Integer) temperatureTableInfo[0];
            this.temperatureDescription = temperatureTableInfo[1].toString();
            this.temperatureCurrRead = (Integer) temperatureTableInfo[2];
            this.temperatureHighWarn = (Integer) temperatureTableInfo[3];
            this.temperatureLowWarn = (Integer) temperatureTableInfo[4];
            this.temperatureHighCrit = (Integer) temperatureTableInfo[5];
            this.temperatureLowCrit = (Integer) temperatureTableInfo[6];
            this.temperatureStatus = (Integer) temperatureTableInfo[7];
            switch (temperatureStatus)
            {
                case 1:
                    temperatureStatusDesc = "other";
                    break;
                case 2:
                    temperatureStatusDesc = "no error";
                    break;
                case 3:
                    temperatureStatusDesc = "fail";
                    break;
                default:
                    temperatureStatusDesc = "";
                    break;
            }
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
         * Needs 10 entries, with Integer values everywhere except the name at 2 and the colour at
         * 8.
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


    public class GraphicBitmapInfoPackage
    {
        public int graphicBitmapIndex;
        public int graphicBlockNum;
        public String graphicBlockBitmap;

        public GraphicBitmapInfoPackage(Object[] graphicsBitmapTableInfo)
        {
            this.graphicBitmapIndex = (Integer) graphicsBitmapTableInfo[0];
            this.graphicBlockNum = (Integer) graphicsBitmapTableInfo[1];
            this.graphicBlockBitmap = graphicsBitmapTableInfo[2].toString();
        }
    }


    public class RgbColor
    {
        public int red;
        public int green;
        public int blue;

        public RgbColor(int red1, int green1, int blue1)
        {
            this.red = red1;
            this.green = green1;
            this.blue = blue1;
        }

        /**
         * Expects "RR:GG:BB". It reads the characters at 0-1, 3-4 and 6-7 and skips whatever sits
         * at positions 2 and 5. "FF:80:00" gives 255, 128, 0. A string shorter than 8 characters
         * throws.
         */
        public RgbColor(String colorOctetString)
        {
            String octet1 = colorOctetString.substring(0, 2);
            String octet2 = colorOctetString.substring(3, 5);
            String octet3 = colorOctetString.substring(6, 8);
            this.red = (int) Long.parseLong(octet1, 16);
            this.green = (int) Long.parseLong(octet2, 16);
            this.blue = (int) Long.parseLong(octet3, 16);
        }
    }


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


    /**
     * Returns an empty array, and reports status 0, 4, until the default info has been loaded.
     * Otherwise the array is sized to numPermMsgs. Slots whose text is null or empty stay null, so
     * callers must check each entry.
     */
    public PermMsgInfo[] getPermMsgInfo()
    {

        if (!basicDefInfo.isDone())
        {
            invokeOperationStatus( 0, 4 );
            
            return new PermMsgInfo[0];
        }
        
        PermMsgInfo[] permMsgs = new PermMsgInfo[defaultInfo.numPermMsgs];

        OidObject[] permMsgStringOids = new OidObject[permMsgs.length];
        OidObject[] permMsgRunPrioOids = new OidObject[permMsgs.length];

        for (int i = 0; i < permMsgStringOids.length; i++)
        {
            // Permanent messages are read from memory type 2 with 1-based slot numbers. Column 2
            // holds the MULTI text and column 7 holds the run-time priority.
            permMsgStringOids[i] = ntcipObjs.messageTable( 2, i + 1 )[2];
            permMsgRunPrioOids[i] = ntcipObjs.messageTable( 2, i + 1 )[7];
        }

        try
        {
            ArrayList<Object> msgs;
            // If the batch get rejects an object, it is repeated in a mode that tolerates
            // unsupported objects. Those OIDs are recorded so that the next read can skip them.
            try
            {
                msgs = get(permMsgStringOids);
            }
            catch (UnsupportedObjectException e)
            {
                // retry, tolerating unsupported objects, and record them
                msgs = getWithUnsupported(permMsgStringOids, true);
                addUnsupportedOids(msgs, false);
            }

            ArrayList<Object> prios;
            try
            {
                prios = get(permMsgRunPrioOids);
            }
            catch (UnsupportedObjectException e)
            {
                // retry, tolerating unsupported objects, and record them
                prios = getWithUnsupported(permMsgRunPrioOids, true);
                addUnsupportedOids(prios, false);
            }

            for (int i = 0; i < permMsgs.length; i++)
            {
                if (msgs.get(i) != null && msgs.get(i).toString().length() > 0)
                {
                    // The stored index is i + 1, the slot number on the sign, not the array
                    // position. The priority must come back as an Integer, or the cast throws.
                    PermMsgInfo permMsg = new PermMsgInfo(i + 1, msgs.get(i).toString(), (Integer) prios.get(i));
                    permMsgs[i] = permMsg;
                }
            }
        }
        catch (IOException e)
        {
            logError(e.getMessage());
        }

        return permMsgs;
    }


    
    public class NtcipMessage
    {
        int num;
        String text;
        String owner;
        int priority;

        NtcipMessage(int num, String text, String owner, int priority)
        {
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
         * Returns a new instance with the same values rather than this object.
         */
        public MsgLocation getMsgLocation()
        {
            return new MsgLocation( memoryType, messageSlot );
        }
    }


    /**
     * Returns null when the default info is not loaded or when no slot holds an exact match of the
     * string. The search stops at the first matching slot.
     */
    private MsgLocation findSlotNumOfMessageString( String libraryName, String msgString ) throws IOException
    {
        if( !basicDefInfo.isDone() )
        {
            invokeOperationStatus( 0, 4 );
            
            return null;
        }

   
        // An empty library name is treated the same as "Working" and searches the changeable
        // messages.
        if( !"Working".equals( libraryName ) && !"".equals( libraryName ) )
        {
            if( "Volatile".equals( libraryName ) )
            {
                int maxVolMsgs = defaultInfo.maxVolatileMsgs;
                
                if( debug )
                {
                    System.out.println( "Maximum volatile messages: " + maxVolMsgs );
                }
                
                // Volatile slots run from 1 to maxVolatileMsgs inclusive, with one device read per
                // slot. The search time grows with the slot count.
                for( int i = 1; i <= maxVolMsgs; i++ )
                {
                    String multiString = getMsgString( 4, i );

                    if( multiString.equals( msgString ) )
                    {
                        return new MsgLocation( 4, i );
                    }
                }

            }
            else if( "Fixed".equals( libraryName ) )
            {
                for( int i = 1; i <= defaultInfo.numPermMsgs; i++ )
                {
                    String multiString = getMsgString( 4, i );
                    if( multiString.equals( msgString ) )
                    {
                        return new MsgLocation( 6, i );
                    }
                }
            }
        }
        else
        {
        	int max = defaultInfo.maxChangeMsgs;
        	if( debug )
        	{
        	    System.out.println( "Maximum changeable messages: " + max );
        	}
            for( int i = 1; i <= max; i++ ) 
            {
            	
            	// Slots listed by the quirks blacklist are never read or returned for this device.
            	if( !quirks.getBlacklistedChangeableMsgs().contains( i ) )
            	{
            		String multiString = getMsgString( 3, i );
            		
            		if( multiString.equals( msgString ) )
            		{
            			return new MsgLocation( 3, i );
              
            		}
            	}
            }
        }      
        return null;
    }


    /**
     * The CRC runs LSB-first: 0x8408 is the bit-reversed form of the x^16+x^12+x^5+1 generator, so
     * the register shifts right instead of left. Changing either constant changes every checksum.
     */
    private final int POLYNOMIAL = 0x8408;
 // 1000 0100 0000 1000 - x^16+x^12+x^5+1
    private final int PRESET_VALUE = 0xFFFF;


    /**
     * Computes a 16-bit CRC with a preset of 0xFFFF and a final ones' complement masked to 16
     * bits. For an empty array the loop never runs, and ~0xFFFF & 0xFFFF gives 0.
     */
    public int crc16(byte[] data)
    {
        int i, j;
        int current_crc_value = PRESET_VALUE;
        for (i = 0; i < data.length; i++)
        {
            // Masking with 0xFF stops a negative byte from sign-extending into the upper register
            // bits. Without it, 0x80 would be XORed in as 0xFFFFFF80.
            current_crc_value = current_crc_value ^ (data[i] & 0xFF);
            for (j = 0; j < 8; j++)
            {
                if ((current_crc_value & 0x0001) != 0)
                {
                    // The unsigned shift keeps a zero entering the top bit. The register never
                    // goes above 0xFFFF inside the loop, so only the final complement needs
                    // masking.
                    current_crc_value = (current_crc_value >>> 1) ^ POLYNOMIAL;
                }
                else
                {
                    current_crc_value = (current_crc_value >>> 1);
                }
            }
        }
        current_crc_value = ~current_crc_value;
        // After ~ the int has its upper 16 bits set, so this mask is what brings the result back
        // into the range 0 to 0xFFFF.
        current_crc_value = (current_crc_value) & 0xFFFF;
        return current_crc_value;
    }


    private boolean isParsable(String s)
    {
        try
        {
            Integer.parseInt(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }


    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();


    /**
     * Returns only the first four hex digits, which are the first two bytes. For {0x1A, 0x2B,
     * 0x3C} it returns "1A2B". An input shorter than two bytes makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String byteArrayToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).substring(0, 4);
    }


    /**
     * Reads two hex digits per byte, high nibble first, so "1A2B" gives {0x1A, 0x2B}. An
     * odd-length string throws at charAt(i + 1).
     */
    public static byte[] hexToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Expects colon-separated two-digit hex octets. The size (length + 1) / 3 counts them:
     * "0A:FF:10" has 8 chars and gives 3 bytes. A plain integer string also passes, and its pieces
     * are still parsed as hex, so "12" becomes {0x12}. Any other input returns four zero bytes
     * instead of throwing.
     */
    public byte[] octetStringToByteArray(String bitmap)
    {
        if (isParsable(bitmap) | isOctet(bitmap))
        {
            byte[] dest = new byte[(bitmap.length() + 1) / 3];

            int i = 0;
            for (String s : bitmap.split(":"))
            {
                dest[i++] = (byte) Integer.parseInt(s, 16);
            }
            return dest;
        }
        else
        {
            // Return a 4 byte zero array if not a parsable string
            byte[] emptyBitmap = new byte[]
            {
                0, 0, 0, 0
            };
            return emptyBitmap;
        }
    }


    /**
     * Expands each byte to 8 ints, most significant bit first, so {0x80} gives [1,0,0,0,0,0,0,0].
     * The result always has 8 * b.length entries.
     */
    public int[] toIntArray(byte[] b)
    {
        int val;
        int[] values = new int[b.length * 8];
        for (int i = 0; i < b.length * 8; i++)
        {
            val = (b[i >> 3] >> (7 - (i & 7)) & 1);
            values[i] = val;
        }
        return values;
    }


    /**
     * The pattern only checks the allowed characters, not the layout of the octets. "::" or "ABC"
     * match, and an empty string does not.
     */
    public boolean isOctet(String s)
    {
        if (s.matches("[0-9A-Fa-f:]+"))
        {
            return true;
        }
        return false;
    }

    
    /**
     * Takes characters 69 to 79 of the packet, drops the colons and reads them as hex, so
     * "00:00:00:2A" yields "42". A short packet or bad digits give "unknown" rather than an
     * exception.
     */
    private String getReqId(String pkt){
        String reqId;
        try
        {
            reqId = Integer.parseInt( pkt.substring( 69, 80 ).replace( ":", "" ), 16) + "";
        }
        catch ( Exception e )
        {
            reqId = "unknown";
        }
        
        return reqId;
    }


    /**
     * The supplied cache is ignored.
     */
    @Override
    public void setMessageCache(MessageCache m)
    {
    }
}
