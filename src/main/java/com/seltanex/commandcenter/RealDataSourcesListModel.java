package com.seltanex.commandcenter;

import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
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
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;

import java.io.IOException;

/**
 *  A model of available data and event sources which is updated by the
 *  Source Daemon.
 */
public class RealDataSourcesListModel extends DataSourcesListModel implements EventsPacketHandler
{
    /**
     * Opens its own Source Daemon connection and blocks until it succeeds, retrying as often as
     * needed.
     */
    public RealDataSourcesListModel(DirectConnectionManager cm) throws IOException
    {
        connectionManager = cm;
        connectToSourceDaemon();
    }

    /** Do not automatically connect to the Source Daemon because we already have a connection. */
    public RealDataSourcesListModel(SourceProtocol sp) throws IOException
    {
        // A null connection manager marks a borrowed connection, so connectionClosed will not try
        // to reconnect it.
        connectionManager = null;
        sourceDaemon = sp;
        sp.addListener(this);
        // Asks for notifications about both data and event sources so the lists fill and stay
        // current.
        sourceDaemon.dataSourceNotificationRequest();
        sourceDaemon.eventSourceNotificationRequest();
    }

    /** Pass on descriptions to the event model. */
    public void descriptionPacket(EventsEventDescriptionPacket p) { eventListModel.descriptionPacket(p); }

    /** Pass on descriptions to the data model. */
    public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { dataListModel.textSourceInformationPacket(p); }

    /** Pass on descriptions to the data model. */
    public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { dataListModel.graphicsSourceInformationPacket(p); }

    /** Pass on unavailable messages to the event and data models. */
    public synchronized void sourceUnavailablePacket(EventsSourceUnavailablePacket p)
    {
        // Synchronized so a source's removal reaches both lists together with respect to other
        // synchronized calls on this model.
        eventListModel.sourceUnavailablePacket(p);
        dataListModel.sourceUnavailablePacket(p);
    }

    /** The real model does not need filter requests. */
    public void filterPacket(EventsFilterPacket p) {}

    /** The real model does not need filter cancellation requests. */
    public void filterCancellationPacket(EventsFilterCancellationPacket p) {}

    /** The real model does not need event packets. */
    public void eventPacket(EventsEventPacket p) {}

    /** The real model does not need source connection packets. */
    public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

    /** The real model does not need driver descriptions. */
    public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

    /** The real model does not need data source descriptions. */
    public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

    /** The real model does not need arguments. */
    public void argumentPacket(EventsArgumentPacket p) {}

    /** The real model does not need data request packets. */
    public void dataRequestPacket(EventsDataRequestPacket p) {}

    /** The real model does not need data packets. */
    public void textDataPacket(EventsTextDataPacket p) {}

    /** The real model does not need graphics data packets. */
    public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

    /** The real model does not need Event Source notification requests. */
    public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}

    /** The real model does not need Data Source notification requests. */
    public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

    /** The real model does not need invalid argument packets. */
    public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

    /** The real model does not need subscription packets. */
    public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

    /** The real model does not need subscription packets. */
    public void subscriptionPacket(EventsFilterPacket p) {}

    /** The real model does not need subscription cancellation requests. */
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}

    /** The real model does not need subscription cancellation requests. */
    public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}

    /**
     * Subscription confirmations are ignored; this model only tracks which sources exist.
     */
    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

    /** Called when the connection dies; if we made the connection ourselves,
        try to reconnect. */
    public void connectionClosed()
    {
        // Reconnecting runs on the calling thread and blocks it until the daemon is reachable
        // again.
        if (connectionManager != null) {
            sourceDaemon = null;
            connectToSourceDaemon();
        }
    }

    /** We don't care when the connection opens. */
    public void connectionOpened()  { }

    /**
     *  Connect to the Source Daemon, retrying every ten seconds until it
     *  succeeds. Falls back to the other port when the first one reports
     *  no protocol version.
     */
    synchronized private final void connectToSourceDaemon()
    {
        // The loop ends only once a connection is set; an IOException clears it so the next
        // attempt starts fresh.
        while (sourceDaemon == null) {
            ConnectionManagerConnection c = null;
            try {
                c = connectionManager.getConnection(30101);
                sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret,
                                                    false, true, false);
                sourceDaemon.connect(c);
                sourceDaemon.start();
                // A protocol version of zero or less means port 30101 did not answer with this
                // protocol, so 30401 is tried instead. On that path no notification requests are
                // sent.
                if (sourceDaemon.getProtocolVersion() > 0) {
                    sourceDaemon.addListener(this);
                    sourceDaemon.dataSourceNotificationRequest();
                    sourceDaemon.eventSourceNotificationRequest();
                } else {
                    c = connectionManager.getConnection(30401);
                    sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret,
                                                    false, true, false);
                    sourceDaemon.connect(c);
                    sourceDaemon.start();
                    sourceDaemon.addListener(this);
                }
            } catch (IOException ex) {
                // Closes the half-open connection so failed attempts do not leak it.
                if (c != null) {
                    c.close();
                }
                sourceDaemon = null;
                ex.printStackTrace();
            }
            if (sourceDaemon == null) {
                try {
                    // An interrupt only shortens this wait; the loop goes on until a connection
                    // succeeds.
                    Thread.sleep(10000);
                } catch (InterruptedException iex) {}
            }
        }
    }

	@Override
	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p) {
		// don't care
	}

}
