package com.seltanex.cc3000;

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

/** This class is a more intelligent DataSourcesListModel. Specifically,
 *  it takes in just a DirectConnectionManager and will then be able to connect
 *  to the source daemon and model all of the data and events received over that
 *  connection.
 *
 * @see DirectConnectionManager
 */
public class RealDataSourcesListModel extends DataSourcesListModel implements EventsPacketHandler {
	
	/** Constructor for the RealDataSourcesListModel. Takes in a DirectConnectionManager
	 *  and connects automatically. This model does re-establish connections should the 
	 *  connection be lost, as long as the DirectConnectionManager can stay requesting
	 *  new connections (no lost server).
	 * @param cm The DirectConnectionManager that the model will connect through. 
	 * @throws IOException if something goes wrong contacting the source daemon.
	 */
	public RealDataSourcesListModel(DirectConnectionManager cm) throws IOException {
		this.connectionManager = cm;
		connectToSourceDaemon();
	}
	
	/**
	 * Connects through an already-built SourceProtocol instead of a connection manager. Because
	 * connectionManager stays null here, connectionClosed never reconnects this model.
	 */
	public RealDataSourcesListModel(SourceProtocol sp) throws IOException {
		this.connectionManager = null;
		this.sourceDaemon = sp;

		// The listener must be registered before the notification requests go out, so replies to
		// them reach this model.
		sp.addListener(this);

		sourceDaemon.dataSourceNotificationRequest();
		sourceDaemon.eventSourceNotificationRequest();
	}

	public void descriptionPacket(EventsEventDescriptionPacket p) {
		eventListModel.descriptionPacket(p);
	}

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { 
		dataListModel.textSourceInformationPacket(p);
	}

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {
		dataListModel.graphicsSourceInformationPacket(p);
	}

	/**
	 * Synchronized so that both sub-models drop an unavailable source as one step relative to
	 * other synchronized calls on this model.
	 */
	public synchronized void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		eventListModel.sourceUnavailablePacket(p);
		dataListModel.sourceUnavailablePacket(p);
	}

	/**
	 * Packets below are ignored, since this model only tracks source descriptions and
	 * availability.
	 */
	public void filterPacket(EventsFilterPacket p) { }
	public void filterCancellationPacket(EventsFilterCancellationPacket p) { }
	public void eventPacket(EventsEventPacket p) { }
	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }
	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }
	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }
	public void argumentPacket(EventsArgumentPacket p) { }
	public void dataRequestPacket(EventsDataRequestPacket p) { }
	public void textDataPacket(EventsTextDataPacket p) { }
	public void graphicsDataPacket(EventsGraphicsDataPacket p) { }

	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }
	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }
	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) { }
	public void subscriptionPacket(EventsFilterPacket p) { }
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) { }
	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { }
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) { }

	/**
	 * Reconnects only when a DirectConnectionManager was given; a model built from a
	 * SourceProtocol stays disconnected after a close.
	 */
	public void connectionClosed() {
		if (connectionManager != null) {
			sourceDaemon = null;
			connectToSourceDaemon();
		}
	}

	public void connectionOpened() { }

	/** A private method used to connect to the source daemon. If there is a
	 *  failure connecting, this method will wait 10 seconds and try again.
	 */
	private final synchronized void connectToSourceDaemon() {
		// Loops until a protocol instance survives setup, so this call blocks, retrying every 10
		// seconds, for as long as the daemon cannot be reached. Because the method is
		// synchronized, other synchronized calls on this model wait meanwhile.
		while (sourceDaemon == null) {
			ConnectionManagerConnection c = null;

			try {
				// try protocol v1
				c = connectionManager.getConnection(30101);
				sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
				sourceDaemon.connect(c);
				sourceDaemon.start();

				// A version above 0 means the v1 handshake succeeded on port 30101. Otherwise the
				// v0 port 30401 is tried with a new protocol instance, and no notification
				// requests are sent.
				if (sourceDaemon.getProtocolVersion() > 0) {
					// protocol v1 supported
					sourceDaemon.addListener(this);

					sourceDaemon.dataSourceNotificationRequest();
					sourceDaemon.eventSourceNotificationRequest();
				} else {
					// try protocol v0
					c = connectionManager.getConnection(30401);
					sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
					sourceDaemon.connect(c);
					sourceDaemon.start();

					sourceDaemon.addListener(this);
				}

			} catch (IOException ex) {
				// Only the most recently opened connection is closed here. sourceDaemon is reset
				// so that the loop retries.
				if ( c != null ) c.close();
				
				sourceDaemon = null;
				
				ex.printStackTrace();
			}
			
			// No sleep after success, so the loop exits right away. An interrupt only shortens one
			// wait; it does not stop the retries.
			if ( sourceDaemon == null ) {
				try {
					Thread.sleep(10000); // Wait 10 seconds, try again...
				} catch (InterruptedException e) {
				} 
			}
		}
	}

	@Override
	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
	}
}
