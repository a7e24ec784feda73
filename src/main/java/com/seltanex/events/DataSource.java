package com.seltanex.events;

import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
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
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

/**
 * The <code>DataSource</code> class is a base class for external data sources.
 */
public abstract class DataSource extends Thread implements EventsPacketHandler {
    /**
     * The source daemon this source delivers its packets to.
     */
    protected SourceDaemon2 sourceDaemon;
    

    /**
     * The daemon is needed before run(); every send helper goes through its localPacketHandler.
     */
    public DataSource(SourceDaemon2 sourceDaemon) {
        this.sourceDaemon = sourceDaemon;
    }
    

    /**
     * The body of this source's thread.
     */
    public abstract void run();


    /**
     * Send information about data sources & arguments, called when the daemon connects.
     */
    public abstract void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler p);


    /**
     * Retrieve a recently gathered DataPacket of the given sourceID and argument,
     * and all the associated information.
     */
    public abstract EventsPacket getDataPacket(Argument arg);



    /**
     * A helper method to send data to the source daemon's indicated recipients.
     */
    protected void sendData(EventsTextDataPacket textPacket) {
        // Delivery failures are printed and swallowed, so a source thread keeps running after a
        // bad send.
        try {
            sourceDaemon.localPacketHandler.textDataPacket(textPacket);
        } catch(Exception ex) {
            System.out.println("DataSource.sendData: ignoring the following exception:");
            ex.printStackTrace();
        }
    }


    /**
     * A helper method to send data to the source daemon's indicated recipients.
     */
    protected void sendData(EventsGraphicsDataPacket graphicsPacket) {
        try {
            sourceDaemon.localPacketHandler.graphicsDataPacket(graphicsPacket);
        } catch(Exception ex) {
            System.out.println("DataSource.sendData: ignoring the following exception:");
            ex.printStackTrace();
        }
    }


    /**
     * A helper method to trigger an event.
     */
    protected void sendData(EventsEventPacket eventPacket) {
        try {
            sourceDaemon.localPacketHandler.eventPacket(eventPacket);
        } catch(Exception ex) {
            System.out.println("DataSource.sendData: ignoring the following exception:");
            ex.printStackTrace();
        }
    }


    /**
     * A helper method to send data to the source daemon's indicated recipients.
     */
    protected void send(EventsPacket packet) {
        try {
            // Lets the packet dispatch itself to the matching handler method, so one helper covers
            // any packet type.
            packet.runHandler(sourceDaemon.localPacketHandler);
        } catch(Exception ex) {
            System.out.println("DataSource.send: ignoring the following exception:");
            ex.printStackTrace();
        }
    }



    /**
     * Establish the connection with the local source daemon.
     */
    public void makeSourceDaemonConnection() {
        // Always immediately send the data source description to the source daemon.
        sendSourceDescriptionsToLocalSourceDaemon(sourceDaemon.localPacketHandler);
    }

    
    /**
     * Subclasses may override this to send all of their current data.
     * 
     * @return <code>true</code> if data was sent, <code>false</code> by default.
     */
    protected boolean sendAllData() {
        // Returns false by default, meaning no data was sent.
        return false;
    }
    

    
    //
    // Default EventsPacketHandler implementations that ignore the packet.
    // Subclasses override the ones for packets they care about.
    //
    public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket packet) {}
    public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
    public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
    public void filterPacket(EventsFilterPacket p) {}
    public void filterCancellationPacket(EventsFilterCancellationPacket p) {}
    public void eventPacket(EventsEventPacket p) {}
    public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
    public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}
    public void argumentPacket(EventsArgumentPacket p) {}
    public void dataRequestPacket(EventsDataRequestPacket p) {}
    public void textDataPacket(EventsTextDataPacket p) {}
    public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
    public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}
    public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
    public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
    public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}
    public void descriptionPacket(EventsEventDescriptionPacket p) {}
    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}
    public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
    public void connectionOpened() {}
    public void connectionClosed() {}
    public String toString() { return "DataSource (overwridden)"; }
}
