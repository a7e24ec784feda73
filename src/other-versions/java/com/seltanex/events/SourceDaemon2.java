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
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SourceDaemon2 implements ConnectionListener, LocalSourceProvider {
    public class PacketHandler implements EventsPacketHandler {
        private final SourceProtocol protocol; // Only valid if local=false
        private final boolean local;
        private boolean connected = false;
        private boolean notifyOfEventSources = false;
        private boolean notifyOfDataSources = false;
        private final ArrayList eventSources = new ArrayList(); // Contains strings corresponding to valid source ids
        private final ArrayList dataSources = new ArrayList(); // Contains strings corresponding to valid source ids
        
        private final Object dataLock = new Object();
        private boolean subscriptions[] = new boolean[32];
        private int skipCount[] = new int[32];
        private int skipIndex[] = new int[32];

        
        // These are only valid if local = true
        private HashMap localEventSources;
        private HashMap localDataSources; // HashMap of sourceID --> provider
        private EventsPacketHandler localClients[][];
        
        private final int handlerID;
        private PacketHandler(boolean local, SourceProtocol p, int handlerID) {
            this.local = local;
            this.protocol = p;
            this.handlerID = handlerID;

            if(local) {
                connected = true;
                localEventSources = new HashMap();
                localDataSources = new HashMap();

                localClients = new EventsPacketHandler[32][];
                for(int i = 0; i < 32; i++) {
                    localClients[i] = null;
                }
            }
        }
        
        public boolean isAClient(int id) {
            boolean result = false;
            synchronized(dataLock) {
                result = (id >= 0 && subscriptions.length > id && subscriptions[id]);
            }
            return result;
        }

        public boolean providesSource(String sourceID) {
            boolean yes = false;
            synchronized(eventSources)
            {
                if(eventSources.contains(sourceID))
                    yes = true;
            }
            synchronized(dataSources)
            {
                if(dataSources.contains(sourceID))
                    yes = true;
            }
            return yes;
        }
        
        // Send a packet to a source --- either a local, threaded source or a remote one.
        // All data sources on a PacketHandler should be handled the same way (locally or remotely)...
        // so we don't need to keep track of where individual sources are.
        public void sendPacket(String sourceID, boolean dataSource, EventsPacket p) throws IOException {
            if(local) {
                if(dataSource) {
                    EventsPacketHandler h = (EventsPacketHandler)localDataSources.get(sourceID);
                    if(h != null) {
                        try {
                            p.runHandler(h);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else {
                        System.out.println("SourceDaemon2.sendPacket: ERROR no such source \"" + sourceID + "\"");
                    }
                }
                else {
                    EventsPacketHandler h = (EventsPacketHandler)localEventSources.get(sourceID);
                    if(h != null) {
                        try {
                            p.runHandler(h);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else {
                        System.out.println("SourceDaemon2.sendPacket: ERROR no such source \"" + sourceID + "\"");
                    }
                }
            }
            else {
                synchronized(protocol) {
                    protocol.send(p);
                }
            }
        }
        
        public void sendPacket(int subscriptionID, EventsPacket p) throws IOException {
            if(local) {
                if(localClients.length > subscriptionID) {
                    for(int i = 0; i < localClients[subscriptionID].length; i++) {
                        try {
                            p.runHandler(localClients[subscriptionID][i]);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            else {
                synchronized(protocol) {
                    protocol.send(p);
                }
            }
        }
        
        // Only remote handlers get these packets; the local handler ignores them.
        public void sendPacket(EventsPacket p) throws IOException {
            if(!local) {
                synchronized(protocol) {
                    protocol.send(p);
                }
            }
        }
        
        public void handleData(int id, EventsPacket p) {
            if(id < 0) {
                throw new IllegalArgumentException("The subscription id " + id + " is not in the legal range.");
            }
            
            boolean appliesToUs = false;
            
            synchronized(dataLock) {
                if (id < subscriptions.length && subscriptions[id]) {
                    appliesToUs = true;
                }
            }
            
            if(appliesToUs) {
                if(local) { // deliver directly to the local clients
                    for(int i = 0; i < localClients[id].length; i++) {
                        try {
                            if (localClients[id][i] != null) {
                                p.runHandler(localClients[id][i]);
                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                else {
                    try {
                        if(skipCount[id] > 0) {
                            skipIndex[id] = (skipIndex[id]+1)%(skipCount[id]+1);
                            if(skipIndex[id] != 0) {
                                return;
                            }
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                           
                    try {
                        synchronized (protocol) {
                            protocol.send(p);
                        }
                    } 
                    catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        
        // Tell listeners about a new source
        public void descriptionPacket(EventsEventDescriptionPacket p) {
            String id = p.getSourceID();

            if(!eventSources.contains(id))
                eventSources.add(id);
            if(local)
                localEventSources.put(id, p.provider);
            
            // Subscribe to the new source
            int sid = newSubscription(id, "");
            if(local) {
                synchronized(eventSubscriptionPacket) {
                    eventSubscriptionPacket.setSourceID(id);
                    eventSubscriptionPacket.setSubscriptionID(sid);

                    p.provider.subscriptionPacket(eventSubscriptionPacket);
                }
            }
            else {
                try {
                    protocol.subscribeEvent(id, sid, 0);
                }
                catch(IOException ex) { ex.printStackTrace(); } // Error!
            }
            newEventSource(id, p);
        }
        // Tell listeners about a new source

        public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {
            String id = p.getSourceID();

            if(!dataSources.contains(id))
                dataSources.add(id);
            if(local)
                localDataSources.put(id, p.provider);

            newDataSource(id, p);
        }
        
        public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {
            String id = p.getSourceID();
            if(!dataSources.contains(id))
                dataSources.add(id);
            if(local)
                localDataSources.put(id, p.provider);

            newDataSource(id, p);
        }
        
        // Tell a source about a new client
        public void subscriptionPacket(EventsFilterPacket p) {
            String id = p.getSourceID();
            int subID = newSubscription(id, "");
            
            synchronized(dataLock) {
                skipCount = Utilities.ensureSize(skipCount, subID+1);
                skipIndex = Utilities.ensureSize(skipIndex, subID+1);

                skipCount[subID] = local ? 0 : p.getSkipCount();
                skipIndex[subID] = 0;
            }

            EventsEventPacket ep = (EventsEventPacket)events.get(id);
            
            // Save data needed to make the connection to the local runnable
            if(local) {
                EventsPacketHandler h = p.localClient;
                // We need to do the synchronization here, otherwise the array
                // may be reset to a value that is too small by another thread
                // while this thread is still in the middle of using it.
                synchronized(dataLock) {
                    localClients = (EventsPacketHandler[][])Utilities.ensureSize(localClients, subID+1);
                    // Set up new client
                    if(localClients[subID] == null) {
                        localClients[subID] = new EventsPacketHandler[8];
                        localClients[subID][0] = h;
                        for(int i = 1; i < 8; i++)
                            localClients[subID][i] = null;
                    }
                    else { // This is not the first client
                        int index = 0;
                        while(index < localClients[subID].length) {
                            if(localClients[subID][index] == null)
                                break;
                            index++;
                        }

                        localClients[subID] = (EventsPacketHandler[])Utilities.ensureSize(localClients[subID], index+1);
                        localClients[subID][index] = h;
                    }
                }
                
                synchronized(subscriptionSuccessPacket) {
                    subscriptionSuccessPacket.setValues(id, "", subID);
                    h.subscriptionSuccessPacket(subscriptionSuccessPacket);
                }
                if(ep != null) {
                    h.eventPacket(ep);
                }
            }
            else {
                // TODO: send events that have already occurred and have not expired, if this
                // is for an alarm event.
                try {
                    synchronized(protocol) {
                        protocol.subscriptionSuccess(id, "", subID);

                        if(ep != null) {
                            protocol.send(ep);
                        }

                    }
                }
                catch(IOException ex) { ex.printStackTrace(); } // TODO: Error! Who to notify?-- No one
            }


            synchronized(dataLock) {
                skipIndex[subID] = (skipIndex[subID]+1)%(skipCount[subID]+1);
            }
            
            synchronized(dataLock) {
                subscriptions = Utilities.ensureSize(subscriptions, subID+1);
                subscriptions[subID] = true;
            }
        }
        
        // Subscribe to a data source.
        public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
            String[] ids = p.getSourceIDs();
            String[] args = p.getArguments();
            int[] subIDs = p.getSubscriptionIDs();

            for(int i = 0; i < ids.length; i++) {
                String id = ids[i];
                String arg = args[i];
                
                // Whether the subscription is new.  By default this is true.
                boolean firstTime = true;
                
                int subID = getSubscriptionID(id,arg);
                
                if(subID == -1) {
                    subID = newSubscription(id, arg);
                }
                else {
                    // An equivalent subscription exists, so use its ID
                    firstTime = false;
                }
                subIDs[i] = subID;
                skipCount = Utilities.ensureSize(skipCount, subID+1);
                skipIndex = Utilities.ensureSize(skipIndex, subID+1);
                skipCount[subID] = p.getSkipCount();
                skipIndex[subID] = 0;

                // Save data needed to make the connection to the local runnable
                if(local) {
                    EventsPacketHandler h = p.localClient;
                    synchronized(dataLock) {
                        localClients = (EventsPacketHandler[][])Utilities.ensureSize(localClients, subID+1);
                        // Set up new client
                        if(localClients[subID] == null) {
                            localClients[subID] = new EventsPacketHandler[8];
                            localClients[subID][0] = h;
                            for(int j = 1; j < 8; j++)
                                localClients[subID][j] = null;
                        }
                        else { // This is not the first client
                            int index = 0;
                            while(index < localClients[subID].length) {
                                if(localClients[subID][index] == null)
                                    break;
                                index++;
                            }

                            localClients[subID] = (EventsPacketHandler[])Utilities.ensureSize(localClients[subID], index+1);
                            localClients[subID][index] = h;
                        }
                    }

                    // send the notification of success
                    synchronized(subscriptionSuccessPacket) {
                        subscriptionSuccessPacket.setValues(id, arg, subID);
                        h.subscriptionSuccessPacket(subscriptionSuccessPacket);
                    }

                    // Let the local client know we're up to date
                    synchronized(dataPacketLock) {
                        if(dataPackets[subID] != null)
                            dataPackets[subID].runHandler(h);
                    }

                }
                else {
                    // Send the first packet that we have, if we have one
                   try {
                        synchronized(protocol) {
                            protocol.subscriptionSuccess(id, arg, subID);
                            synchronized(dataPacketLock) {
                                if(dataPackets[subID] != null)
                                    protocol.send(dataPackets[subID]);
                            }
                        }
                    }
                    catch(IOException ex) { ex.printStackTrace(); } // TODO: Error! Who to notify?-- No one
                }

                synchronized(dataLock) {
                    subscriptions = Utilities.ensureSize(subscriptions, subID+1);
                    subscriptions[subID] = true;
                }
            }
            try {
                // Forward the subscription requests to the relevant sources
                notifySourcesOfSubscription(p);
            }
            catch(IOException ex) { // TODO: Update clients!
                ex.printStackTrace();
            }
        }
        
        // Stop delivering events from a source to the client
        public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
            int id = getSubscriptionID(p.getSourceID(), "");
            if(id < 0 || id >= subscriptions.length) {
                return;
            }
            if(local) {
                EventsPacketHandler client = p.localClient;
                synchronized(dataLock) {

                    // Remove the client from the Array of handlers that need
                    // to be notified.
                    int index = -1;
                    for(int i = 0; i < localClients[id].length; i++) {
                        if(localClients[id][i] == client) {
                            index = i;
                        }
                    }

                    if(index != -1)
                        localClients[id][index] = null;

                    // Check to see if we have any clients left
                    boolean clear = true;
                    for(int i = 0; i < localClients[id].length; i++) {
                        if(localClients[id][i] != null) {
                            clear = false;
                            break;
                        }
                    }
                    
                    // If not, we aren't subscribing any more
                    if(clear) {
                        subscriptions[id] = false;
                    }
                }
            }
            else {
                synchronized(dataLock) {
                    subscriptions[id] = false;
                }
            }
        }

        // Stop delivering data of a subscription to the client
        public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
           int id = p.getSubscriptionID();
            if(id < 0 || id >= subscriptions.length) {
                return;
            }
            boolean cancel = false;
            if(local) {
                EventsPacketHandler client = p.localClient;
                synchronized(dataLock) {

                    // Remove the client from the Array of handlers that need
                    // to be notified.
                    int index = -1;
                    for(int i = 0; i < localClients[id].length; i++) {
                        if(localClients[id][i] == client) {
                            index = i;
                        }
                    }

                    if(index != -1)
                        localClients[id][index] = null;

                    // Check to see if we have any clients left
                    boolean clear = true;
                    for(int i = 0; i < localClients[id].length; i++) {
                        if(localClients[id][i] != null) {
                            clear = false;
                            break;
                        }
                    }
                    
                    // If not, we aren't subscribing any more
                    if(clear) {
                        subscriptions[id] = false;
                        cancel = true;
                    }
                }
            }
            else {
                synchronized(dataLock) {
                    subscriptions[id] = false;
                    cancel = true;
                }
            }
            
            if(cancel) {
                cancelDataSubscription(p.getSubscriptionID());
            }
        }


        // Send an error message to the client
        public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {
            String id = p.getSourceID();
            String arg = p.getArgument();
            int sid = getSubscriptionID(id, arg);

            if(localPacketHandler.isAClient(sid)) {
                try {
                    localPacketHandler.sendPacket(sid, p);
                }
                catch(IOException ex) { ex.printStackTrace(); }
            }
            for(PacketHandler h : clients) {
                if(h.isAClient(sid)) {
                    try {
                        h.sendPacket(sid, p);
                    }
                    catch(IOException ex) { ex.printStackTrace(); }
                }
            }

            // Cancel the subscription
            cancelDataSubscription(sid);
        }

        // Ignored.
        public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
        }
        
        // Ignored.
        public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
        }
        
        // Pass the event on to the subscribed clients
        public void eventPacket(EventsEventPacket p) {
            handleEventPacket(p);
        }
        
        // Pass the data on to the subscribed clients
        public void textDataPacket(EventsTextDataPacket p) {
            handleDataPacket(p);
        }
        
        // Pass the data on to the subscribed clients
        public void graphicsDataPacket(EventsGraphicsDataPacket p) {
            handleDataPacket(p);
        }

        // Send the known event source descriptions to this client
        public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
            // Local
            for(int i = 0; i < localPacketHandler.eventSources.size(); i++) {
                synchronized(protocol) {
                    try {
                        EventsPacket description = (EventsPacket) eventDescriptions.get(localPacketHandler.eventSources.get(i));
                        if (description != null) {
                            protocol.send(description);
                        } else {
                            Log.warn("SOURCED", "We don't have a description for " + localPacketHandler.eventSources.get(i));
                        }
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                    }
                    catch(NullPointerException ex) {
                        System.out.println("SourceDaemon2.notificationPacket: Null Pointer Exception while fetching the description for "+ localPacketHandler.eventSources.get(i));
                        ex.printStackTrace();
                    }
                }
            }
            // Each remote client
            for(PacketHandler h : clients) {
                if(h.connected) {
                    for(int j = 0; j < h.eventSources.size(); j++) {
                        synchronized(protocol) {
                            try {
                                protocol.send((EventsPacket) eventDescriptions.get(h.eventSources.get(j)));
                            }
                            catch(IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
            notifyOfEventSources = true;
        }
            
        // Send the known data source descriptions to this client
        public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
            // Local
            for(int i = 0; i < localPacketHandler.dataSources.size(); i++) {
                EventsPacket d = null;
                synchronized(dataDescriptions) {
                    d = (EventsPacket) dataDescriptions.get(localPacketHandler.dataSources.get(i));
                }
                if (d != null ) {
                    synchronized (protocol) {
                        try {
                            protocol.send(d);
                        } catch(IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Each remote client
            for(PacketHandler h : clients) {
                if(h.connected) {
                    for(int j = 0; j < h.dataSources.size(); j++) {
                        EventsPacket d = null;
                        synchronized(dataDescriptions) {
                            d = (EventsPacket) dataDescriptions.get(h.dataSources.get(j));
                        }
                        if (d != null ) {
                            synchronized (protocol) {
                                try {
                                    protocol.send(d);
                                } catch(IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            notifyOfDataSources = true;
        }

        public void connectionOpened() {
            connected = true;
        }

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
        
        // Ignored.
        public void dataRequestPacket(EventsDataRequestPacket p) {
        }
        
        public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {
        }
        
        // Ignored.
        public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {
        }
        
        public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {
        }
        
        public void argumentPacket(EventsArgumentPacket p) {
        }
    }
    
    private final ThreadPool threadPool;
    
    private final HashMap<String, EventsPacket> eventDescriptions = new HashMap<>(); // Map from source ids to descriptions.
    private final HashMap<String, EventsPacket> dataDescriptions = new HashMap<>();
    private final HashMap events = new HashMap(); //Map of event source ids to the most recent event. <String,EventsEventPacket>
    private EventsPacket[] dataPackets = new EventsPacket[32]; //Array of the most recent data packet for each subscription.
    private final Object dataPacketLock = new Object(); // Used to synch resizing and modification of the dataPackets array

    private String[] subscriptionSourceIDs = new String[32];
    private String[] subscriptionArguments = new String[32];
    private int[] subscriptionCounts = new int[32];
    
    private static final int THREAD_COUNT = 2; // Makes two remote threads.
    private final PacketHandler[] packetHandlers = new PacketHandler[THREAD_COUNT]; // For remote clients
    ArrayList<PacketHandler> clients = new ArrayList<>();
    
    
    // Reusable packets
    private final EventsSubscriptionSuccessPacket subscriptionSuccessPacket = new EventsSubscriptionSuccessPacket();
    private final EventsSubscriptionCancellationPacket subscriptionCancellationPacket = new EventsSubscriptionCancellationPacket(null, 0);
    private final EventsSourceUnavailablePacket sourceUnavailablePacket = new EventsSourceUnavailablePacket("");
    private final EventsFilterPacket eventSubscriptionPacket = new EventsFilterPacket("",0,null);
    
    public final PacketHandler localPacketHandler; // For local clients
    
    private final DirectConnectionManager connectionManager;
    private final byte[] networkSecret;
    public SourceDaemon2(DirectConnectionManager cm, byte[] secret) {
        connectionManager = cm;
        networkSecret = secret;
        threadPool = new ThreadPool(THREAD_COUNT);
        // Make and add protocols
        for(int i = 0; i < THREAD_COUNT; i++) {
            SourceProtocol p = new SourceProtocol(cm, secret, true, true, false);
            packetHandlers[i] = new PacketHandler(false, p, i);
            clients.add(packetHandlers[i]);
            p.addListener(packetHandlers[i]);
            threadPool.setThread(i, p);
            p.start();
        }

        localPacketHandler = new PacketHandler(true, null, -1);
    }
    
    // Begin listening for sources and clients.
    public void start()
    {
        try { connectionManager.listen(this, 30101,false,null); }
        catch(IOException ex) {
            System.out.println("SourceDaemon.start: unable to listen on server port! " + ex);
        }
    }
    
    // This is called when a connection is made to sourced. Currently closes the connection if all threads are busy.
    public void newConnection(ConnectionManagerConnection c)
    {
        if(threadPool.availableThreadCount() <= 0)
        {
            c.close();
            return;
        }
        
        try
        {
            threadPool.assignThread(c);
        }
        catch(IOException ex) {
            System.out.println("SourceDaemon.newConnection: Error! " + ex);
            c.close();
        }
    }
    
    // This should tell listeners in the event channel that a source has disconnected.
    private void eventSourceLeft(String id) {
        eventDescriptions.remove(id);

        synchronized(sourceUnavailablePacket) {
            sourceUnavailablePacket.setSourceID(id);

            for(PacketHandler h : clients) {
                // Route the alarm if someone is listening
                if(h.connected && h.notifyOfEventSources) {
                    try {
                        h.sendPacket(sourceUnavailablePacket);
                    }
                    catch(IOException ex) { ex.printStackTrace(); } // TODO: Error! Who to notify?-- No one
                }
            }
        }    
    }

    // This should tell listeners in the event channel that a source has disconnected.
    private void dataSourceLeft(String id) {
        synchronized(dataDescriptions) {
            dataDescriptions.remove(id);
        }
        
        synchronized(sourceUnavailablePacket) {
            sourceUnavailablePacket.setSourceID(id);

            for(PacketHandler h : clients) {
                // Route the alarm if someone is listening
                if(h.connected && h.notifyOfDataSources) {
                    try {
                        h.sendPacket(sourceUnavailablePacket);
                    }
                    catch(IOException ex) { ex.printStackTrace(); } // Error! Who to notify? --No one
                }
            }
        }
    }
    
    // This is called when a new client tells sourced that it provides an event source.
    private void newEventSource(String id, EventsEventDescriptionPacket p) {
        eventDescriptions.put(id,p);

        for(PacketHandler h : clients) {
            // Route the description if someone is listening
            if(h.connected && h.notifyOfEventSources) {
                try {
                    h.sendPacket(p);
                }
                catch(IOException ex) { ex.printStackTrace(); } // Error! Who to notify?--No one
            }
        }
    }
    
    // This is called when a new client tells sourced that it provides an data source.
    private void newDataSource(String id, EventsPacket p) {
        synchronized(dataDescriptions) {
            dataDescriptions.put(id,p);
        }

        for(PacketHandler h : clients) {
            // Route the description if someone is listening
            if(h.connected && h.notifyOfDataSources) {
                try {
                    h.sendPacket(p);
                }
                catch(IOException ex) { ex.printStackTrace(); } // Error! Who to notifY? -- No one
            }
        }
    }
    
    // This is called when a client receives a new event.
    public void handleEventPacket(EventsEventPacket p) {
        String sourceID = p.getSourceID();
        int sid = p.getSubscriptionID();
        if(events.containsKey(sourceID)) {
            EventsEventPacket existing = (EventsEventPacket)events.get(sourceID);
            existing.copy(p);
        }
        else {
            // Keep a copy of p as the most recent event of this source
            EventsEventPacket copied = new EventsEventPacket(p);
            events.put(sourceID, copied);
        }

        // Check each protocol
        for (PacketHandler h : clients) {
            try {
                if(h.connected) {
                    h.handleData(sid,p);
                }
            }
            catch(Exception ex) {
                ex.printStackTrace(); // This should never happen.
            }
        }
        // Check local source
        try {
                localPacketHandler.handleData(sid,p);
        }
        catch(Exception ex) {
            ex.printStackTrace(); // This should never happen.
        }
    }
    
    // This is called when a client receives a new data packet.
    public void handleDataPacket(EventsTextDataPacket p) {
        int id = p.getSubscriptionID();

        // Check each protocol
        for (PacketHandler h : clients) {
            try {
                if(h.connected)
                    h.handleData(id, p);
            }
            catch(Exception ex) {
                ex.printStackTrace(); // This should never happen.
            }
        }
        
        // Check the localPacketHandler
        try {
            localPacketHandler.handleData(id, p);
        }
        catch(Exception ex) {
            ex.printStackTrace(); // This should never happen.
        }

        synchronized(dataPacketLock) {
            if(id < 0 || id >= dataPackets.length) {
                return;
            }
            if(dataPackets[id] != null) {
                ((EventsTextDataPacket)dataPackets[id]).copy(p);
            }
            else {
                // Make a copy of p, so the source can re-use p without affecting the saved packet
                EventsTextDataPacket copied = new EventsTextDataPacket(p);
                dataPackets[id] = copied;
            }
        }
    }
    
    // This is called when a client receives a new data packet.
    public void handleDataPacket(EventsGraphicsDataPacket p) {
        int id = p.getSubscriptionID();

        // Check each protocol
        for (PacketHandler h : clients) {
            try {
                if(h.connected)
                    h.handleData(id, p);
            }
            catch(Exception ex) {
                ex.printStackTrace(); // This should never happen.
            }
        }
        
        try {
            localPacketHandler.handleData(id, p);
        }
        catch(Exception ex) {
            ex.printStackTrace(); // This should never happen.
        }

        synchronized(dataPacketLock) {
            if(id < 0 || id >= dataPackets.length) {
                return;
            }
            if(dataPackets[id] != null) {
                ((EventsGraphicsDataPacket)dataPackets[id]).copy(p);
            }
            else {
                // Make a copy of p, so the source can re-use p without affecting the saved packet
                EventsGraphicsDataPacket copied = new EventsGraphicsDataPacket(p);
                dataPackets[id] = copied;
            }
        }
    }

    // Forward a client's subscription packet to the sources it names
    private void notifySourcesOfSubscription(EventsDataSourceSubscriptionPacket p) throws IOException  {
        String[] ids = p.getSourceIDs();
        for(int i = 0; i < ids.length; i++) {
            for(int j = i+1; j < ids.length; j++) {
                if(ids[i] != null && ids[i].equals(ids[j]))
                    ids[j] = null;
            }
        }
        
        // For each id in the packet:
nextSource:
        for(int i = 0; i < ids.length; i++) {
            String id = ids[i];
            if(id != null) {
                if(localPacketHandler.providesSource(id)) {
                    // Forward to the right source
                    localPacketHandler.sendPacket(id, true, p);
                } else {
                    // Forward to the right source
                    for(PacketHandler h : clients) {
                        if(h.providesSource(id))
                        {
                            h.sendPacket(id, true, p);
                            continue nextSource;
                        }
                    }
                }
            }
        }
    }

    private void cancelDataSubscription(int id) {
        if(id < 0 || id >= subscriptionSourceIDs.length) {
            return;
        }
        // See if there is anybody else who cares about this
        boolean unused = true;

        // Test local list
        synchronized(localPacketHandler.dataLock) {
            // If we think we are, then assume we care.
            if(id < localPacketHandler.subscriptions.length && localPacketHandler.subscriptions[id] == true)
                unused = false;
        }
        // Test each protocol for interest
        for(PacketHandler h : clients) {
            synchronized(h.dataLock) {
                // If we think we are, then assume we care.
                if(h.connected && id < h.subscriptions.length && h.subscriptions[id] == true)
                    unused = false;
            }
        }

        // Forward to the right source
        String sid = subscriptionSourceIDs[id];
        if(unused) {
            if(localPacketHandler.dataSources.contains(sid)) {
                synchronized(subscriptionCancellationPacket) {
                    subscriptionCancellationPacket.setSubscriptionID(id);
                    try {
                        localPacketHandler.sendPacket(sid, true, subscriptionCancellationPacket);
                    }
                    catch(Exception ex) { ex.printStackTrace(); }
                }
            } else {
                for(PacketHandler h : clients) {
                    if(h.connected && h.dataSources.contains(sid)) {
                        synchronized(subscriptionCancellationPacket) {
                            subscriptionCancellationPacket.setSubscriptionID(id);
                            try {
                                h.sendPacket(sid, true, subscriptionCancellationPacket);
                            }
                            catch(IOException ex) { ex.printStackTrace(); }
                        }
                    }
                }
            }
        }
    }

    // Returns the ID of the subscription for this source and argument,
    // creating it if needed, and counts one more user of it.
    public synchronized int newSubscription(String sourceID, String argument) {
        int index = getSubscriptionID(sourceID, argument);
            if(index != -1) {
                subscriptionCounts[index]++;
                return index;
            }
        // Find an empty slot.
        for(int i = 0; i < subscriptionSourceIDs.length; i++) {
            if(subscriptionSourceIDs[i] == null) {
                index = i;
                break;
            }
        }

        // No empty slot exists - make some new ones
        if(index == -1) {
            index = subscriptionSourceIDs.length; // The first of the NEW slots.
            int newSize = subscriptionSourceIDs.length + 32;  // New size of the data array.
            
            // Replacements for the current data structures
            String[] newSourceIDs = new String[newSize];
            String[] newArguments = new String[newSize];
            int[] newCounts = new int[newSize];
            EventsPacket[] newPackets = new EventsPacket[newSize];
            
            // Copy existing entries into the new data structure.
            for(int i = 0; i < subscriptionSourceIDs.length; i++) {
                newSourceIDs[i] = subscriptionSourceIDs[i];
                newArguments[i] = subscriptionArguments[i];
                newCounts[i] = subscriptionCounts[i];
                newPackets[i] = dataPackets[i];
            }
            
            // Initialize the new space to nulls.
            for(int i = subscriptionSourceIDs.length; i < newSize; i++) {
                newArguments[i] = null;
                newSourceIDs[i] = null;
                newCounts[i] = 0;
                newPackets[i] = null;
            }
            
            // Substitute the new data structures for the old ones.
            subscriptionSourceIDs = newSourceIDs;
            subscriptionArguments = newArguments;
            subscriptionCounts = newCounts;

            synchronized(dataPacketLock) {
                dataPackets = newPackets;
            }
        }

        subscriptionSourceIDs[index] = sourceID;
        subscriptionArguments[index] = argument;
        subscriptionCounts[index] = 1;
                
        return index;
    }

    // Returns the ID of the subscription for this source and argument, or -1 if there is none.
    public synchronized int getSubscriptionID(String sourceID, String argument) {
        int index = -1;
        for(int i = 0; i < subscriptionSourceIDs.length; i++) {
            if(sourceID.equals(subscriptionSourceIDs[i])) {
                if((subscriptionArguments[i] == null && argument == null) || 
                        (argument != null && argument.equals(subscriptionArguments[i])))
                { 
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public synchronized void cancelSubscription(int id) {
        if(--subscriptionCounts[id] == 0) {
            // Nobody uses this subscription any more, so free its slot.
            String[] subscriptionSourceIDs = this.subscriptionSourceIDs;
            String[] subscriptionArguments = this.subscriptionArguments;

            subscriptionArguments[id] = null;
            subscriptionSourceIDs[id] = null;
            synchronized(dataPacketLock) {
                dataPackets[id] = null;
            }
        }
    }

    // This should be called when a client disconnects its data source and cancels all of its subscriptions
    public synchronized void cancelAllSubscriptions(String id) {
        // Find all connections with this as their ID
        for(int i = 0; i < this.subscriptionSourceIDs.length; i++) {
            if(id.equals(this.subscriptionSourceIDs[i])) {
                // Nullify the string to indicate that this is now free.
                String[] subscriptionSourceIDs = this.subscriptionSourceIDs;
                String[] subscriptionArguments = this.subscriptionArguments;
                subscriptionArguments[i] = null;
                subscriptionSourceIDs[i] = null;
                subscriptionCounts[i] = 0;
                synchronized(dataPacketLock) {
                    dataPackets[i] = null;
                }
            }
        }
    }
    
    // Creates a handler for an existing protocol and registers it as a client.
    public PacketHandler getProtocolHandler(SourceProtocol p) {
        PacketHandler h = new PacketHandler(false, p, -2);
        clients.add(h);
        
        return h;
    }

    @Override
    public void localSubscriptionPacket(EventsDataSourceSubscriptionPacket p) {
        this.localPacketHandler.subscriptionPacket(p);
    }

    @Override
    public void localSubscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
        this.localPacketHandler.subscriptionCancellationPacket(p);
    }
    
}
