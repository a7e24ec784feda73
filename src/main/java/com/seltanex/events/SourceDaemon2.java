/*
 * Relays events and data between source providers and the clients subscribed to them, whether they
 * sit on network connections or in this process. Each network peer is served by a PacketHandler
 * bound to its SourceProtocol, and one local PacketHandler dispatches straight to in-process
 * handler objects; incoming packets arrive through handler callbacks, which call back into the
 * daemon to fan them out to all handlers. Subscriptions live in daemon-wide parallel arrays
 * indexed by subscription ID and shared by all handlers, while each handler records which IDs its
 * own peer wants and how many packets to skip. The last event per source and the last data packet
 * per subscription are cached so a new subscriber gets the current value at once. Source
 * descriptions are kept and replayed to peers that ask for source notifications, and a peer's
 * sources are announced as unavailable when it disconnects.
 */
package com.seltanex.events;

import com.seltanex.info.Log;
import com.seltanex.net.ConnectionListener;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.util.MappedList;
import com.seltanex.util.SourceConfigCommandListener;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SourceDaemon is responsible for multiplexing a source with multiple clients.
 * 
 * 
 */
public class SourceDaemon2 implements ConnectionListener,LocalSourceProvider {
   /**
    * Runs the SourceProtocol threads built in the constructor; newConnection hands each accepted
    * connection to one of them through assignThread.
    */
   private final ThreadPool threadPool;
	/**
	 * Latest event-source description by source ID, added by newEventSource, removed by
	 * eventSourceLeft and replayed by notificationPacket to peers that ask for event sources.
	 */
	private final HashMap<String,EventsPacket> eventDescriptions = new HashMap<>();
	/**
	 * Same as eventDescriptions for text and graphics data sources; each access to it is under its
	 * own lock.
	 */
	private final HashMap<String,EventsPacket> dataDescriptions = new HashMap<>();
	/**
	 * Copy of the last event seen for each source ID, refreshed by handleEventPacket and replayed
	 * to each new event subscriber.
	 */
	private final HashMap<String,EventsEventPacket> events = new HashMap<>();
	/**
	 * Last text or graphics packet per subscription ID, replayed to new data subscribers; it grows
	 * together with the subscription arrays and is swapped under dataPacketLock.
	 */
	private EventsPacket[] dataPackets = new EventsPacket[32];
	private final Object dataPacketLock = new Object();
	/**
	 * subscriptionSourceIDs, subscriptionArguments and subscriptionCounts are parallel arrays
	 * indexed by subscription ID; a slot is free when its source ID is null, and the count rises
	 * with each newSubscription for the pair and falls with cancelSubscription.
	 */
	private String[] subscriptionSourceIDs = new String[32];
	private String[] subscriptionArguments = new String[32];
	private int[] subscriptionCounts = new int[32];
	

	/**
	 * Size of the thread pool and of packetHandlers; one handler is created per pool thread.
	 */
	private static final int THREAD_COUNT = 3;
	private static final String LOG_ID = "SourceDaemon";
	private final PacketHandler[] packetHandlers = new PacketHandler[THREAD_COUNT];
	/**
	 * Handlers taking part in every broadcast. getProtocolHandler replaces the whole list instead
	 * of adding to it, so a loop that read the volatile field keeps a consistent list. The local
	 * handler is not in it.
	 */
	volatile ArrayList<PacketHandler> clients = new ArrayList<PacketHandler>();
	/**
	 * The four shared packets here are reused for every send; callers lock the packet object while
	 * setting its fields and sending it.
	 */
	private final EventsSubscriptionSuccessPacket subscriptionSuccessPacket = new EventsSubscriptionSuccessPacket();
	private final EventsSubscriptionCancellationPacket subscriptionCancellationPacket = new EventsSubscriptionCancellationPacket(null, 0);
	private final EventsSourceUnavailablePacket sourceUnavailablePacket = new EventsSourceUnavailablePacket("");
	private final EventsFilterPacket eventSubscriptionPacket = new EventsFilterPacket("", 0, null);
	/**
	 * Dispatches directly to in-process providers and receivers; it starts connected and, being
	 * outside clients, is called separately by each fan-out.
	 */
	public final PacketHandler localPacketHandler;
	private final DirectConnectionManager connectionManager;
	private final byte[] networkSecret;
  /**
   * Listeners for configuration commands per source ID, always accessed under its own lock.
   */
  private final MappedList<String, SourceConfigCommandListener> configCommandListeners = new MappedList<>();
  
	/**
	 * Builds one SourceProtocol and one remote PacketHandler per pool thread, registers the
	 * handler both as the protocol's listener and as a broadcast client, then starts the thread;
	 * the local handler has no protocol and the ID -1.
	 */
	public SourceDaemon2(DirectConnectionManager cm, byte[] secret) {
     connectionManager = cm;
     networkSecret = secret;
     threadPool = new ThreadPool(THREAD_COUNT);
     for (int i = 0; i < THREAD_COUNT; i++) {
		 SourceProtocol p = new SourceProtocol(cm, secret, true, true, false);
		 packetHandlers[i] = new PacketHandler(false, p, i);
		 clients.add(packetHandlers[i]);
		 p.addListener(packetHandlers[i]);
		 p.setName("SourceProtol-" + i);
		 threadPool.setThread(i, p);
		 p.start();
	 }
	 localPacketHandler = new PacketHandler(true, null, -1);
	}
	
	/**
	 * Listens for peers on port 30101; a failure to bind is only logged, and the daemon keeps
	 * running with its local handler.
	 */
	public void start() {
		try {
	    connectionManager.listen(this, 30101, false, null);
		} catch(IOException ex) {
			Log.warn(LOG_ID, "SourceDaemon.start: unable to listen on server port! ", ex); //$NON-NLS-1$
		}
	}
	

	@Override
	public void newConnection(ConnectionManagerConnection c) {
     Log.info(LOG_ID, "newConnection: new connection from %s", c.getRemoteAddress());
	 // Refuses the connection outright when the pool reports no free thread, rather than queueing
	 // it.
	 if(threadPool.availableThreadCount() <= 0) {
        Log.info(LOG_ID, "newConnection: no available threads. Closing new connection.");
        c.close();
	 } else {
        Log.info(LOG_ID, "assigning thread.");
        try {
           threadPool.assignThread(c);
        } catch (IOException ex) {
            Log.warn(LOG_ID, "SourceDaemon.newConnection: Error! ", ex); //$NON-NLS-1$
				c.close();
			}
	  }
	}
	

  public void sendConfigCommand(String id, String command, String arg) {
    Log.info(LOG_ID, "sendConfigCommand(%s, %s, %s)", id, command, arg);
    
    // Only the pool handlers are checked, so handlers added by getProtocolHandler get no commands
    // from here; each matching provider receives the command, and a failure on one doesn't stop
    // the rest.
    for(PacketHandler handler : packetHandlers) {
      if(handler.eventSources.contains(id)) {
			 Log.info("SourceDaemon", "sendConfigCommand: we have a connection to the provider of %s. Sending %s, %s", id, command, arg);
         try {
            handler.protocol.sendConfigCommand(id, command, arg);
         } catch (Exception|Error ex) {
            Log.error(LOG_ID, ex);
         }
      }
    }
  }
  
  
  public void addConfigCommandListener(String id, SourceConfigCommandListener l) {
    synchronized(configCommandListeners) {
      configCommandListeners.put(id, l);
    }
  }

  public void removeConfigCommandListener(String id, SourceConfigCommandListener l) {
    synchronized(configCommandListeners) {
      configCommandListeners.remove(id, l);
    }
  }

  
	/**
	 * Forgets an event source's description and tells each connected peer that asked for
	 * event-source notifications; the shared packet stays locked while its source ID is set and
	 * sent.
	 */
	private void eventSourceLeft(String id) {
		eventDescriptions.remove(id);
		synchronized(sourceUnavailablePacket) {
			 sourceUnavailablePacket.setSourceID(id);
			 for(PacketHandler h : clients) {
             if(h.connected) {
               if(h.notifyOfEventSources) {
                  try {
                     h.sendPacket(sourceUnavailablePacket);
                  } catch (IOException ex) {
                     warn(ex);
                  }
               }
             }
			 }
		}
	}
	
	
	/**
	 * Data-source counterpart of eventSourceLeft, checking notifyOfDataSources instead.
	 */
	private void dataSourceLeft(String id) {
		synchronized(dataDescriptions) {
			 dataDescriptions.remove(id);
		}
		synchronized(sourceUnavailablePacket) {
			 sourceUnavailablePacket.setSourceID(id);
			 for(PacketHandler h : clients) {
             if(h.connected) {
               if(h.notifyOfDataSources) {
                  try {
                     h.sendPacket(sourceUnavailablePacket);
                  } catch (IOException ex) {
                     warn(ex);
                  }
               }
             }
			 }
		}
	}
	
	
	/**
	 * Records the description and forwards it to each connected peer subscribed to event-source
	 * notifications; peers that ask later get it from notificationPacket.
	 */
	private void newEventSource(String id, EventsEventDescriptionPacket p) {
		eventDescriptions.put(id, p);
        Log.info(LOG_ID, "newEventSource(%s, %s)", id, p);
		for(PacketHandler h : clients) {
          if(h.connected) {
            if(h.notifyOfEventSources) {
               try {
                  h.sendPacket(p);
               } catch(IOException ex) {
                  warn(ex);
               }
            }
          }
		}
	}
	
	/**
	 * Data-source counterpart of newEventSource.
	 */
	private void newDataSource(String id, EventsPacket p) {
      Log.info(LOG_ID, "newDataSource(%s, %s)", id, p);
		synchronized(dataDescriptions) {
			dataDescriptions.put(id, p);
		}
		for(PacketHandler h : clients) {
          if(h.connected) {
            if(h.notifyOfDataSources) {
               try {
                  h.sendPacket(p);
               } catch(IOException ex) {
                  warn(ex);
               }
            }
          }
		}
	}
	
	
	/**
	 * Caches the event under its source ID and passes it to every handler, whose handleData
	 * forwards it only if that handler holds the packet's subscription ID.
	 */
	public void handleEventPacket(EventsEventPacket p) {
		String sourceID = p.getSourceID();
		int sid = p.getSubscriptionID();
		// A packet without a source ID is keyed by the source of its subscription; if that ID is
		// out of range the key stays null.
		if(sourceID == null) {
			if(sid >= 0 && sid < subscriptionSourceIDs.length)
				sourceID = subscriptionSourceIDs[sid];
		}
		// Keeps its own packet object per source, copying into it when present, so the cache never
		// holds the caller's object.
		synchronized(events) {
			if(events.containsKey(sourceID)) {
				EventsEventPacket p1 = events.get(sourceID);
				p1.copy(p);
			} else {
				EventsEventPacket p1 = new EventsEventPacket(p);
				events.put(sourceID, p1);
			}
		}
		// A negative subscription ID makes handleData throw; the exception is caught and logged
		// per handler, so the others still get the packet.
		for(PacketHandler h : clients) {
          try {
             if(h.connected) {
               h.handleData(sid, p);
             }
          } catch(Exception ex) {
             warn(ex);
          }
		}
       try {
          localPacketHandler.handleData(sid, p);
       } catch (Exception ex) {
          warn(ex);
       }
	}
	
	/**
	 * Forwards a text data packet to subscribed handlers, then caches it under its subscription ID
	 * for replay to later subscribers; an ID outside the cache is forwarded but not cached.
	 */
	public void handleDataPacket(EventsTextDataPacket p) {
		int id = p.getSubscriptionID();
		for(PacketHandler h : clients) {
          try {
             if(h.connected) {
               h.handleData(id, p);             
             }
          } catch (Exception ex) {
             warn(ex);
          }
		}
       try {
          localPacketHandler.handleData(id, p);
       } catch (Exception ex) {
          warn(ex);
       }
		synchronized(dataPacketLock) {
			if(id < 0 || id >= dataPackets.length)
				return;
			// An occupied slot is reused by copying into it.
			if(dataPackets[id] != null) {
			 	((EventsTextDataPacket)dataPackets[id]).copy(p);
			} else {
				dataPackets[id] = new EventsTextDataPacket(p);
			}
		}
	}
	
	
	/**
	 * Graphics counterpart of the text overload, sharing the same cache array.
	 */
	public void handleDataPacket(EventsGraphicsDataPacket p) {
		int id = p.getSubscriptionID();
		for(PacketHandler h : clients) {
          try {
             if(h.connected) {
               h.handleData(id, p);
             }
          } catch(Exception ex) {
             warn(ex);
          }
		}
		try {
          localPacketHandler.handleData(id, p);
       } catch (Exception ex) {
          warn(ex);
       }
		synchronized(dataPacketLock) {
			if(id < 0 || id >= dataPackets.length)
				return;
			if(dataPackets[id] != null)
				((EventsGraphicsDataPacket)(dataPackets[id])).copy(p);
			else
				dataPackets[id] = new EventsGraphicsDataPacket(p);
		}
	}
	
	
	
	/**
	 * Forwards a data subscription to the provider of each named source, preferring the local
	 * handler and otherwise the first handler that provides it. Duplicates are first nulled in the
	 * returned array, so a, b, a becomes a, b, null and a is contacted once; the whole packet goes
	 * to each provider, so one provider of two listed sources receives it twice.
	 */
	private void notifySourcesOfSubscription(EventsDataSourceSubscriptionPacket p) throws IOException {
		String[] IDs = p.getSourceIDs();
		for(int i = 0; i < IDs.length; i++) {
			for(int j = i + 1; j < IDs.length; j++) {
				if(IDs[i] != null && IDs[i].equals(IDs[j]))
					IDs[j] = null;
			}
		}
		for(int i = 0; i < IDs.length; i++) {
			String id = IDs[i];
			if(id == null)
				continue;
			if(localPacketHandler.providesSource(id)) {
				localPacketHandler.sendPacket(id, true, p);
			} else {
				for(PacketHandler h : clients) {
					if(h.providesSource(id)) {
						h.sendPacket(id, true, p);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the provider to drop subscription id once neither the local handler nor any connected
	 * peer still holds it. Only connected handlers count, which connectionClosed relies on by
	 * clearing its connected flag first.
	 */
	private void cancelDataSubscription(int id) {
		if(id < 0 || id >= subscriptionSourceIDs.length)
			return;
		boolean unused = true;
		synchronized(localPacketHandler.dataLock) {
			if(id < localPacketHandler.subscriptions.length && localPacketHandler.subscriptions[id])
				unused = false;
		}
		for(PacketHandler h : clients) {
			synchronized(h.dataLock) {
				if(h.connected && id < h.subscriptions.length && h.subscriptions[id])
					unused = false;
			}
		}
		String sid = subscriptionSourceIDs[id];
		if(unused) {
			// The local provider takes precedence; otherwise every connected peer listing the
			// source is told, not just the first.
			if(localPacketHandler.dataSources.contains(sid)) {
				synchronized(subscriptionCancellationPacket) {
					subscriptionCancellationPacket.setSubscriptionID(id);
					try {
						localPacketHandler.sendPacket(sid, true, subscriptionCancellationPacket);
					} catch(Exception ex) {
						warn(ex);
					}
				}
			} else {
				for(PacketHandler h : clients) {
                  if(h.connected) {
                    if(h.dataSources.contains(sid)) {
                       synchronized(subscriptionCancellationPacket) {
                          subscriptionCancellationPacket.setSubscriptionID(id);
                          try {
                             h.sendPacket(sid, true, subscriptionCancellationPacket);
                          } catch(IOException ex) {
                             warn(ex);
                          }
                       }
                    }
                  }
				}
			}
		}
	}
	
	
	/**
	 * Returns the ID shared by all subscribers of (sourceID, argument): an existing match only
	 * gains a count, else the first free slot is taken, else all four arrays grow by 32. With 32
	 * full slots the new ID is 32 and the arrays become 64 long. Synchronized on the daemon, the
	 * same monitor that guards getProtocolHandler's list swap.
	 */
	public synchronized int newSubscription(String sourceID, String argument) {
		int index = getSubscriptionID(sourceID, argument);
		if(index != -1) {
			subscriptionCounts[index]++;
			return index;
		}
		for(int i = 0; i < subscriptionSourceIDs.length; i++) {
			if(subscriptionSourceIDs[i] == null) {
				index = i;
				break;
			}
		}
		if(index == -1) {
			index = subscriptionSourceIDs.length;
			int newSize = subscriptionSourceIDs.length + 32;
			String[] n1 = new String[newSize];
			String[] n2 = new String[newSize];
			int[] c = new int[newSize];
			EventsPacket[] ep = new EventsPacket[newSize];
			for(int i = 0; i < subscriptionSourceIDs.length; i++) {
				n1[i] = subscriptionSourceIDs[i];
				n2[i] = subscriptionArguments[i];
				c[i] = subscriptionCounts[i];
				ep[i] = dataPackets[i];
			}
			for(int i = subscriptionSourceIDs.length; i < newSize; i++) {
				n2[i] = null;
				n1[i] = null;
				c[i] = 0;
				ep[i] = null;
			}
			subscriptionSourceIDs = n1;
			subscriptionArguments = n2;
			subscriptionCounts = c;
			// dataPackets is read under dataPacketLock elsewhere, so the swap takes that lock too.
			synchronized(dataPacketLock) {
				dataPackets = ep;
			}
		}
		subscriptionSourceIDs[index] = sourceID;
		subscriptionArguments[index] = argument;
		subscriptionCounts[index] = 1;
		return index;
	}
	
	
	/**
	 * Linear search for the slot holding sourceID with an equal argument; two null arguments
	 * match, but null and the empty string do not. Returns -1 when absent, and a null sourceID
	 * throws NullPointerException.
	 */
	public synchronized int getSubscriptionID(String sourceID, String argument) {
		int index = -1;
		for(int i = 0; i < subscriptionSourceIDs.length; i++) {
			if(sourceID.equals(subscriptionSourceIDs[i])) {
				if((subscriptionArguments[i] == null && argument == null) || (argument != null && argument.equals(subscriptionArguments[i]))) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
	
	
	/**
	 * Drops one reference to subscription id and frees its slot and cached data when the count
	 * reaches zero; id is not range-checked, so it must come from newSubscription.
	 */
	public synchronized void cancelSubscription(int id) {
		if(--subscriptionCounts[id] == 0) {
			String[] x = subscriptionSourceIDs;
			subscriptionArguments[id] = null;
			x[id] = null;
			synchronized(dataPacketLock) {
				dataPackets[id] = null;
			}
		}
	}
	
	
	/**
	 * Frees every slot whose source is id at once, whatever its count.
	 */
	public synchronized void cancelAllSubscriptions(String id) {
		for(int i = 0; i < subscriptionSourceIDs.length; i++) {
			if(id.equals(subscriptionSourceIDs[i])) {
				String[] x = subscriptionSourceIDs;
				subscriptionArguments[i] = null;
				x[i] = null;
				subscriptionCounts[i] = 0;
				synchronized(dataPacketLock) {
					dataPackets[i] = null;
				}
			}
		}
	}
	
	
	/**
	 * Creates a remote handler with ID -2 for a protocol built elsewhere and adds it to clients by
	 * copy-on-write under the daemon lock. It starts disconnected, so broadcasts skip it until
	 * connectionOpened.
	 */
	public PacketHandler getProtocolHandler(SourceProtocol p) {
		PacketHandler h = new PacketHandler(false, p, -2);
		synchronized(this) {
			ArrayList<PacketHandler> n = new ArrayList<PacketHandler>(clients);
			n.add(h);
			clients = n;
		}
		return h;
	}
	
  
  
	/**
	 * Handles the packets of one peer: a remote handler sends through its SourceProtocol, while
	 * the local handler calls in-process EventsPacketHandler objects directly.
	 */
	public class PacketHandler implements EventsPacketHandler{
		private final SourceProtocol protocol;
		private final boolean local;
		private boolean connected = false;
		private boolean notifyOfEventSources = false;
		private boolean notifyOfDataSources = false;
		private final ArrayList<String> eventSources = new ArrayList<String>();
		private final ArrayList<String> dataSources = new ArrayList<String>();
		private final Object dataLock = new Object();
		/**
		 * subscriptions marks the IDs this peer receives, skipCount and skipIndex throttle remote
		 * delivery, and localClients lists the in-process receivers per ID; each is grown on
		 * demand with Utilities.ensureSize.
		 */
		private boolean[] subscriptions = new boolean[32];
		private int[] skipCount = new int[32];
		private int[] skipIndex = new int[32];
		/**
		 * Set only for the local handler: providers by source ID, used to route subscription and
		 * cancellation packets to them.
		 */
		private HashMap<String,DataSource> localEventSources;
		private HashMap<String,DataSource> localDataSources;
		private EventsPacketHandler[][] localClients;
		private final int handlerID;
		
		/**
		 * Only the local handler starts connected, with provider maps and 32 empty receiver slots;
		 * a remote one waits for connectionOpened.
		 */
		private PacketHandler(boolean local, SourceProtocol p, int handlerID) {
			this.local = local;
			this.protocol = p;
			this.handlerID = handlerID;
			if(local) {
				connected = true;
				localEventSources = new HashMap<String,DataSource>();
				localDataSources = new HashMap<String,DataSource>();
				localClients = new EventsPacketHandler[32][];
				for(int i = 0; i < 32; i++)
					localClients[i] = null;
			}
		}
		
		/**
		 * True when id is in range and this peer holds it; -1 gives false.
		 */
		public boolean isAClient(int id) {
          boolean isClient;
          synchronized(dataLock) {
			 isClient = (id >= 0 && subscriptions.length > id && subscriptions[id]);
          }
          return isClient;
		}
		
		/**
		 * Whether this peer announced sourceID as an event or a data source.
		 */
		public boolean providesSource(String sourceID) {
			boolean yes = false;
			synchronized(eventSources) {
				if(eventSources.contains(sourceID))
					yes = true;
			}
			synchronized(dataSources) {
				if(dataSources.contains(sourceID))
					yes = true;
			}
			return yes;
		}
		
		
		/**
		 * Sends p to the provider of sourceID: locally by running the packet on the provider found
		 * in the data or event map per dataSource, remotely over the protocol, whose monitor
		 * serializes sends from the several threads sharing it.
		 */
		public void sendPacket(String sourceID, boolean dataSource, EventsPacket p) throws IOException {
			if(local) {
				if(dataSource) {
					EventsPacketHandler h = localDataSources.get(sourceID);
					if(h != null) {
                  try {
                     p.runHandler(h);
                  } catch (Exception ex) {
                     warn(ex);
                  }
               } else {
                  Log.error(LOG_ID, "SourceDaemon2.sendPacket: ERROR no such source \"" + sourceID + "\"");
					}
				} else {
					EventsPacketHandler h = localEventSources.get(sourceID);
					if(h != null) {
                  try {
                     p.runHandler(h);
                  } catch (Exception ex) {
                     warn(ex);
                  }
					} else {
                  Log.error(LOG_ID, "SourceDaemon2.sendPacket: ERROR no such source \"" + sourceID + "\"");
					}
				}
			} else {
				synchronized(protocol) {
					protocol.send(p);
				}
			}
		}
		

		
		/**
		 * Delivers p to the receivers of one subscription, either every local receiver or the
		 * remote peer. Callers check isAClient first, and the subscription flag is only set after
		 * the receiver array exists.
		 */
		public void sendPacket(int subscriptionID, EventsPacket p) throws IOException {
			if(local) {
				if(localClients.length > subscriptionID)
					for(int i = 0; i < localClients[subscriptionID].length; i++) {
                  try {
                     p.runHandler(localClients[subscriptionID][i]);
                  } catch (Exception ex) {
                     warn(ex);
                  }
					}
			} else {
				synchronized(protocol) {
					protocol.send(p);
				}
			}
		}
		
		/**
		 * Broadcast form used for descriptions and source-unavailable notices; the local handler
		 * drops it, so in-process providers never receive these.
		 */
		public void sendPacket(EventsPacket p) throws IOException {
			if(local) {
                 //do nothing
			} else {
				synchronized(protocol) {
					protocol.send(p);
				}
			}
		}
		
		
		/**
		 * Delivers live data for subscription id if this peer holds it. Negative IDs throw
		 * IllegalArgumentException, which the daemon's fan-out loops catch and log.
		 */
		public void handleData(int id, EventsPacket p) {
			if(id < 0)
				throw new IllegalArgumentException("The subscription id " + id + " is not in the legal range."); //$NON-NLS-1$ //$NON-NLS-2$
			boolean appliesToUs = false;
			synchronized(dataLock) {
				if(id < subscriptions.length && subscriptions[id])
					appliesToUs = true;
			}
			if(appliesToUs) {
				if(local) {
					for(int i = 0; i < localClients[id].length; i++) {
                  try {
                     if(localClients[id][i] != null)
                        p.runHandler(localClients[id][i]);
                  } catch (Exception ex) {
                     warn(ex);
                  }
					}
				} else {
                  try {
                     // With skipCount n, skipIndex cycles through 0..n and only the packet that
                     // brings it back to 0 is sent, so one in n+1 goes out: with n = 2 the indices
                     // run 1, 2, 0 and the third packet is sent.
                     if(skipCount[id] > 0) {
                        skipIndex[id] = (skipIndex[id] + 1) % (skipCount[id] + 1);
                        if(skipIndex[id] != 0)
                           return;
                     }
                  } catch (Exception ex) {
                     warn(ex);
                  }
                  try {
                     synchronized(protocol) {
                        protocol.send(p);
                     }
                  } catch (IOException ex) {
                     warn(ex);
                  }
				}
			}
		}
		
		
		/**
		 * Registers a newly announced event source and subscribes the daemon itself to it with an
		 * empty argument, so events flow and are cached before any client asks; then broadcasts
		 * the description.
		 */
		public void descriptionPacket(EventsEventDescriptionPacket p) {
			String id = p.getSourceID();
            Log.info(LOG_ID, "descriptionPacket(%s)", p);
			if(! eventSources.contains(id))
				eventSources.add(id);
			if(local)
				localEventSources.put(id, p.provider);
			// Each announcement adds one count to the (id, empty) subscription that event
			// subscribers later share.
			int sid = newSubscription(id, ""); //$NON-NLS-1$
			if(local) {
				// A local provider receives the shared filter packet directly, locked while its
				// fields are set.
				synchronized(eventSubscriptionPacket) {
					eventSubscriptionPacket.setSourceID(id);
					eventSubscriptionPacket.setSubscriptionID(sid);
					p.provider.subscriptionPacket(eventSubscriptionPacket);
				}
			} else {
				try {
                    Log.info(LOG_ID, "Subscribing to remote event (%s, %d)",id, sid);
					// A remote provider is asked over the protocol, using the daemon-wide
					// subscription ID.
					protocol.subscribeEvent(id, sid, 0);
				} catch(IOException ex) {
					warn(ex);
				}
			}
			newEventSource(id, p);
		}
		
		
		/**
		 * Registers a text data source, and for the local handler its provider, then stores and
		 * broadcasts the description; no subscription is made until a client asks.
		 */
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {
			String id = p.getSourceID();
			if(! dataSources.contains(id))
				dataSources.add(id);
			if(local)
				localDataSources.put(id, p.provider);
			newDataSource(id, p);
		}
		
		
		/**
		 * Graphics counterpart of textSourceInformationPacket.
		 */
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {
			String id = p.getSourceID();
			if(! dataSources.contains(id))
				dataSources.add(id);
			if(local)
				localDataSources.put(id, p.provider);
			newDataSource(id, p);
		}
		
		
		/**
		 * Subscribes this peer to an event source. The ID comes from newSubscription with an empty
		 * argument, matching the one made in descriptionPacket, so all event subscribers of a
		 * source share one ID.
		 */
		public void subscriptionPacket(EventsFilterPacket p) {
			String id = p.getSourceID();
			int subID = newSubscription(id, ""); //$NON-NLS-1$
			synchronized(dataLock) {
				skipCount = Utilities.ensureSize(skipCount, subID + 1);
				skipIndex = Utilities.ensureSize(skipIndex, subID + 1);
				// Local receivers are never throttled.
				skipCount[subID] = local ? 0 : p.getSkipCount();
				skipIndex[subID] = 0;
			}
			EventsEventPacket ep;
			// The cached event is copied under the events lock so it can be sent after the lock is
			// released.
			synchronized(events) {
				ep = events.get(id);
				if(ep != null)
					ep = new EventsEventPacket(ep);
			}
			if(local) {
				EventsPacketHandler h = p.localClient;
				synchronized(dataLock) {
					localClients = (EventsPacketHandler[][])Utilities.ensureSize(localClients, subID + 1);
					if(localClients[subID] == null) {
						localClients[subID] = new EventsPacketHandler[8];
						localClients[subID][0] = h;
						for(int i = 1; i < 8; i++)
							localClients[subID][i] = null;
					} else {
						// Appends the receiver at the first empty slot, growing the array if none
						// is left: with a, b, null, ... the receiver goes to index 2.
						int index = 0;
						for(int i = 0; i < localClients[subID].length; i++) {
							if(localClients[subID][i] != null)
								index++;
							else
								break;
						}
						localClients[subID] = (EventsPacketHandler[])Utilities.ensureSize(localClients[subID], index + 1);
						localClients[subID][index] = h;
					}
				}
				synchronized(subscriptionSuccessPacket) {
					subscriptionSuccessPacket.setValues(id, "", subID); //$NON-NLS-1$
					h.subscriptionSuccessPacket(subscriptionSuccessPacket);
				}
				if(ep != null)
					h.eventPacket(ep);
			} else {
				try {
					// Holding the protocol lock across both sends keeps another thread's packet
					// from landing between the success notice and the cached event.
					synchronized(protocol) {
						protocol.subscriptionSuccess(id, "", subID); //$NON-NLS-1$
						if(ep != null)
							protocol.send(ep);
					}
				} catch(IOException ex) {
					warn(ex);
				}
			}
			synchronized(dataLock) {
				// Counts the replay as the first step of the skip cycle, even when no event was
				// cached: with skipCount 2 the index becomes 1, so the next live packet is skipped
				// and the one after it is sent.
				skipIndex[subID] = (skipIndex[subID] + 1) % (skipCount[subID] + 1);
			}
			synchronized(dataLock) {
				// The flag is set last, so handleData forwards no live packet to this peer before
				// its success packet.
				subscriptions = Utilities.ensureSize(subscriptions, subID + 1);
				subscriptions[subID] = true;
			}
		}
		
		
		/**
		 * Unsubscribes this peer from an event source. The local handler removes only the given
		 * receiver and clears the flag once none remain; the subscription count and the provider
		 * are left untouched.
		 */
		public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
			// An unknown source gives -1, which the range check turns into a no-op.
			int id = getSubscriptionID(p.getSourceID(), ""); //$NON-NLS-1$
			synchronized(dataLock) {
				if(id < 0 || id >= subscriptions.length)
					return;
			}
			if(local) {
				EventsPacketHandler client = p.localClient;
				synchronized(dataLock) {
					int index = -1;
					// Matches by identity; if the receiver appears twice only the last match is
					// cleared.
					for(int  i = 0; i < localClients[id].length; i++) {
						if(localClients[id][i] == client)
							index = i;
					}
					if(index != -1)
						localClients[id][index] = null;
					boolean clear = true;
					for(int  i = 0; i < localClients[id].length; i++) {
						if(localClients[id][i] != null) {
							clear = false;
							break;
						}
					}
					if(clear)
						subscriptions[id] = false;
				}
			} else {
				synchronized(dataLock) {
					subscriptions[id] = false;
				}
			}
		}
		
		
		/**
		 * Subscribes this peer to each (source, argument) pair in the packet, then forwards the
		 * packet to the providers. Existing pairs reuse their ID without adding a count; new ones
		 * get an ID from newSubscription.
		 */
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
			String[] ids = p.getSourceIDs();
			String[] args = p.getArguments();
			int[] subIDs = p.getSubscriptionIDs();
			for(int index = 0; index < ids.length; index++) {
				String id = ids[index];
				String arg = args[index];
				boolean firstTime = true;
				int subID = getSubscriptionID(id, arg);
				if (subID == -1) {
		        	subID = newSubscription(id, arg);
				} else {
					firstTime = false;
				}
				// Writes the daemon-wide ID into the array returned by getSubscriptionIDs before
				// the packet is forwarded.
				subIDs[index] = subID;
				skipCount = Utilities.ensureSize(skipCount, subID + 1);
				skipIndex = Utilities.ensureSize(skipIndex, subID + 1);
				// One skip count from the packet applies to every pair; handleData uses it only
				// for remote peers.
				skipCount[subID] = p.getSkipCount();
				skipIndex[subID] = 0;
				if(local) {
					EventsPacketHandler h = p.localClient;
					synchronized(dataLock) {
						localClients = (EventsPacketHandler[][])Utilities.ensureSize(localClients, subID + 1);
						if(localClients[subID] == null) {
							localClients[subID] = new EventsPacketHandler[8];
							localClients[subID][0] = h;
							for(int i = 1; i < 8; i++)
								localClients[subID][i] = null;
						} else {
							int subIndex = 0;
							for(int i = 0; i < localClients[subID].length; i++) {
								if(localClients[subID][i] != null)
									subIndex++;
								else
									break;
							}
							localClients[subID] = (EventsPacketHandler[])Utilities.ensureSize(localClients[subID], subIndex + 1);
							localClients[subID][subIndex] = h;
						}
					}
		                 synchronized(subscriptionSuccessPacket) {
		                 	subscriptionSuccessPacket.setValues(id, arg, subID);
		                    h.subscriptionSuccessPacket(subscriptionSuccessPacket);
		                 }
		                 // A cached data packet is replayed at once so the receiver starts with
		                 // the current value; dataPackets is never shorter than the subscription
		                 // arrays, so subID is in range.
		                 synchronized(dataPacketLock) {
		                 	if(dataPackets[subID] != null) {
		                 		dataPackets[subID].runHandler(h);
		                 	}
		                 }
					} else {
							try {
								// Success and cached packet go out under one protocol lock, with
								// dataPacketLock nested inside it.
								synchronized(protocol) {
									protocol.subscriptionSuccess(id, arg, subID);
						               synchronized(dataPacketLock) {
						                  if(dataPackets[subID] != null) {
						                  	protocol.send(dataPackets[subID]);
						                  }                     
						               }
								}
							} catch(IOException ex) {
								warn(ex);
							}
					}
					synchronized(dataLock) {
						subscriptions = Utilities.ensureSize(subscriptions, subID + 1);
						subscriptions[subID] = true;
					}
			}
			try {
				// Providers are contacted only after every pair has its subscription flag set.
				notifySourcesOfSubscription(p);
			} catch(IOException ex) {
				warn(ex);
			}
		}
		
		
		/**
		 * Unsubscribes this peer from one data subscription ID; once the peer no longer holds it,
		 * cancelDataSubscription tells the provider if no other handler does either. The
		 * subscription count is left as is.
		 */
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
			int id = p.getSubscriptionID();
			boolean cancel = false;
			synchronized(dataLock) {
				if(id < 0 || id >= subscriptions.length)
					return;
			}
			if(local) {
				EventsPacketHandler client = p.localClient;
				synchronized(dataLock) {
					int index = -1;
					for(int  i = 0; i < localClients[id].length; i++) {
						if(localClients[id][i] == client)
							index = i;
					}
					if(index != -1)
						localClients[id][index] = null;
					boolean clear = true;
					for(int  i = 0; i < localClients[id].length; i++) {
						if(localClients[id][i] != null) {
							clear = false;
							break;
						}
					}
					if(clear) {
						subscriptions[id] = false;
						cancel = true;
					}
				}
			} else {
				synchronized(dataLock) {
					subscriptions[id] = false;
					cancel = true;
				}
			}
			if(cancel) {
				cancelDataSubscription(p.getSubscriptionID());
			}
		}
		
		/**
		 * Relays a provider's rejection of (source, argument) to every handler holding it, then
		 * asks cancelDataSubscription to drop it. An unknown pair yields -1, which isAClient
		 * rejects and cancelDataSubscription ignores.
		 */
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {
			String id = p.getSourceID();
			String arg = p.getArgument();
			int sid = getSubscriptionID(id, arg);
			if(localPacketHandler.isAClient(sid)) {
              try {
                 localPacketHandler.sendPacket(sid, p);
              } catch (IOException ex) {
                 warn(ex);
              }
			}
			for(PacketHandler h : clients) {
				if(h.isAClient(sid)) {
                  try {
                     h.sendPacket(sid, p);
                  } catch (IOException ex) {
                     warn(ex);
                  }
				}
			}
			cancelDataSubscription(sid);
		}
		
		/**
		 * This packet and the subscription success packet below are ignored.
		 */
		public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		}
		
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		}

		/**
		 * Data from any peer goes through the daemon-wide fan-out, so it reaches every subscribed
		 * handler, including this one if subscribed.
		 */
		public void eventPacket(EventsEventPacket p) {
			handleEventPacket(p);
		}
		
		
		public void textDataPacket(EventsTextDataPacket p) {
			handleDataPacket(p);
		}
		
		
		public void graphicsDataPacket(EventsGraphicsDataPacket p) {
			handleDataPacket(p);
		}
		
		
		/**
		 * Sends this peer the description of every event source known to the local handler and to
		 * each connected peer, this one included, then sets notifyOfEventSources so later arrivals
		 * and departures are pushed too.
		 */
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
          Log.info(LOG_ID, "notificationPacket(%s)", p);
			for(int i = 0; i < localPacketHandler.eventSources.size(); i++) {
				synchronized(protocol) {
					try {
                     EventsPacket d = eventDescriptions.get(localPacketHandler.eventSources.get(i));
                     // A source without a stored description is logged and skipped.
                     if(d != null) {
                        protocol.send(d);
                     } else {
                        Log.warn("SOURCED", "We don't have a description for " + localPacketHandler.eventSources.get(i));
                     }
					} catch(IOException ex) {
						warn(ex);
                  } catch(NullPointerException ex) {
                     Log.warn(LOG_ID, "SourceDaemon2.notificationPacket: Null Pointer Exception while fetching the description for " + localPacketHandler.eventSources.get(i));
                     warn(ex);
					}
				}
			}
			for(PacketHandler h : clients) {
              if(h.connected) {
                Log.info(LOG_ID, "Sending client's sources");
                for(String id : h.eventSources) {
                  synchronized(protocol) {
                     try {
                        protocol.send(eventDescriptions.get(id));
                     } catch(IOException ex) {
                        warn(ex);
                     }
                  }
                }
              }
			}
			notifyOfEventSources = true;
		}
		
		/**
		 * Data-source counterpart of the event notification request; sources without a stored
		 * description are skipped without logging.
		 */
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
          Log.info(LOG_ID, "notificationPacket(%s)", p);
			for(int i = 0; i < localPacketHandler.dataSources.size(); i++) {
                EventsPacket d;
                synchronized(dataDescriptions) {
                  d = dataDescriptions.get(localPacketHandler.dataSources.get(i));
                }
                if(d != null) {
                  synchronized(protocol) {
                     try {
                        protocol.send(d);
                     } catch(IOException ex) {
                        warn(ex);
                     }
                  }
                }
			}
			for(PacketHandler h : clients) {
              if(h.connected) {
                for(int j = 0; j < h.dataSources.size(); j++) {
                  EventsPacket d;
                  synchronized(dataDescriptions) {
                     d = dataDescriptions.get(h.dataSources.get(j));
                  }
                  if(d != null) {
                     synchronized(protocol) {
                        try {
                           protocol.send(d);
                        } catch(IOException ex) {
                           warn(ex);
                        }
                     }
                  }
                }
              }
			}
			notifyOfDataSources = true;
		}
		
		
		/**
		 * From here on broadcasts include this peer.
		 */
		public void connectionOpened() {
			connected = true;
		}
		
		
		/**
		 * Clears connected first, so cancelDataSubscription disregards this peer's own flags and
		 * cancels each subscription no other handler holds. Each source this peer provided is
		 * announced as unavailable; their subscription slots are kept.
		 */
		public void connectionClosed() {
			connected = false;
			notifyOfEventSources = false;
			notifyOfDataSources = false;
			for(int i = 0; i < eventSources.size(); i++) {
				eventSourceLeft(eventSources.get(i).toString());
			}
			for(int i = 0; i < dataSources.size(); i++) {
				dataSourceLeft(dataSources.get(i).toString());
			}
			eventSources.clear();
			dataSources.clear();
			for(int i = 0; i < subscriptions.length; i++) {
				if(subscriptions[i]) {
					cancelDataSubscription(i);
					subscriptions[i] = false;
				}
			}
		}

		/**
		 * The remaining request, description and argument packets are ignored.
		 */
		@Override
		public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {			
		}
		
		public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {
		}

		
		public void dataRequestPacket(EventsDataRequestPacket p) {
		}
		
		public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {
	    }
		
		public void argumentPacket(EventsArgumentPacket p) {
		}
		
      /**
       * Relays a configuration command first to each other connected handler, then to the
       * listeners registered for its source ID; each send and each listener call has its own
       * catch, so one failure doesn't stop the others.
       */
      public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p) {
        Log.info(LOG_ID, "sourceConfigurationCommand(%s)", p);
        // First send this packet to all the other providers who might care about it.
        try {
           for(PacketHandler handler : clients) {
              if(handler != this && handler.connected) {
                 try {
                    Log.info(LOG_ID, "    Sending to handler.");
                    handler.protocol.send(p);
                 } catch (Exception|Error ex) {
                    Log.error(LOG_ID, ex);
                 }
              }
           }
        } catch (Exception|Error ex) {
           Log.error(LOG_ID, ex);
        }
        
        // Next notify all the SourceConfigCommandListeners that are listening for this source.
        try {
           ArrayList<SourceConfigCommandListener> list;
           // The list is fetched under the lock, and the loop runs after the lock is released.
           synchronized(configCommandListeners) {
              list = configCommandListeners.getArrayList(p.getSourceID());
           }
            
           for(SourceConfigCommandListener l : list) {
              try {
                 l.sourceConfigCommand(p.getSourceID(), p.getCommand(), p.getArgument());
              } catch (Exception|Error ex) {
                 Log.error(LOG_ID, ex);
              }
           }
        } catch (Exception|Error ex) {
           Log.error(LOG_ID, ex);
        }
      }
	}
	
	
	
	
 /**
  * Entry point for in-process subscribers; the packet's localClient field names the receiver.
  */
 public void localSubscriptionPacket(EventsDataSourceSubscriptionPacket p) {
     localPacketHandler.subscriptionPacket(p);
 }

 /**
  * Cancels an in-process subscription by ID through the local handler.
  */
 public void localSubscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
     localPacketHandler.subscriptionCancellationPacket(p);
 }
 
 
 /**
  * Logs a caught exception at warning level under the daemon's log ID.
  */
 private void warn(Throwable e) {
     Log.warn(LOG_ID, e);
 }
}
