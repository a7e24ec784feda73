package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.WaitLock;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One thread sends queued notification email for every organization's users about every 10
 * seconds.
 */
public class SolarNetNotifier extends Thread
{
	// Priority/urgency levels for notifications
	public static final int PRIORITY_LEVEL_NORMAL = 0;
	public static final int PRIORITY_LEVEL_HIGH = 1;
	public static final int PRIORITY_LEVEL_CRITICAL = 2;

	private static final String LOG_ID = "NOTIFIER";
	
	private static volatile boolean shuttingDown = false;
	private static final Object sleepLock = new Object();
	private static final WaitLock completionLock = new WaitLock();
	

	/**
	 * Add a notification for a user. Notifications above normal priority are sent right away
	 * through `sendNotifications()`; others are left for the notifier thread.
	 *
	 * The time window in which notification from a particular account can accumlate is determined
	 * by `account.notificationWindowMillis`, or if that value is <= 0 a default value will be
	 * used.
	 *
	 * If no sending time is pending, `account.notificationSendingTime` is set equal to the time that
	 * the notifications should be delivered.
	*/
	public static void notify( UserAccount account, String message, int priority )
	{
		if( account == null )
		{
			throw new IllegalArgumentException( "The account may not be null." );
		}

		synchronized( account )
		{
			// Accounts without an email address never queue anything.
			if( account.email != null && !"".equals(account.email) )
			{
				account.notifications.add( message );
				
				// -1 means no send is pending; later messages join the batch without moving the
				// send time.
				if( account.notificationSendingTime == -1 )
				{
					// For example, with a window of 0 the batch goes out 10000 ms after the first
					// message.
					account.notificationSendingTime = System.currentTimeMillis( ) + (account.notificationWindowMillis > 0 ? account.notificationWindowMillis : 10000 );
				}
			}
		}
		
		// Above-normal priority flushes the whole queued batch at once, not just this message.
		if( priority > PRIORITY_LEVEL_NORMAL )
		{
			sendNotifications( account );
		}
		// emails are queued up and sent by the thread
		else
		{
			account.save();
		}
		
	}

	/**
	 * Package the list of notifications for `account` and send the message as an emails.
	 *
	 * This acquires the lock for `account` and therefore should not be called while
	 * holding that lock.
	*/
	private static void sendNotifications( UserAccount account )
	{
		// Skip this entirely if there are no notificaiotns.
		if( account.notifications.isEmpty( ))
		{
			return;
		}
		
		// Disabled or address-less accounts have their queue thrown away instead of being kept for
		// later.
		if( account.email == null || "".equals( account.email ) || !account.enabled )
		{
			// The user has no email address or is disabled; drop the notifications.
			account.notifications.clear( );
			account.notificationSendingTime = -1;

			account.save( );
			
			return;
		}
		
		// Take a copy of this users notifications to send as an email. 
		StringBuilder sb = new StringBuilder();
		// Copying and clearing under one lock keeps a message added meanwhile from being lost or
		// sent twice.
		synchronized( account )
		{
			for( String n : account.notifications )
			{
				sb.append( n );
				sb.append( "\n" );
			}
			
			// Reset this user's notifications queue.
			account.notifications.clear( );
			account.notificationSendingTime = -1;

			account.save( );
		}

		String body = sb.toString();

		// Send the notifications as an email and print an error if we can't.
		
		Properties props = new Properties();
		props.put("mail.host", "localhost");
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", "25");
 
		Session session = Session.getInstance(props);
 
		Message message = new MimeMessage(session); 
		try
		{
			message.setFrom(new InternetAddress("notifications@vendor.example" ));
			message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress( account.email ));
			message.setSubject( "Notifications" );
			message.setText(body);
			
			// The queue is already cleared, so a failed send loses these notifications rather than
			// retrying.
			Transport.send( message );
		} 
		catch (Exception ex)
		{
			Log.error(LOG_ID, account.email + ": ", ex );
		}
	}

	private static volatile boolean notifierRunning = false;
	
	// TODO: Make the notification thread smarter. If there are many organizations/users maybe we should
	// have a heap or change the data structure so you don't need to iterate over all of them every time.
	@Override
	public void run()
	{
		notifierRunning = true;
		
		while( !shuttingDown )
		{
			try
			{
				// Check organizations...
				for( Organization org : SolarNetServer.getOrganizations() )
				{
					// Operating on a "live" list that could change; copy at own risk.
					for( UserAccount user : org.getUserAccounts() )
					{
						// If this user has an expired pending notification, send all pending
						// notifications as an email.
						if( user.notificationSendingTime != -1 &&
							(user.notificationSendingTime < System.currentTimeMillis( ) || shuttingDown) )
						{
							sendNotifications( user );
						}
					}
				}
				
				synchronized(sleepLock)
				{
					// shutDown wakes this wait early, so stopping does not take the full 10
					// seconds.
					sleepLock.wait(10000); // sleep time in milliseconds
				}
			}
			catch( Exception ex )
			{
				Log.error( LOG_ID, ex );
			}
		}
		
		completionLock.finish(true);
	}
	
	public static void shutDown()
	{
		shuttingDown = true;
		synchronized(sleepLock)
		{
			sleepLock.notifyAll();
		}

		if( notifierRunning )
		{
			// Waits at most 5 seconds for the thread to finish its last pass.
			completionLock.waitUntilFinished( 5000 );
		}
	}
}
