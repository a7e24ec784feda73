/*
 * Publishes one fixed text packet under its own source ID and keeps that packet's subscription ID
 * in step with the daemon's requests. Running the thread only announces the source description to
 * the local daemon; sendAllData then pushes the text packet, and getDataPacket returns that same
 * packet for any argument. Data-source subscriptions set the text packet's ID, filter
 * subscriptions set the event packet's ID, and a cancellation whose ID matches resets the text
 * packet to -1.
 */
package com.seltanex.events;

import com.seltanex.gui.TR;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.util.ConfigVariableListener;

import java.io.IOException;

/**
 * The <code>ConfigVariableSource</code> class.
 */
public class ConfigVariableSource extends DataSource implements ConfigVariableListener {
    private static final String SOURCE_ID = "ConfigVar";
    private final EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0, 2*60*1000);
    /**
     * A subscription ID of -1 means no subscriber; it holds until a subscription packet arrives
     * and is restored by a matching cancellation.
     */
    private final EventsTextDataPacket textPacket = new EventsTextDataPacket(SOURCE_ID, -1, "0");
    private final EventsTextSourceInformationPacket INFO_PACKET = new EventsTextSourceInformationPacket( SOURCE_ID,
        TR.get( "A demonstration source to pattern new data sources on."),
        4, 5, false, this);

    
    public ConfigVariableSource(SourceDaemon2 sourceDaemon) throws IOException {
        super(sourceDaemon);
    }


    public void configVariable( String key, String value) {
    }


    @Override
    public void run() {
        makeSourceDaemonConnection();
    }
    

    protected boolean sendAllData() {
        sendData(textPacket);
        return true;
    }
    


    /**
     * Retrieve a recently gathered DataPacket of the given sourceID and argument,
     * and all the associated information.
     */
    public synchronized EventsPacket getDataPacket(Argument arg) {
        // The argument is ignored, so every caller receives the same shared packet instance.
        return textPacket;
    }


    /**
     * Send information about data sources & arguments, called when the daemon connects.
     */
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
        h.textSourceInformationPacket(INFO_PACKET);
    }

    /**
     * Send information about data sources & arguments, called when the daemon connects.
     */
    public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol p) throws IOException {
        p.send(INFO_PACKET);
    }


    /**
     * Send information about data sources & arguments, called when the driver connects.
     */
    public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol p) throws IOException {
        p.sendSourceDescription(SOURCE_ID, 0, 1, "");
    }


    public void subscriptionPacket(EventsFilterPacket p) {
        // Only the event packet is updated here; the text packet's ID comes from the data-source
        // subscription handler below.
        eventPacket.setSubscriptionID(p.getSubscriptionID());
    }

    public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
        synchronized(textPacket) {
            // The ID is looked up for this source ID with an empty argument. Holding the
            // textPacket lock, as the cancellation handler does, keeps its check-then-reset from
            // interleaving with this update.
            textPacket.setSubscriptionID(p.getSubscriptionID(SOURCE_ID, ""));
        }
    }
    
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
        synchronized(textPacket) {
            // Only the ID currently held is cleared; cancelling any other ID leaves it untouched.
            if(p.getSubscriptionID() == textPacket.getSubscriptionID()) {
                textPacket.setSubscriptionID(-1);
            }
        }
    }

	@Override
	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
	}
}
