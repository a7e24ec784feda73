/*
 * Reads typed packets from a connection and passes each one to the registered handlers, and writes
 * outgoing packets in the other direction. readPacket blocks until a listener exists, reads a
 * one-byte type, builds a packet or refills a shared one, and hands it to dispatchPacket, which
 * runs every handler under the listeners lock and then logs the packet. Two arrays indexed by
 * subscription ID are filled by setIdCache from outgoing data subscriptions and incoming
 * subscription success packets. They let event, text, graphics and cancellation packets that carry
 * only a subscription ID get their source ID and argument filled in. Each send method first waits
 * for version negotiation, then writes and flushes under sendLock.
 */
package com.seltanex.protocols.events;

import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ByteArrayCache;
import com.seltanex.util.ConnectionLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SourceProtocol extends SolartechProtocol
{
	//=========================================================================
	// Member variables
	//=========================================================================
				
	private final List<EventsPacketHandler> listeners = new ArrayList<EventsPacketHandler>();
	/**
	 * Set to false by close on another thread and read by the reading thread after each type byte;
	 * volatile so the reader sees the change without taking a lock.
	 */
	private volatile boolean run = true;
	/**
	 * Held around each write-and-flush, so bytes from two threads sending at once are not
	 * interleaved on the stream.
	 */
	private final Object sendLock = new Object();
	
	// Indexed by subscription ID.  These caches get loaded up as we send 
	// subscribe commands or receive subscription confirmations, matching up the
	// subscription ID to the sourceID and argument, so that packets carrying
	// only a subscription ID can be filled in.
	private String[] sourceIdCache = new String[16];
	/**
	 * Parallel to sourceIdCache: both start with 16 slots and are grown together in setIdCache, so
	 * one index gives a matching source ID and argument.
	 */
	private String[] argumentCache = new String[16];
	
	/**
	 * Guards both caches, including swapping in the larger arrays, so every read of a slot takes
	 * this lock to avoid seeing a half-grown pair.
	 */
	private final Object sourceIdLock = new Object();
	public String[] associatedSourceIDs         = new String[32];
	public int[] associatedSubscriptionIDs      = new int[32];
	
//	Associated with text packets.  Collects all of the pieces of a broken-up message.
	private final HashMap<Integer,ByteArrayCache> textDataCaches = new HashMap<>();
	
	//Reusable packet objects to reduce garbage collection
	private final EventsEventPacket eventPacket = new EventsEventPacket("", 0, 0, 0L, 0);
	/**
	 * These shared instances are refilled on each packet of their type, so a handler that keeps a
	 * reference sees it overwritten by the next packet; for versions above 0 the read and dispatch
	 * happen while holding the packet's own lock.
	 */
	private final EventsTextDataPacket textPacket = new EventsTextDataPacket("",0,"");
	private final EventsGraphicsDataPacket graphicsPacket = new EventsGraphicsDataPacket("");
	
	/**
	 * Null means no logging; dispatchPacket and the log helpers check for null before use.
	 */
	private ConnectionLog connectionLog = null;
	
	/**
	 * Stored as MAXIMUM_PROTOCOL_VERSION by both constructors; readPacket treats 0 with its own
	 * table and any other version with the newer table.
	 */
	private static final int VERSION = 1;
	
	//=========================================================================
	// Initialization
	//=========================================================================
	
	
	protected SourceProtocol()
	{
		// Passes a null secret and reconnector with both flags false, and sets only the maximum
		// version, leaving isServer and the minimum version as the superclass sets them.
		super(null, null, false, false);
		MAXIMUM_PROTOCOL_VERSION = VERSION; 
	}
	
	
	public SourceProtocol(Reconnector reconnector, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect)
	{
		// The superclass takes the secret before the reconnector, so the two are swapped here
		// relative to this constructor's parameters.
		super(secret, reconnector, canRestart, waitForConnect);
		this.isServer = isServer;
		MAXIMUM_PROTOCOL_VERSION = VERSION;
		// A minimum of 0 keeps version 0 within the allowed range, and readPacket has a separate
		// packet table for it.
		MINIMUM_PROTOCOL_VERSION = 0;
	}

	//=========================================================================
	// Event reading loop
	//=========================================================================

	@Override
	public void readPacket() throws IOException
	{
    int packetType;
    // Reading does not start until a handler is registered, so no packet is consumed with nobody
    // to receive it. wait releases the lock until addListener calls notifyAll; an interrupt is
    // swallowed and the loop checks again.
    synchronized (listeners) 
    {
      while(listeners.size()<1) 
      {
        //Nobody is listening, so just wait a bit for them.
        try { listeners.wait(); } catch(InterruptedException e){}
      }
    }

    // Version 0 uses the older table, where type 4 is a connection request, types above 11 are
    // rejected, and event packets get no subscription lookup.
    switch (protocolVersion)
    {
        case 0:
        	packetType = in.readUnsignedByte();
        	// If close has cleared run, the packet body is left unread and nothing is dispatched.
        	if (!run) return;
        	
        	switch (packetType)
        	{
        		case 0:
        			dispatchPacket(new EventsTextSourceInformationPacket(in, protocolVersion));
        			break;
            
        		case 1:
        			dispatchPacket(new EventsGraphicsSourceInformationPacket(in));
        			break;
            
        		case 2:
        			dispatchPacket(new EventsFilterPacket(in, protocolVersion));
        			break;
            
        		case 3:
        			eventPacket.readData(in, protocolVersion);
        			dispatchPacket(eventPacket);
        			break;

        		case 4:
        			dispatchPacket(new EventsSourceConnectionRequestPacket(in));
        			break;
            
        		case 5:
        			dispatchPacket(new EventsFilterCancellationPacket(in));
        			break;
            
        		case 6:
        			dispatchPacket(new EventsDataSourceDescriptionPacket(in));
        			break;
            
        		case 7:
        			dispatchPacket(new EventsDisplayDriverDescriptionPacket(in));
        			break;
            
        		case 8:
        			dispatchPacket(new EventsArgumentPacket(in));
        			break;
            
        		case 9:
        			dispatchPacket(new EventsDataRequestPacket(in));
        			break;

        		case 10:
        			dispatchPacket(new EventsTextDataPacket(in,protocolVersion));
        			break;

        		case 11:
        			dispatchPacket(new EventsGraphicsDataPacket(in,protocolVersion));
        			break;

        		default:
        			// Any type outside 0 to 11 ends reading with an IOException, and its body is
        			// not consumed.
        			throw new IOException("DataSourceSourceDaemonProtocol.run: Unsupported packet type "+packetType);
        	}
        	return;
        default:
        	packetType = in.readUnsignedByte();
        	
        	if (!run) return;
        	
        	switch( packetType ) {
        	case 0:
        	    EventsTextSourceInformationPacket sourcePacket;
        		dispatchPacket(sourcePacket = new EventsTextSourceInformationPacket(in, protocolVersion));
        		break;

        	case 1:
        		dispatchPacket(new EventsGraphicsSourceInformationPacket(in));
        		break;

        	case 2:
        		dispatchPacket(new EventsFilterPacket(in, protocolVersion));
        		break;

        	case 3:
        	    
        		// Holding the packet's lock keeps the read, source lookup and dispatch together,
        		// so another thread using this instance cannot see it half-filled.
        		synchronized(eventPacket) {
        			eventPacket.readData(in, protocolVersion );

        			synchronized (sourceIdLock ) {
        				// An ID outside the array, for example 16 while the arrays still have 16
        				// slots, only prints a message and setSourceID is not called. An in-range
        				// ID that was never cached yields a null source ID.
        				if( eventPacket.getSubscriptionID() >= 0 && eventPacket.getSubscriptionID() < sourceIdCache.length ) {
        					eventPacket.setSourceID(sourceIdCache[eventPacket.getSubscriptionID()]);
        				} else {
        					System.out.println("SourceProtocol.readPacket: unknown subscription ID "+eventPacket.getSubscriptionID()); 
        				}
        			}

        			dispatchPacket(eventPacket);
        		}
        		break;

        	case 4:
        		dispatchPacket(new EventsDataSourceSubscriptionPacket(in));
        		break;

        	case 5:
        		dispatchPacket(new EventsFilterCancellationPacket(in));
        		break;

        	case 6:
        		dispatchPacket(new EventsDataSourceDescriptionPacket(in));
        		break;

        	case 7:
        		dispatchPacket(new EventsDisplayDriverDescriptionPacket(in));
        		break;

        	case 8:
        		dispatchPacket(new EventsArgumentPacket(in));
        		break;

        	case 9:
        		dispatchPacket(new EventsDataRequestPacket(in));
        		break;

        	case 10:
        	  synchronized( textPacket ) {
        	    // The text read is given the shared caches map so pieces of a message split across
        	    // packets can be collected.
        	    textPacket.readData(in,protocolVersion,textDataCaches);
        	    int subscriptionID = textPacket.getSubscriptionID();

        	    synchronized( sourceIdLock ) {
        	      // Unlike event packets, an out-of-range ID here is skipped silently, and the
        	      // argument is filled in as well as the source ID.
        	      if( subscriptionID >= 0 && subscriptionID < sourceIdCache.length) {
        	        textPacket.setSourceID( sourceIdCache[subscriptionID] );
        	        textPacket.setArgument(argumentCache[subscriptionID]);
        	      }
        	    }

        	    dispatchPacket(textPacket);
        	  }
        	  break;

        	case 11:
        		synchronized( graphicsPacket ) {
        			graphicsPacket.readData(in,protocolVersion);

        			int subscriptionID = graphicsPacket.getSubscriptionID();

        			synchronized( sourceIdLock ) {
        				if( subscriptionID >= 0 && subscriptionID < sourceIdCache.length) {
        					graphicsPacket.setSourceID( sourceIdCache[subscriptionID] );
        					graphicsPacket.setArgument(argumentCache[subscriptionID]);
        				}
        			}
        			dispatchPacket(graphicsPacket);
        		}
        		break;

        	case 12:
        		dispatchPacket(new EventsSourceUnavailablePacket(in));
        		break;
        	case 13:
        		dispatchPacket(new EventsDataSourceNotificationRequestPacket(in));
        		break;

        	case 14:
        		dispatchPacket(new EventsEventSourceNotificationRequestPacket(in));
        		break;
        		
        	case 15:
        		dispatchPacket(new EventsEventDescriptionPacket(in));
        		break;
        			
        	case 16:
        		// Type 16 is rejected the same way as an unknown type.
        		throw new IOException("SourceProtocol.run: Unsupported packet type "+packetType);

        	case 17:

        		// Nothing in this class clears a cache slot, so the mapping stays after a
        		// cancellation until a later setIdCache with the same ID overwrites it.
        		EventsSubscriptionCancellationPacket cancellationPacket = new EventsSubscriptionCancellationPacket(in); 

        		int subscriptionID = cancellationPacket.getSubscriptionID();
        		
        		synchronized (this.sourceIdLock) {
        			if(subscriptionID >= 0 && subscriptionID < sourceIdCache.length) {
        				cancellationPacket.setSourceID(sourceIdCache[subscriptionID]);
        				cancellationPacket.setArgument(argumentCache[subscriptionID]);
        			}
        		}
        		
        		dispatchPacket(cancellationPacket);
        		
        		break;
        		
        	case 18:
        		
        		EventsSubscriptionSuccessPacket successPacket = new EventsSubscriptionSuccessPacket(in);
        		
        		// The mapping is stored before handlers run, so handlers and any later packet with
        		// this ID can resolve the source ID and argument.
        		this.setIdCache(successPacket.getSubscriptionID(), successPacket.getSourceID(), successPacket.getArgument());
        		
        		dispatchPacket(successPacket);

        		break;
        		
        	case 19:
        		dispatchPacket(new EventsInvalidArgumentPacket(in));
        		break;
        		
        	default:
        		throw new IOException("SourceProtocol.run: Unsupported packet type "+packetType);
        	}
        	break;
      }
	}

	//=========================================================================
	// Subscription save
	//=========================================================================
	public void setIdCache(int subscriptionID,String sourceID,String argument) {
		// A null source ID, a null argument or a negative ID stores nothing, so packets with that
		// ID keep whatever the slot already held, which is null if it was never set.
		if (sourceID == null || argument == null) return;
		if (subscriptionID < 0) return;

		synchronized (sourceIdLock) {
			// Growth is exact: with 16 slots and ID 40, both arrays become 41 long and slots 0 to
			// 15 are copied, so IDs rising one at a time reallocate on each call.
			if(subscriptionID >= sourceIdCache.length )
			{	//Make sure 'data save' arrays are big enough to hold current subscription
				String[] tmp = new String[subscriptionID + 1];
				for(int i = 0; i < sourceIdCache.length;i++)
				{ tmp[i] = sourceIdCache[i]; }
				sourceIdCache = tmp;
				tmp = new String[subscriptionID + 1];
				for(int i = 0; i < argumentCache.length;i++)
				{ tmp[i] = argumentCache[i]; }
				argumentCache = tmp;
			}

			// A later call with the same ID replaces the earlier pair.
			sourceIdCache[subscriptionID] = sourceID;
			argumentCache[subscriptionID] = argument;
		}
	}

	
  @Override
  public void connectionClosed()
  {
    // An exception from one handler is printed and the remaining handlers are still notified.
    synchronized (listeners)
    { for(EventsPacketHandler h : listeners) 
    {
      try
      { h.connectionClosed(); }
      catch(Exception ex) { ex.printStackTrace(); }
    }}
  }
  
  
  @Override
  public void connectionOpened()
  {
    synchronized (listeners)
    { for(EventsPacketHandler h : listeners) 
    {
      try
      { h.connectionOpened(); }
      catch(Exception ex) { ex.printStackTrace(); }
    }}
  }


	/**
	 * run is cleared before disconnecting, so a read that returns a type byte afterwards does not
	 * dispatch anything.
	 */
	public void close() {
		run = false;
		disconnect();
	}

	//=========================================================================
	// Utility functions
	//=========================================================================

	private void dispatchPacket(EventsPacket packet)
	{
		// Handlers run while the listeners lock is held, so addListener and removeListener from
		// other threads wait until dispatch finishes. A handler exception is printed and does not
		// stop the other handlers or the reading loop.
		synchronized (listeners)
		{ for(EventsPacketHandler h : listeners)
		{
			try
			{ packet.runHandler(h); }
			catch(Exception ex) { ex.printStackTrace(); }
		}}
		// Logging happens after the handlers, so for a shared packet the logged text shows its
		// state after they ran.
		if (connectionLog != null)
		{
		  connectionLog.readPacket(packet.getClass().getSimpleName()+": "+packet.toString());
		}
	}
	
	//=========================================================================
	// Listener management
	//=========================================================================
	
	public void addListener(EventsPacketHandler handler)
	{
		synchronized (listeners)
		{ 
		  listeners.add(handler);
		  // Wakes a readPacket call waiting for its first listener.
		  listeners.notifyAll();
		}
		
	}
	
	/**
	 * If the last listener is removed, the next readPacket call blocks again before reading any
	 * byte.
	 */
	public void removeListener(EventsPacketHandler handler)
	{
		synchronized (listeners)
		{ listeners.remove(handler); }
 		
	}

	//=========================================================================
	// Public send functions
	//=========================================================================
	
	public void send( EventsPacket packet ) throws IOException {
		// Waiting first means protocolVersion is settled before it selects the packet layout in
		// write.
		waitForVersionNegotiation();
		// Data source subscriptions have their mappings cached before the packet is written, as
		// subscribeData does. The loop runs over sourceIDs, so arguments and subscriptionIDs need
		// at least as many entries.
		if( packet instanceof EventsDataSourceSubscriptionPacket ) {
			EventsDataSourceSubscriptionPacket edssp = (EventsDataSourceSubscriptionPacket)packet;
			String[] sourceIDs = edssp.getSourceIDs();
			String[] arguments = edssp.getArguments();
			int[] subscriptionIDs = edssp.getSubscriptionIDs();

			// cache the source id in case we need to map a subscription ID that comes back to a source
			// This is only for datasources.
			for( int i = 0; i < sourceIDs.length; i++ ) {
				setIdCache(subscriptionIDs[i],sourceIDs[i],arguments[i]);
			}
		}
		
		
		synchronized (sendLock)
		{
			packet.write(out, protocolVersion);
			out.flush();
		}
	}

	@Deprecated
  public void sendDisplayDriverDescription(int boardWidth, int boardHeight, int bitsPerPixel, int bitsPerColor) throws IOException
  {
	  waitForVersionNegotiation();
  	  synchronized (sendLock)
  	  {
  		EventsDisplayDriverDescriptionPacket.writePacket(out, protocolVersion, boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
  		out.flush();
  	  }
  }
	
	@Deprecated
	public void sendSourceDescription(String sourceID, int dataType, int transferMode, String alternateMessage) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		  EventsDataSourceDescriptionPacket.writePacket(out, protocolVersion, sourceID, dataType, transferMode, alternateMessage);
		  out.flush();
		}
	}
	
	@Deprecated
	public void requestConnections(String uri, int numSources, String[] sources, String[] arguments) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		  EventsSourceConnectionRequestPacket.writePacket(out, protocolVersion, uri, numSources, sources, arguments);
		  out.flush();
		}
	}
	
	@Deprecated
	public void filterEvent(String sourceID) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		  // Writes the same packet as subscribeEvent, with subscription ID 0 and skip count 0.
		  EventsFilterPacket.writePacket(out, protocolVersion, sourceID, 0, 0);
		  out.flush();
		}
	}
	
	@Deprecated
	public void requestData(String sourceID) throws IOException
	{
		waitForVersionNegotiation();
		synchronized ( sendLock ) 
		{
			EventsDataRequestPacket.writePacket(out, protocolVersion, sourceID);
			out.flush();
		}
	}
	
	/**
	 * Unlike subscribeData, no mapping is cached here; event packets for this ID resolve only if
	 * another call has already filled that slot.
	 */
	public void subscribeEvent(String sourceID, int subscriptionID, int skipCount) throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock)
		{ 
		  EventsFilterPacket.writePacket(out,protocolVersion,sourceID,subscriptionID,skipCount);
		  out.flush();
		}
	}

	
	public void subscribeData(int skipCount, int width, int height, int bitsPerPixel, int bitsPerColor, int numSources, String[] sourceIDs, String[] arguments,int[] subscriptionIDs) throws IOException {
		waitForVersionNegotiation();

		// cache the source id in case we need to map a subscription ID that comes back to a source
		for( int i = 0; i < numSources; i++ ) {
			setIdCache(subscriptionIDs[i],sourceIDs[i],arguments[i]);
		}

		synchronized (sendLock)
		{
			EventsDataSourceSubscriptionPacket.writePacket(out, protocolVersion, skipCount, width, height, bitsPerPixel, bitsPerColor, numSources, sourceIDs, arguments, subscriptionIDs);
			out.flush();
		}
	}
	
	public void subscriptionSuccess(String sourceID, String argument, int subscriptionID) throws IOException{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{ 
		  EventsSubscriptionSuccessPacket.writePacket(out,protocolVersion,sourceID,argument,subscriptionID);
		  out.flush();
		}
	}
	
	public void sourceUnavailable(String sourceID) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		  EventsSourceUnavailablePacket.writePacket(out, protocolVersion, sourceID);
		  out.flush();
		}
	}
	
	public void invalidArgument( String sourceId, String argument, String message) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{ 
		  EventsInvalidArgumentPacket.writePacket(out, protocolVersion, sourceId, argument, message);
		  out.flush();
		}
	}
	
	/**
	 * The cache entry for this ID is not cleared here.
	 */
	public void cancelSubscription(int subscriptionID) throws IOException
	{
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		  EventsSubscriptionCancellationPacket.writePacket(out,protocolVersion,subscriptionID);
		  out.flush();
		}
	}
	
	public void dataSourceNotificationRequest() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		    EventsDataSourceNotificationRequestPacket.writePacket(out,protocolVersion);
		    out.flush();
		}
	}

	public void eventSourceNotificationRequest() throws IOException {
		waitForVersionNegotiation();
		synchronized (sendLock)
		{
		    EventsEventSourceNotificationRequestPacket.writePacket(out,protocolVersion);
		    out.flush();
		}
	}
	
	//=========================================================================
  // Logging
  //=========================================================================
  public final void setConnectionLog(ConnectionLog log)
  {
    this.connectionLog = log;
  }
  
  protected final void log(String format, Object... args)
  {
    // Logging is a no-op until setConnectionLog supplies a log.
    if (connectionLog != null)
      connectionLog.log(format, args);
  }
  
  protected final void logReadPacket(String desc)
  {
    if (connectionLog != null)
      connectionLog.readPacket(desc);
  }
  
  //=========================================================================
  // String representation
  //=========================================================================
  @Override
  public String toString()
  {
    return "SourceProtocol";
  }
	
}
