/*
 * Reads one tagged packet at a time from the connection, builds the matching packet object and
 * hands it to every registered handler, and writes outgoing packets under a shared lock.
 * readPacket blocks until at least one listener exists, then decodes by negotiated version:
 * version 0 uses a short table, any other version a wider one. Two caches map subscription IDs to
 * source IDs and arguments. They are filled when subscriptions are sent or a success packet
 * arrives, and used to label incoming event, text, graphics and cancellation packets. Each send
 * method waits for version negotiation, then writes and flushes under sendLock; close clears the
 * run flag so a read finishing afterwards is dropped.
 */
package com.seltanex.protocols.events;

import com.seltanex.info.Log;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.util.ByteArrayCache;
import com.seltanex.util.ConnectionLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SourceProtocol extends SolartechProtocol {

	/**
	 * Handlers that receive every decoded packet; the list is also the monitor readPacket waits on
	 * until addListener adds one.
	 */
	private final List<EventsPacketHandler> listeners = new ArrayList<>();

	/**
	 * Cleared by close and checked after each packet ID byte is read, so nothing is dispatched
	 * once closing starts; volatile because close may run on another thread.
	 */
	private volatile boolean run = true;

	/**
	 * Serialises writes to out so each packet is written and flushed whole, without bytes from
	 * another thread in between.
	 */
	private final Object sendLock = new Object();

	/**
	 * Both maps are keyed by subscription ID, are always written together in setIdCache, and are
	 * read only while holding sourceIdLock.
	 */
	private final HashMap<Integer,String> sourceIdCache = new HashMap<Integer,String>();
	private final HashMap<Integer,String> argumentCache = new HashMap<Integer,String>();
	private final Object sourceIdLock = new Object();

	public String associatedSourceIDs[] = new String[64];
	public int associatedSubscriptionIDs[] = new int[64];


	/**
	 * Handed to EventsTextDataPacket.readData on every text packet, so whatever it stores there
	 * lasts for the life of this protocol object.
	 */
	private final HashMap<Integer,ByteArrayCache> textDataCaches = new HashMap<Integer,ByteArrayCache>();

	/**
	 * These three packets are single instances refilled by readData on each arrival, so handlers
	 * get the same object every time and must copy any data they keep after the call.
	 */
	private final EventsEventPacket eventPacket = new EventsEventPacket("",0,0,0L,0);
	private final EventsTextDataPacket textPacket = new EventsTextDataPacket("",0,"");
	private final EventsGraphicsDataPacket graphicsPacket = new EventsGraphicsDataPacket("");

	private ConnectionLog connectionLog = null;

	private static final int VERSION = 1;
	private static final String LOG_ID = "SourceProtocol";

	protected SourceProtocol()
	{
		super(null, null, false, false);
		MAXIMUM_PROTOCOL_VERSION = 1;
	}

	/**
	 * The superclass takes the secret before the reconnector, the reverse of this constructor's
	 * order; the accepted version range is 0 to 1.
	 */
	public SourceProtocol(Reconnector cm, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect)
	{
		super(secret, cm, canRestart, waitForConnect);
		this.isServer = isServer;
		MAXIMUM_PROTOCOL_VERSION = 1;
		MINIMUM_PROTOCOL_VERSION = 0;
	}

	@Override
	public void readPacket() throws IOException {
		
		// Get notified when there are listeners waiting.
		synchronized(listeners) {
			// The loop rechecks after each wakeup, and a swallowed interrupt keeps the reader
			// blocked until addListener calls notifyAll.
			while(listeners.size() < 1) {
				try {
					listeners.wait();
				} catch (InterruptedException ie) {
					// Keep waiting.
				}
			}
		}
		
		int packetID = 0;
		
		// Version 0 is fully handled and returns inside this case; every other version falls
		// through to the wider table below.
		switch(protocolVersion)
		{
			case 0:
			{
				packetID = in.readUnsignedByte();
				if(!run) {
					return;
				}

				switch(packetID) {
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
						// In version 0 the shared event packet is refilled without locking it and
						// without the source ID lookup done for later versions.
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
						dispatchPacket(new EventsTextDataPacket(in, protocolVersion));
						break;
					case 11:
						dispatchPacket(new EventsGraphicsDataPacket(in, protocolVersion));
						break;			
					default:
						// An unknown ID throws before any packet body is read, so the stream
						// cannot be resynchronised.
						throw new IOException("DataSourceSourceDaemonProtocol.run: Unsupported packet type "+packetID);
				}

				return;
			}
		}

		packetID = in.readUnsignedByte();

		// If was asked to stop in the meanwhile, then just be done. Else dispatch.
		if(!run) {
			return;
		}

		// Packet IDs for any version other than 0; IDs 4 and 16 differ from the version 0 table.
		switch(packetID) {

			case 0:
				EventsTextSourceInformationPacket sourceInformationPacket = new EventsTextSourceInformationPacket(in, protocolVersion);
				dispatchPacket(sourceInformationPacket);
				break;
			case 1:
				dispatchPacket(new EventsGraphicsSourceInformationPacket(in));
				break;
			case 2:
				dispatchPacket(new EventsFilterPacket(in, protocolVersion));
				break;
			case 3:
				// Locking the shared packet keeps a second reader from refilling it during
				// dispatch; the lock order is packet first, then sourceIdLock.
				synchronized(eventPacket) {
					eventPacket.readData(in, protocolVersion);
					synchronized(sourceIdLock) {
						if (sourceIdCache.containsKey(eventPacket.getSubscriptionID()))
							eventPacket.setSourceID(sourceIdCache.get(eventPacket.getSubscriptionID()));
						else {
							// An unknown subscription is only logged; the packet is still
							// dispatched without a cached source ID being set.
							Log.info("SourceProtocol", "SourceProtocol.readPacket: unknown subscription ID " + eventPacket.getSubscriptionID());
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
				// Unlike events, an unknown ID here is not logged, and the argument is null for
				// IDs cached by subscribeEvent.
				synchronized(textPacket) {
					textPacket.readData(in, protocolVersion, textDataCaches);
					int sIndex = textPacket.getSubscriptionID();
					synchronized(sourceIdLock) {
						if(sourceIdCache.containsKey(sIndex)) {
							textPacket.setSourceID(sourceIdCache.get(sIndex));
							textPacket.setArgument(argumentCache.get(sIndex));
						}
					}
					dispatchPacket(textPacket);
				}
				break;
			case 11:
				synchronized(graphicsPacket) {
					graphicsPacket.readData(in, protocolVersion);
					int sIndex = graphicsPacket.getSubscriptionID();
					synchronized(sourceIdLock) {
						if(sourceIdCache.containsKey(sIndex)) {
							graphicsPacket.setSourceID(sourceIdCache.get(sIndex));
							graphicsPacket.setArgument(argumentCache.get(sIndex));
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
				// Unsupported at this time.
				throw new IOException("SourceProtocol.run: Unsupported packet type "+packetID);
			case 17:	
				// A new object per packet, labelled from the cache; the cache entry itself is kept
				// after the cancellation.
				EventsSubscriptionCancellationPacket cancellationPacket = new EventsSubscriptionCancellationPacket(in);
				int sIndex = cancellationPacket.getSubscriptionID();
				synchronized(sourceIdLock) {
					if(sourceIdCache.containsKey(sIndex)) {
						cancellationPacket.setSourceID(sourceIdCache.get(sIndex));
						cancellationPacket.setArgument(argumentCache.get(sIndex));
					}
				}
				dispatchPacket(cancellationPacket);
				break;
			case 18:
				EventsSubscriptionSuccessPacket successPacket = new EventsSubscriptionSuccessPacket(in);
				// Cached before dispatch so handlers and later data packets for this ID already
				// see the mapping; a null source ID leaves the caches unchanged.
				setIdCache(successPacket.getSubscriptionID(), successPacket.getSourceID(), successPacket.getArgument());

				dispatchPacket(successPacket);
				break;
			case 19:
				dispatchPacket(new EventsInvalidArgumentPacket(in));
				break;
			case 20:
				dispatchPacket(new EventsSourceConfigurationCommandPacket(in));
				break;
			default:
				throw new IOException("SourceProtocol.run: Unsupported packet type "+packetID);

		}
	}

	/**
	 * A null sourceID returns early. An existing subscription ID is overwritten in both maps, and
	 * a null argument is stored as is.
	 */
	public void setIdCache(int subscriptionID, String sourceID, String argument) {
		if(sourceID == null) {
			return;
		}
		synchronized(sourceIdLock) {
			sourceIdCache.put(subscriptionID, sourceID);
			argumentCache.put(subscriptionID, argument);
		}
	}

	@Override
	public void connectionClosed() {
		// An exception from one handler is printed and the remaining handlers are still notified;
		// connectionOpened follows the same rule.
		synchronized(listeners) {
			for(EventsPacketHandler h : listeners) {
				try {
					h.connectionClosed();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void connectionOpened() {
		synchronized (listeners) {
			for(EventsPacketHandler h : listeners) {
				try {
					h.connectionOpened();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void close() {
		// The flag is cleared before disconnecting, so a reader that still gets a byte returns
		// instead of dispatching.
		run = false;
		disconnect();
	}

	/**
	 * Handlers run while the listeners lock is held, so addListener and removeListener on other
	 * threads wait until the dispatch ends. The packet reaches the connection log only after every
	 * handler has run.
	 */
	private void dispatchPacket(EventsPacket packet) {
		synchronized(listeners) {
			for(EventsPacketHandler h : listeners) {
				try {
					packet.runHandler(h);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if(connectionLog != null) {
			connectionLog.readPacket(packet.getClass().getSimpleName()+": "+packet.toString());
		}
	}

	public void addListener(EventsPacketHandler handler) {
		synchronized(listeners) {
			listeners.add(handler);
			// Wakes readPacket if it is waiting for its first listener; the same handler added
			// twice receives each packet twice.
			listeners.notifyAll();
		}
	}

	public void removeListener(EventsPacketHandler handler) {
		synchronized(listeners) {
			// Removes one occurrence only.
			listeners.remove(handler);
		}
	}
	
	public void send(EventsPacket packet) throws IOException {
		waitForVersionNegotiation();

		// Subscriptions are cached before writing. The loop runs over the source ID array, so the
		// argument and subscription ID arrays must be at least as long, and null source IDs are
		// skipped.
		if(packet instanceof EventsDataSourceSubscriptionPacket) {
			EventsDataSourceSubscriptionPacket edssp = (EventsDataSourceSubscriptionPacket)packet;
			String sourceids[] = edssp.getSourceIDs();
			String args[] = edssp.getArguments();
			int subids[] = edssp.getSubscriptionIDs();
			for(int i=0 ; i<sourceids.length; i++) {
				setIdCache(subids[i], sourceids[i], args[i]);
			}
		}
		synchronized(sendLock) {
			packet.write(out, protocolVersion);
			out.flush();
		}
	}
	
	/**
	 * The deprecated helpers below keep the same pattern: wait for negotiation, then write and
	 * flush under sendLock.
	 */
	@Deprecated
	public void sendDisplayDriverDescription(int boardWidth, int boardHeight, int bitsPerPixel, int bitsPerColor) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsDisplayDriverDescriptionPacket.writePacket(out, protocolVersion, boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
			out.flush();
		}
	}
	
	@Deprecated
	public void sendSourceDescription(String sourceID, int dataType, int transferMode, String alternateMessage) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsDataSourceDescriptionPacket.writePacket(out, protocolVersion, sourceID, dataType, transferMode, alternateMessage);
			out.flush();
		}
	}
	
	@Deprecated
	public void requestConnections(String uri, int count, String[] sourceIDs, String[] args)throws IOException{
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsSourceConnectionRequestPacket.writePacket(out, protocolVersion, uri, count, sourceIDs, args);
			out.flush();
		}
	}

	@Deprecated
	public void filterEvent(String sourceID) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			// Writes subscription ID 0 and skip count 0.
			EventsFilterPacket.writePacket(out, protocolVersion, sourceID, 0, 0);
			out.flush();
		}
	}

	@Deprecated
	public void requestData(String sourceID) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsDataRequestPacket.writePacket(out, protocolVersion, sourceID);
			out.flush();
		}
	}

	public void subscribeEvent(String sourceID, int subscriptionID, int skipCount) throws IOException {
		// Cached before negotiation with a null argument, so text or graphics packets for this ID
		// carry no argument.
		setIdCache(subscriptionID, sourceID, null);
		
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsFilterPacket.writePacket(out, protocolVersion, sourceID, subscriptionID, skipCount);
			out.flush();
		}
	}
	
	public void subscribeData(int skipCount, int width, int height, int bpp, int bpc, int count, String sourceIDs[], String args[], int subscrIDs[]) throws IOException {
		waitForVersionNegotiation();
		// Only the first count entries are cached and written; each array needs at least count
		// elements.
		for(int i=0 ; i<count; i++) {
			setIdCache(subscrIDs[i], sourceIDs[i], args[i]);
		}
		synchronized(sendLock) {
			EventsDataSourceSubscriptionPacket.writePacket(out, protocolVersion, skipCount, width, height, bpp, bpc, count, sourceIDs, args, subscrIDs);
			out.flush();
		}
	}
	
	/**
	 * The remaining senders only write a packet; none of them touch the ID caches.
	 */
	public void subscriptionSuccess(String sourceID, String argument, int subscriptionID) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsSubscriptionSuccessPacket.writePacket(out, protocolVersion, sourceID, argument, subscriptionID);
			out.flush();
		}
	}
	
	public void sourceUnavailable(String sourceID) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsSourceUnavailablePacket.writePacket(out, protocolVersion, sourceID);
			out.flush();
		}
	}

	public void invalidArgument(String sourceID, String argument, String reason) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsInvalidArgumentPacket.writePacket(out, protocolVersion, sourceID, argument, reason);
			out.flush();
		}
	}

	/**
	 * The cached source ID and argument for this ID stay in place after cancelling.
	 */
	public void cancelSubscription(int subscriptionID) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsSubscriptionCancellationPacket.writePacket(out, protocolVersion, subscriptionID);
			out.flush();
		}
	}
	
	public void dataSourceNotificationRequest() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsDataSourceNotificationRequestPacket.writePacket(out, protocolVersion);
			out.flush();
		}
	}
	
	public void eventSourceNotificationRequest() throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsEventSourceNotificationRequestPacket.writePacket(out, protocolVersion);
			out.flush();
		}
	}
	
	public void sendConfigCommand(String id, String command, String arg) throws IOException {
		waitForVersionNegotiation();
		synchronized(sendLock) {
			EventsSourceConfigurationCommandPacket.writePacket(out, protocolVersion, id, command, arg);
			out.flush();
		}
	}
	
	public final void setConnectionLog(ConnectionLog log) {
		connectionLog = log;
	}

	/**
	 * Both logging helpers do nothing until setConnectionLog supplies a log.
	 */
	protected final void log(String format, Object... args) {
		if(connectionLog != null) {
			connectionLog.log(format, args);
		}
	}

	protected final void logReadPacket(String desc) {
		if(connectionLog != null) {
			connectionLog.readPacket(desc);
		}
	}
	
	public String toString() {
		return "SourceProtocol";
	}
}
