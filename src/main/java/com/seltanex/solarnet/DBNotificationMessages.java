package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * A notification waiting for a mobile client (identified by its client mobile ID), written by
 * the SolarNetMobileNotifier.
 */
@Entity(noClassnameStored = true)
public class DBNotificationMessages
{
	@Id
	public ObjectId id;

	@Indexed
	public String clientMobileId;

	public String notificationTypeID;

	public String message;

	@Indexed
	public long date;

	public DBNotificationMessages() {}

	public DBNotificationMessages(String notificationTypeID, String clientMobileId, String message, long date)
	{
		this.notificationTypeID = notificationTypeID;
		this.clientMobileId = clientMobileId;
		this.message = message;
		this.date = date;
	}

	/** The notifications of one mobile client since a date, oldest first. */
	public static List<DBNotificationMessages> getMessages(String clientMobileId, long since)
	{
		Query<DBNotificationMessages> q = SolarNetServer.getMorphiaDS().createQuery(DBNotificationMessages.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("clientMobileId", clientMobileId);
		q.filter("date >=", since);
		q.order("date");
		return q.asList();
	}

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
}
