/*
 * Minimal text data source to copy when writing a new one. run only opens the source daemon
 * connection. sendAllData pushes the text packet, whose data stays "0" because nothing here
 * changes it. Text subscriptions set or clear the packet's ID under the textPacket lock, and the
 * description methods advertise this source to the local daemon, the source daemon and the display
 * driver.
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

import java.io.IOException;

public class SkeletonSource extends DataSource {

    private static final String SOURCE_ID = "Skeleton";
    private EventsEventPacket eventPacket = new EventsEventPacket(SOURCE_ID, -1, 0, 0, 120000);
    private EventsTextDataPacket textPacket = new EventsTextDataPacket(SOURCE_ID, -1, "0");
    private final EventsTextSourceInformationPacket INFO_PACKET = new EventsTextSourceInformationPacket(SOURCE_ID, TR.get("A demonstration source to pattern new data sources on."), 4, 5, false, this);

    public SkeletonSource(SourceDaemon2 sourceDaemon) throws IOException {
        super(sourceDaemon);
    }

    @Override
    public void run() {
        // No collection loop: after connecting, the thread ends, and the packet is only handed out
        // by sendAllData and getDataPacket.
        makeSourceDaemonConnection();
    }

    @Override
    protected boolean sendAllData() {
        // Sends the text packet as it stands, including its current subscription ID, which is -1
        // until a subscription arrives.
        sendData(textPacket);        
        return true;
    }

    /**
     * @return the latest text data packet for this data source
     */
    @Override
    public synchronized EventsPacket getDataPacket(Argument argument) {
        return textPacket;
    }

    @Override
    public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler packetHandler) {
        // The local daemon receives the full text-source description held in INFO_PACKET.
        packetHandler.textSourceInformationPacket(INFO_PACKET);
    }

    public void sendSourceDescriptionsToSourceDaemon(DataSourceSourceDaemonProtocol sourceDaemonProtocol) throws IOException {
        sourceDaemonProtocol.send(INFO_PACKET);
    }

    public void sendSourceDescriptionsToDisplayDriver(DataSourceSourceDaemonProtocol displayDriverProtocol) throws IOException {
        displayDriverProtocol.sendSourceDescription(SOURCE_ID, 0, 1, "");
    }

    /*
                    ---------------------EVENT PROTOCOL METHODS------------------------------
     */
    @Override
    public void subscriptionPacket(EventsFilterPacket subscriptionRequest) {
        // Process command packet
        eventPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID());
    }

    @Override
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket subscriptionRequest) {
        synchronized (textPacket) {
            // Replaces any earlier text subscription ID; only one is kept at a time.
            textPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID(SOURCE_ID, ""));
        }
    }

    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket subscription) {
        // Process command packet
        synchronized (textPacket) {
            // Clears only a matching ID, so cancelling a different subscription leaves this one
            // active.
            if (subscription.getSubscriptionID() == textPacket.getSubscriptionID()) {
                textPacket.setSubscriptionID(-1);
            }
        }
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
        // Code for configuring the source goes here
    }

}//end class
