package com.seltanex.net;
import com.seltanex.solarnet.ListConverter;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.DisconnectedException;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.UnsupportedObjectException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class NtcipCommunicator extends MessageBoardCommunicator
{
	private TransportMapping transport; 
	private Snmp snmp;
	private int numRetries = 4;
	private int timeout = 5000;
	
	private volatile long timeOfLastRequest = System.nanoTime() - timeout_window;
	private volatile long timeOfLastResponse = System.nanoTime() - timeout_window;
	NtcipObjectDefinitions ntcipObjs;
	public volatile boolean remoteClosedUs = false;
	
	protected int maxInFlightLimit = 1;  // One in-flight request at a time by default
	
	private final String address;
	private final String community;
	private String port;
	
	private int transportType;
	    
	boolean connected = false;
	protected NtcipQuirks quirks = new NtcipQuirks();
	
	/** Stored default info for the board, including the OIDs it does not support. */
	NtcipBoardDefaultInfo defaultInfo;
	/** Asynchronous thread for sending requests to the board */
	SnmpRequestThread snmpReqThread = new SnmpRequestThread();
	
	
	private class SnmpRequestPacket {
		Runnable r;
		PduHandle h;
		boolean isFont;
		
		SnmpRequestPacket(Runnable r, PduHandle h, boolean font) {
			this.r = r;
			this.h = h;
			this.isFont = font;
		}
	}
	
	HashMap<String, Object> temporaryResultsStorage = new HashMap<>();

   	private volatile HashMap<PduHandle, ArrayList<Object>> handles_results = new HashMap<>();
    
    CompletableFuture<Void> reconnection_attempt;

    private boolean reconnecting = false;

	/**
	 * Completed with whether the default info update after connecting succeeded.
	 */
	CompletableFuture<Boolean> fontDefInfo = new CompletableFuture<Boolean>();
	
	
	@FunctionalInterface
	public static interface ThrowingConsumer<T> extends Consumer<T> {
        @Override
        default void accept(final T elem) {
        	try {
                acceptThrows(elem);
            } catch (RequestFailedException e) {
                throw new RuntimeException(new RequestFailedException(e.getMessage()));
            }
        }

        void acceptThrows(T t) throws RequestFailedException;
	}
	    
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
}
