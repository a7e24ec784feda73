/*
 * Keeps a time-stamped history of XML snapshots in the Smartzone datastore. save() adds a new
 * document on every call with the current time, and getLastEntry() returns the XML of the newest
 * one.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;

@Entity( noClassnameStored = true )
public class PartnerFeedHistoryDBContainer {
	@Id
	public ObjectId _id;
	public long timestamp;
	public String xmlData;

	public static String getLastEntry() {
		// "-timestamp" sorts newest first and get() takes the first match, so this returns null
		// when the collection is empty.
		PartnerFeedHistoryDBContainer record = SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedHistoryDBContainer.class).order("-timestamp").get(new FindOptions().readPreference(ReadPreference.nearest()));
		return record != null ? record.xmlData : null;
	}

	public static void save(String xmlData) {
		PartnerFeedHistoryDBContainer container = new PartnerFeedHistoryDBContainer();
		container.timestamp = System.currentTimeMillis();
		container.xmlData = xmlData;
		SolarNetServer.getSmartzoneMorphiaDS().save(container);
	}
}
