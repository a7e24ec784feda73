/*
 * Opens one SNMP v1 session over UDP and starts five threads that each send a fixed series of GET
 * or SET requests for NTCIP objects to a single device. Every request overload ends in the
 * list-based request, which builds a PDU, sends it asynchronously and blocks on a WaitLock until
 * the response listener collects the returned values and releases it. All threads share the one
 * Snmp instance and Target, so startSession has to succeed before any thread starts. Send failures
 * are retried up to three times, after which request returns null.
 */
package com.seltanex.demo;

import com.seltanex.net.OidObject;
import com.seltanex.net.ntcip.NtcipObjectDefinitions;
import com.seltanex.util.WaitLock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AsyncTest {

    private final Target target;
	private final String address;
	private final String community;
	private int port;
    private TransportMapping transport;
    private Snmp snmp;
    NtcipObjectDefinitions objs;
    
	/**
	 * Written after every successful send by whichever thread sent; volatile so the latest write
	 * from any of the five threads is visible to the others.
	 */
	private volatile long timeOfLastRequest = 0;
	
	int thread = 0;
	
	volatile boolean running = true;
	
	ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
	
	/**
	 * target is built first because getTarget reads address, port and community; if startSession
	 * throws, the constructor returns before any thread starts, so no thread can call request with
	 * snmp still null.
	 */
	public AsyncTest(){
		address="192.168.1.125";
		port=161;
		community="COMMUNITY_STRING";
		target = getTarget();
		objs = new NtcipObjectDefinitions();
		try {
			startSession();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
    	T1 t1 = new T1();
		t1.start();
    	T2 t2 = new T2();
    	t2.start();
    	T3 t3 = new T3();
    	t3.start();
    	T4 t4 = new T4();
    	t4.start();
    	T5 t5 = new T5();
    	t5.start();
	}
	

	/**
	 * Each thread passes its own number to request only so that the printed log lines can be told
	 * apart; thread 1 is the only one that sends a SET.
	 */
	class T1 extends Thread{
		@Override
		public void run() {
			request(GET, objs.fontTable(1), null, 1);
	    	request(GET, objs.moduleMake, null, 1);
	    	request(GET, objs.fontTable(1), null, 1);
	    	request(GET, objs.moduleMake, null, 1);
	    	request(SET, objs.defaultFont, 1, 1);
	    	request(GET, objs.defaultFont, null, 1);
			System.out.println("All requests sent for thread 1");
		}
	}
	class T2 extends Thread{
		@Override
		public void run() {
			request(GET, objs.fontTable(2), null, 2);
	    	request(GET, objs.moduleModel, null, 2);
	    	request(GET, objs.fontTable(2), null, 2);
	    	request(GET, objs.moduleModel, null, 2);
			System.out.println("All requests sent for thread 2");
		}
	}
	class T3 extends Thread{
		@Override
		public void run() {
			request(GET, objs.fontTable(3), null, 3);
	    	request(GET, objs.moduleVersion, null , 3);
	    	request(GET, objs.fontTable(3), null, 3);
	    	request(GET, objs.moduleVersion, null , 3);
			System.out.println("All requests sent for thread 3");
		}
	}
	class T4 extends Thread{
		@Override
		public void run() {
			request(GET, objs.fontTable(4), null, 4);
	    	request(GET, objs.tempTable(1)[2], null, 4);
	    	request(GET, objs.fontTable(4), null, 4);
	    	request(GET, objs.tempTable(1)[2], null, 4);
	    	request(GET, objs.defaultFont, null, 4);
			System.out.println("All requests sent for thread 4");
		}
	}
	class T5 extends Thread{
		@Override
		public void run() {
			request(GET, objs.fontTable(5), null, 5);
	    	request(GET, objs.powerSource, null, 5);
	    	request(GET, objs.fontTable(5), null, 5);
	    	request(GET, objs.powerSource, null, 5);
			System.out.println("All requests sent for thread 5");
		}
	}
	

	
    
    /**
     * listen() must run before any send, because responses reach the ResponseListener only through
     * the listening transport.
     */
    private void startSession() throws Exception {
    	transport = new DefaultUdpTransportMapping(new UdpAddress());

        snmp = new Snmp(transport);
        snmp.listen();
        
	}
    /**
     * With 3 retries and a 5000 ms timeout snmp4j makes up to four attempts, so an unanswered
     * request reaches the listener as a null response after roughly 20 seconds.
     */
    private Target getTarget(){
		CommunityTarget target = new CommunityTarget();
		target.setCommunity(new OctetString(community));
		target.setAddress(new UdpAddress(address+"/"+port));
		target.setRetries(3);
		target.setTimeout(5000);
		target.setVersion(SnmpConstants.version1);	
		return target;
	}
    
    /**
     * PDU type constants that request compares against; a type other than these two produces a PDU
     * with no bindings.
     */
    int GET = PDU.GET;
	int SET = PDU.SET;
	/**
	 * Wraps one OID in a list; a values list is built only for SET, so GET callers may pass null
	 * as value.
	 */
	private ArrayList<String> request(int type, OidObject oid, Object value, int thread){
		ArrayList<OidObject> single = new ArrayList<OidObject>();
		single.add(oid);
		ArrayList<Object> singleValues = null;
		if(SET == type){
			singleValues = new ArrayList<Object>();
			singleValues.add(value);
		}
		return request(type, single, singleValues, thread);
	}
	
	/**
	 * Copies both arrays into lists; fixedValues is read only for SET, so it may be null for GET.
	 */
	private ArrayList<String> request(int type, OidObject[] fixedOids, Object[] fixedValues, int thread){
		ArrayList<OidObject> oids = new ArrayList<OidObject>();
		for(int i = 0; i < fixedOids.length; i++){
			oids.add(fixedOids[i]);
		}
		ArrayList<Object> values = null;

		if(SET == type){
			values = new ArrayList<Object>();
			for(int i = 0; i< fixedValues.length; i++){
				values.add(fixedValues[i]);
			}
		}
		return request(type, oids, values, thread);
	}
	/**
	 * Bindings are matched by index: for SET, values.get(i) goes with oids.get(i), and any value
	 * that is not a String, byte[] or Integer is skipped without a binding.
	 */
	private ArrayList<String> request(int type, ArrayList<OidObject> oids, ArrayList<Object> values, int thread){
		
		final WaitLock lock = new WaitLock();
		
		PDU pdu = new PDU();
		pdu.setType(type);
		if(GET == type){
			for(int i = 0; i < oids.size(); i++){
				pdu.add(new VariableBinding(new OID(oids.get(i).oid)));
			}
		}
		if(SET == type){
			for(int i = 0; i< values.size(); i++){
				if(values.get(i) instanceof String){
					OctetString os = new OctetString(values.get(i).toString());
					pdu.add(new VariableBinding(new OID(oids.get(i).oid), os));
				}else if(values.get(i) instanceof byte[]){
					OctetString os = new OctetString((byte[]) values.get(i));
					pdu.add(new VariableBinding(new OID(oids.get(i).oid), os));
				}else if(values.get(i) instanceof Integer){
					pdu.add(new VariableBinding(new OID(oids.get(i).oid), new Integer32((int) values.get(i))));
				}
			}
		}
		final ArrayList<String> result = new ArrayList<String>();
		ResponseListener listener = new ResponseListener() {
			// Cancelling the request stops snmp4j from holding the listener for it; a null
			// response means every retry timed out, and only GET responses are copied into result
			// as strings.
			public void onResponse(ResponseEvent event) {
				((Snmp)event.getSource()).cancel(event.getRequest(), this);
				PDU response = event.getResponse();
				if(response == null){
					System.out.println("Null response.");
				}else{
					if(GET == type){
						for(int i = 0; i < response.size(); i++){
							String s = response.get(i).getVariable().toString();
							result.add(s);
						}
					}
				}
				// Reached on every path, so waitUntilFinished always returns, and after a timeout
				// result is simply empty.
				lock.finish();
			}
	    };
	    int count = 0;
	    int maxTries = 3;
	    // Every failed try counts toward maxTries; any exception other than MessageException is
	    // also printed before the loop sends again.
	    while(true){
	    	try {
	    		count++;
	    		// send returns at once; the listener later runs on an snmp4j thread, which is why
	    		// the sending thread has to wait on the lock.
	    		snmp.send(pdu, target, null, listener);
	    		timeOfLastRequest = System.nanoTime();
	    		System.out.println("THREAD "+thread+": PDU sent");
	    		lock.waitUntilFinished();
	    		System.out.println("Received response on thread "+thread+": "+Arrays.asList(result));
	    		return result;
	    	}catch (MessageException me){
	    		System.out.println("Thread "+thread+" couldn't send. (Try "+count+")");
	    		if(count == maxTries){
	    			return null;
	    		}
	    	}catch (Exception e) {
	    		e.printStackTrace();
	    		if(count >= maxTries){
	    			return null;
	    		}
	    	}
	    }
	}


	/**
	 * The constructor does all the work, opening the session and starting the five request
	 * threads.
	 */
	public static void main(String[] args){
		new AsyncTest();
	}
}
