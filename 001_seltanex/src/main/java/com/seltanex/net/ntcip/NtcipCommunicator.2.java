package com.seltanex.net.ntcip;

import com.seltanex.net.CustomPmppTransportMapping;
import com.seltanex.net.CustomTcpTransportMapping;
import com.seltanex.net.CustomUdpTransportMapping;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.OidObject;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.DisconnectedException;
import com.seltanex.util.ListConverter;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class NtcipCommunicator extends MessageBoardCommunicator {
	
	private TransportMapping transport;
	private Snmp snmp;
	
	private volatile long timeOfLastRequest = System.nanoTime() - timeout_window;
	private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
	
	public volatile boolean remoteClosedUs = false;
	
	protected int maxInFlightLimit = 1;
	
	private final String address, community;
	private String port;
	private int transportType;
	protected NtcipQuirks quirks = new NtcipQuirks();
	protected NtcipBoardDefaultInfo defaultInfo;
	
	private static class SnmpRequestPacket {
		Runnable r;
		PduHandle h;
		boolean isFont;
		
		SnmpRequestPacket(Runnable r, PduHandle h, boolean isFont) {
			this.r=r;
			this.h=h;
			this.isFont=isFont;
		}
	}
	
	SnmpRequestThread snmpReqThread = new SnmpRequestThread();
	
	private final NtcipBoardDefaultInfoProvider boardDefaultInfoProvider;
	
	HashMap<String,Object> temporaryResultsStorage = new HashMap<>();
	
	private volatile HashMap<PduHandle, ArrayList<Object>> handles_results = new HashMap<>();
	
	CompletableFuture<Void> reconnection_attempt;
	
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<>();
	
	@FunctionalInterface
	public interface ThrowingConsumer<T> extends Consumer<T> {
		@Override 
	    default void accept(T elem) {
	      try {
	        acceptThrows(elem);
	      } catch (RequestFailedException e) {
	        throw new RuntimeException(new RequestFailedException(e.getMessage()));
	      }
	    }
		void acceptThrows(T elem) throws RequestFailedException;
	}
	
	private void request(CompletableFuture<Void> done, PduHandle handle, int type, ArrayList<OidObject> objs, boolean unsuppObj, boolean dontFail, ThrowingConsumer<Object> callback) throws IOException {
		logInfo(">>["+handle+"] contains: "+Arrays.asList(OidObject.getDescs(ListConverter.ConvertOidObject.listToFixed(objs))));
		
		objs=cleanObjs(objs);
		if (objs.isEmpty()) {
			throw new UnsupportedObjectException("Discarding request. No valid OIDs. Request handle: "+handle);
		}
		
		HashMap<Integer32, Object[]> results = new HashMap<>();
	  
		if (true==remoteClosedUs) {
			// This OID is let through even while disconnected. Any other first OID makes the
			// caller wait on an internal reconnection; if remoteClosedUs is still set afterwards,
			// the request fails.
			if (false==objs.get(0).oid.equalsIgnoreCase("1.3.6.1.4.1.1206.4.2.6.3.6.0")) { // this OID is let through even while disconnected
				if (!reconnecting) {
					reconnection_attempt = new CompletableFuture<Void>();
					attemptInternalReconnection();
				}
				
				try {
					reconnection_attempt.get();
				} catch (InterruptedException | ExecutionException e) {
					throw new RequestFailedException(e.getMessage());
				}
				
				if (remoteClosedUs) {
					throw new DisconnectedException("Failing this request because the internal reconnection attempt was unsuccessful."); 
				}
			}
		}
		
		ArrayList<ArrayList<OidObject>> all;
		if (objs.size()>1)
			all = splitRequest(objs, handle, unsuppObj);
		else {
			all = new ArrayList<ArrayList<OidObject>>();
			all.add(objs);
		}
		int numReq=all.size();
		Integer32[] requestIds = new Integer32[numReq];
		for (int requestIndex=0; requestIndex < numReq; requestIndex++) {
			final ArrayList<OidObject> group = all.get(requestIndex);
			final PDU pdu = new PDU();
			pdu.setType(type);
			// PDU type -96 is a GET: only OIDs not answered locally go on the wire; "hard-coded
			// value" entries are filled from the temporary map or quirks afterwards.
			if (-96 == type) {

				for (int i = 0; i < group.size(); i++) {
					if (!group.get(i).desc.equals("hard-coded value")) {
						pdu.add(new VariableBinding(new OID(group.get(i).oid)));
					}
				}

			} else if (-93 == type) {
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

			// Every OID in this group is answered locally, so no packet is sent; a request ID is
			// still made so the group counts toward requestIds and the final merge below.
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
				
				requestIds[requestIndex] = createReqId();
				results.put(requestIds[requestIndex], result);
				// The results are merged only once every group has a result, so the callback fires
				// once per handle. Groups that go out on the wire finish in the listener instead.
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
						handles_results.put(handle,finals);
					}
					callback.accept("all done");
					done.complete(null);
				} 
			} else {

				ResponseListener listener = new ResponseListener() {
					@Override
					public void onResponse(ResponseEvent event) {
						Object[] result = new Object[group.size()];
						((Snmp) event.getSource()).cancel(event.getRequest(), this);

						Exception error = event.getError();
						PDU response = event.getResponse();
						if (response != null) {
							timeOfLastResponse = System.nanoTime();
							
							int errorStatus = response.getErrorStatus();
							int errorIndex = response.getErrorIndex();
							String errorStatusText = response.getErrorStatusText();
							if (errorStatus == 0) {
								if (-96 == type) {
									for (int i = 0; i < result.length; i++) {
										if (!group.get(i).desc.equals("hard-coded value")) {
											
											Variable v = response.getVariable(new OID(group.get(i).oid));

											int valueType = group.get(i).type;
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
													// -12345 marks a value missing from the response.
													// isSignReallyDisconnected tests getGlobalTime and
													// getLocalTime against this same value, so the two
													// places must match.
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
											
											// OIDs under a prefix in oidsToTemp are cached.
											// cleanObjs then rewrites later requests for them as
											// "hard-coded value", so they are read from the sign
											// only once.
											for (String s : oidsToTemp) { if (group.get(i).oid.startsWith(s)) { synchronized(temporaryResultsStorage) { temporaryResultsStorage.put(group.get(i).oid, result[i]);  } }  }
											
										} else {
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
									// A SET reply holds no values to map, so only slot 0 is filled
									// and the other slots stay null.
									result[0] = "SNMP set request successful.";
								}
								
								results.put(response.getRequestID(), result);
								logInfo("SNMP RESPONSE[" + handle + ", "+pdu.getRequestID()+"] " + event.getResponse().getBERLength()
										+ " bytes:  " + Arrays.asList(group) + ": " + Arrays.asList(result));

							} else {
								
								// With dontFail, an error status becomes a text result and the
								// batch goes on. Otherwise the handle is cancelled and the
								// callback gets the error at once.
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
							// A null response is a timeout. With unsuppObj every group has one OID
							// (see splitRequest), so the text is the marker that
							// addUnsupportedOids later parses; the prefix strings must match
							// exactly.
							if (unsuppObj) {
								result[0] = "This object is not supported by the sign: " + event.getRequest().get(0).getOid();
								results.put(event.getRequest().getRequestID(), result);
							}else {
								callback.accept("No response; the sign is disconnected. [" + handle + ", "+pdu.getRequestID()+"]");
								done.complete(null);
							}
						}
						
						// The in-flight slot is freed on every outcome, error or timeout included.
						// Otherwise the request thread would block for good once maxInFlightLimit
						// is reached.
						snmpReqThread.requestFinished(pdu.getRequestID());
						// Wakes the request thread waiting on mainReqQueue so the next pending
						// request can start.
						if (snmpReqThread.inFlightCount < maxInFlightLimit) {
							synchronized (snmpReqThread.mainReqQueue) {
								snmpReqThread.mainReqQueue.notify();
							}
						}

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

				// The ID is set here, before queuing, so requestIds is filled for every group
				// before any response can be counted against it.
				pdu.setRequestID(createReqId());
				requestIds[requestIndex] = pdu.getRequestID();

				final Integer32 requestID = requestIds[requestIndex];
				final boolean isFontReq = isFontRequest(group);
				snmpReqThread.pendSnmpRequest(new SnmpRequestPacket(new Runnable() {
					@Override
					public void run() {
						try {
							logInfo("SNMP REQUEST[" + handle + ", "+requestID+"] " + pdu.getBERLength() + " bytes: " + group);
							snmp.send(pdu, getTarget(), handle, listener);
							snmpReqThread.requestStarted(requestID, isFontReq);
							timeOfLastRequest = System.nanoTime();
						} catch (IOException e) {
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

							// A failed send is taken as a lost connection. The callback and done
							// are completed first so the caller is not left waiting.
							handleDisconnection();
						}
					}
				}, handle, isFontReq));
			}
		}
	
	}
	
	static ArrayList<String> oidsToTemp = new ArrayList<String>();

	/**
	 * Reads both clocks as a probe. Only when both come back as the -12345 marker is the sign
	 * taken as disconnected.
	 */
	private boolean isSignReallyDisconnected() throws IOException {
		if (getGlobalTime()==-12345l && getLocalTime()==-12345l) {
			logInfo("No response when attempting to confirm a disconnection.");
			return true;
		} else {
			logInfo("Confirmed that sign is still connected.");
			return false;
		}
	}

	/**
	 * Adds OIDs that timed out to the saved unsupported list. When updating, it waits for
	 * fontDefInfo first and skips the save if that completed false. Nothing is saved if the probe
	 * shows the sign is disconnected, since timeouts then say nothing about support.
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
	 * Anything under this prefix marks the whole group as a font request for the request thread.
	 */
	private boolean isFontRequest(ArrayList<OidObject> objs){
		for (int i=0;i<objs.size();i++) {
			if (objs.get(i).oid.startsWith("1.3.6.1.4.1.1206.4.2.3.3.")) return true;
		}
		return false;
	}

	private boolean reconnecting = false;

	private void attemptInternalReconnection() throws IOException { 
		reconnecting = true; 

		if (quirks.mayWeReconnect()) { 
			logInfo("Attempting to reconnect the transport."); 
			verifyConnection(); 
			logInfo("Successfully reconnected."); 
			remoteClosedUs = false; 
		    
		} else { 
			logInfo("We're disconnected because remote closed us but quirks says we should not attempt a reconnection."); 
		    
		} 

		reconnecting = false; 
		reconnection_attempt.complete(null); 
	} 

	/**
	 * Splits OIDs into groups that fit maxByteload. With unsuppObj, or with multi-row requests the
	 * quirks disallow, each OID goes alone so a timeout can be pinned to one OID.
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
			
		// Base size is 34 bytes of packet overhead plus 29 for the first batch only; later batches
		// restart at 34. Each OID adds its byteload plus 20. With a 1200 limit and byteload 10,
		// the first batch holds (1200-63)/30 = 37 OIDs.
		int loading = 20+14; // allow for the packet overhead 
		loading+=29;
		ListIterator<OidObject> itr = objs.listIterator(); 
		while (itr.hasNext()){ 
			ArrayList<OidObject> batch = new ArrayList<OidObject>(); 
			
			int nextByteload = objs.get(itr.nextIndex()).byteload+20+(loading);
			
			// A single OID that cannot fit even alone fails the whole request, since no split
			// could send it. Without this check the inner loop would add nothing and the outer
			// loop would never end.
			if (nextByteload >= maxByteload) { 
				throw new RequestFailedException("The potential byteload for "+ objs.get(itr.nextIndex()).desc + " is too large to send in an SNMP request for this sign.");
			}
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

	int maxByteload = 1200;

	protected void setMaxByteload(int max){
		maxByteload = max;
	}


	/**
	 * Two distinct OIDs that differ only in their last character are taken as rows of the same
	 * table. Only one character is dropped, so row indexes of more than one digit are compared in
	 * full.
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
	 * Drops OIDs marked unsupported by quirks or default info. OIDs with a cached or hard-coded
	 * value become placeholders of type 0 that are answered without asking the sign.
	 */
	private ArrayList<OidObject> cleanObjs(ArrayList<OidObject> objs) {
		ArrayList<OidObject> goodOids = new ArrayList<>();
		for (int i=0;i<objs.size();i++) {
			if (!quirks.getUnsupportedOids().contains(objs.get(i).oid) && ( defaultInfo==null || !Arrays.asList(defaultInfo.unsuppOids).contains((objs.get(i).oid)))) {
				// the OID has not been marked as unsupported
				if (temporaryResultsStorage.containsKey(objs.get(i).oid) || quirks.getHardCodedOidValues().containsKey(objs.get(i).oid)) {
					goodOids.add(new OidObject(objs.get(i).oid, "hard-coded value", 0));
				}else {
					goodOids.add(objs.get(i));
				}
			}
		}
		return goodOids;
	}



	/**
	 * Any existing transport is closed before a new one is made. Type 2 is TCP, type 3 is PMPP,
	 * which needs a parseable port and a resolvable address, and any other value uses UDP. A new
	 * Snmp session is bound each time.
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
		transport.listen();
	}
}
