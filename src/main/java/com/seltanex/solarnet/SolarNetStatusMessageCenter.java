/*
 * Holds the current status message in a static field, saves each change through Morphia, and
 * pushes it to peer servers and local clients. setCurrentStatus saves a new message that never
 * expires, and clearCurrentStatus expires the held one. getCurrentMessage hands out the held
 * message only while it has not expired, and reloadCurrentStatus replaces it with the newest
 * stored one.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public class SolarNetStatusMessageCenter
{
	private static final String LOG_ID = "STATUS_MSG_CENTER";
	
	static StatusMessage message;
	
	public static void intialize()
	{
		reloadCurrentStatus();
	}

	public static void setCurrentStatus(String status)
	{
		StatusMessage msg = new StatusMessage();
		msg.message = status;
		msg.creationDate = System.currentTimeMillis();
		msg.expirationDate = -1;
		SolarNetServer.getMorphiaDS().save(msg);
		message = msg;
		
		notifyEveryone();
	}

	private static void notifyEveryone()
	{
		SolarNetServer.solarnetCollaborator.notifyPeersOfstatusMessageChange();
		notifyLocalClients();
		
	}

	private static void notifyLocalClients()
	{
		ArrayList<ClientCarrierConnection> clients;
		synchronized(SolarNetServer.clientConnections)
		{
			// The list is copied under its lock so that slow sends run outside the lock and later
			// changes to the list cannot disturb the loop.
			clients = new ArrayList<>(SolarNetServer.clientConnections);
		}
		
		for(ClientCarrierConnection client : clients)
		{
			try
			{
				client.sendStatusMessage(message);
			}
			catch(Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	public static void clearCurrentStatus()
	{
		// Requires a message to be held already. The record is kept but expired, so
		// getCurrentMessage returns null from now on.
		message.expirationDate = System.currentTimeMillis();
		SolarNetServer.getMorphiaDS().save(message);
		notifyEveryone();
	}
	
	public static StatusMessage getCurrentMessage()
	{
		// An expiry of zero or less means the message never expires. With an expiry of 1000, the
		// message is returned at time 1000 and null at 1001.
		if ((null != message) &&
			(		(message.expirationDate <= 0)
				 || (message.expirationDate >= System.currentTimeMillis())
			))
			return message;

		return null;
	}
	
	public static void reloadCurrentStatus()
	{
		Query<StatusMessage> query = SolarNetServer.getMorphiaDS().find(StatusMessage.class);
		query.queryPrimaryOnly();
		
		// The minus sign sorts newest first, so get() returns the latest message, or null when
		// none are stored.
		query.order("-creationDate");
		message = query.get();

		notifyLocalClients();

		System.out.println("message == " + message);
	}
	
	@Entity("status_messages")
	public static class StatusMessage
	{
		@Id
		public ObjectId id;
		public String message;
		public String tag;
		public long creationDate;
		public long expirationDate = -1;
		
		@Override
		public String toString()
		{
			return "{\"" + message + "\"}";
		}
	}
}
