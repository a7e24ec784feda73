/*
 * List model fed by the source daemon over a SourceProtocol. It forwards event descriptions to
 * eventListModel, text and graphics source information to dataListModel, and source-unavailable
 * notices to both, and ignores the other packets shown. One constructor takes a ready protocol and
 * only subscribes. The other uses a DirectConnectionManager and blocks in connectToSourceDaemon
 * until a connection works, retrying every ten seconds. With a connection manager, a closed
 * connection starts the same reconnect loop, and a null connectionManager marks the standalone
 * mode.
 */
package com.seltanex.controlcenter;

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
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;

import java.io.IOException;

public class RealDataSourcesListModel extends DataSourcesListModel implements EventsPacketHandler
{
	/** Connects to the source daemon through a ConnectionManager **/
	public RealDataSourcesListModel (DirectConnectionManager cm) throws IOException
	{
		this.connectionManager = cm;
		// Does not return until a connection succeeds, however many retries that takes.
		connectToSourceDaemon();
	}

	/** Connects to the source daemon through a standalone source Daemon protocol **/
	public RealDataSourcesListModel (SourceProtocol sp) throws IOException
	{
		// A null connection manager tells connectionClosed not to reconnect.
		this.connectionManager = null;
		this.sourceDaemon = sp;
		
		// The listener is registered before the notification requests so that the replies reach
		// this handler.
		sp.addListener(this);

		sourceDaemon.dataSourceNotificationRequest();
		sourceDaemon.eventSourceNotificationRequest();
	}
	
	public void descriptionPacket (EventsEventDescriptionPacket p)
	{
		eventListModel.descriptionPacket(p);
	}
	
	@Override
	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

	@Override
	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

	@Override
	public void argumentPacket(EventsArgumentPacket p) {}

	@Override
	public void dataRequestPacket(EventsDataRequestPacket p) {}

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p)
	{
		dataListModel.textSourceInformationPacket(p);
	}

	@Override
	public void textDataPacket(EventsTextDataPacket p) {}

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p)
	{
		dataListModel.graphicsSourceInformationPacket(p);
	}

	@Override
	public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

	/**
	 * Shares the monitor with connectToSourceDaemon, so during a reconnect this call waits until
	 * the loop ends.
	 */
	public synchronized void sourceUnavailablePacket(EventsSourceUnavailablePacket p)
	{
		eventListModel.sourceUnavailablePacket(p);
		dataListModel.sourceUnavailablePacket(p);
	}

	public void filterPacket(EventsFilterPacket p) {}
	
	@Override
	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
	@Override
	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

	@Override
	public void eventPacket(EventsEventPacket p) {}
	@Override
	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

	@Override
	public void subscriptionPacket(EventsFilterPacket p) {}
	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}
	@Override
	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {}

	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

	@Override
	public void connectionClosed()
	{
		// connectToSourceDaemon only loops while sourceDaemon is null, so the closed protocol is
		// cleared from the field before reconnecting.
		if (connectionManager != null)
		{
			sourceDaemon = null;
			connectToSourceDaemon();
		}
	}

	@Override
	public void connectionOpened()
	{
	}

	private final synchronized void connectToSourceDaemon()
	{
		// Each pass starts with the first endpoint. A failure anywhere leaves sourceDaemon null,
		// which keeps the loop going.
		while (sourceDaemon == null)
		{
			ConnectionManagerConnection c = null;

			try
			{
				c = connectionManager.getConnection(30101);
				sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
				sourceDaemon.connect(c);
				sourceDaemon.start();
				// A positive protocol version keeps the first endpoint; the listener is then added
				// and both kinds of notification are requested.
				if (sourceDaemon.getProtocolVersion() > 0)
				{
					sourceDaemon.addListener(this);

					sourceDaemon.dataSourceNotificationRequest();
					sourceDaemon.eventSourceNotificationRequest();
				}
				else
				{
					// Fall back to the other daemon port
					c = connectionManager.getConnection(30401);
					// Otherwise the second endpoint is opened with the same settings and only gets
					// the listener; no notification requests are sent on it.
					sourceDaemon = new SourceProtocol(connectionManager, connectionManager.challengeResponseSecret, false, true, false);
					sourceDaemon.connect(c);
					sourceDaemon.start();
					sourceDaemon.addListener(this);
				}
			}
			catch (IOException ex)
			{
				// Closing the connection and clearing sourceDaemon here makes the next pass start
				// from scratch.
				if (c != null) c.close();
				sourceDaemon = null;
				ex.printStackTrace();
			}
		
			if (sourceDaemon == null)
				try
				{
					// Waits ten seconds between failed attempts.
					Thread.sleep(10000);
				}
				catch (InterruptedException e) {}
		}
	}
}
