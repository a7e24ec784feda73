package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Delivers the notifications meant for mobile clients: NotificationCondition hands them over with
 * notify(); the notifier thread stores each one as a DBNotificationMessages document for the
 * client mobile ID, where the mobile portal picks it up. Notifications for an empty mobile ID
 * are dropped.
 */
public class SolarNetMobileNotifier extends Thread
{
	private static final String LOG_ID = "MOBILE_NOTIFIER";

	private static final LinkedBlockingQueue<DBNotificationMessages> queue = new LinkedBlockingQueue<>();

	private static volatile boolean shuttingDown = false;

	public SolarNetMobileNotifier()
	{
		super("SolarNetMobileNotifier");
		setDaemon(true);
	}

	/** Queues one notification for the mobile client. */
	public static void notify(String notificationTypeID, String clientMobileId, String message)
	{
		if(clientMobileId == null || "".equals(clientMobileId))
		{
			Log.info(LOG_ID, "Dropping mobile notification %s without a client mobile ID: %s", notificationTypeID, message);
			return;
		}
		queue.add(new DBNotificationMessages(notificationTypeID, clientMobileId, message, System.currentTimeMillis()));
	}

	@Override
	public void run()
	{
		while(!shuttingDown)
		{
			try
			{
				DBNotificationMessages m = queue.poll(10, TimeUnit.SECONDS);
				if(m != null)
				{
					m.save();
					Log.info(LOG_ID, "Stored notification %s for mobile client %s", m.notificationTypeID, m.clientMobileId);
				}
			}
			catch(InterruptedException ex)
			{
				return;
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	public static void shutDown()
	{
		shuttingDown = true;
	}
}
