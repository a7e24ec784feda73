package com.seltanex.net;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.info.Log;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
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
						// Only this thread removes entries, and the wait above ensures the queue
						// is not empty at this point.
						fontRequestQueue.remove().run();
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
}
