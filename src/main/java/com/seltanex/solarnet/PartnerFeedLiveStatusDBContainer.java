/*
 * Holds one live status document per partner feed instance, keyed by instance id, with delivery,
 * start and end times and the latest feed result. Callers either load every entry at once, indexed
 * by instance id, or save one entry, which replaces any stored entry with the same id.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.its.ExecutionRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;

@Entity(noClassnameStored = true)
public class PartnerFeedLiveStatusDBContainer {
	@Id
	public String instanceId;
	public long deliveryTime;
	public long startTime;
	public long endTime;
	public ExecutionRecord.PartnerFeedResult partnerFeedResult;

	/**
	 * Builds the map by streaming all entries; each instance id is a document id, so it appears
	 * once, and the map is empty when nothing is stored.
	 */
	public static Map<String, PartnerFeedLiveStatusDBContainer> getAllEntriesByInstanceId() {
		Map<String, PartnerFeedLiveStatusDBContainer> result = new HashMap<>();
		Iterator<PartnerFeedLiveStatusDBContainer> iter = getAllEntriesIterator();
		while (iter.hasNext()) {
			PartnerFeedLiveStatusDBContainer entry = iter.next();
			result.put(entry.instanceId, entry);
		}
		return result;
	}

	public static Iterator<PartnerFeedLiveStatusDBContainer> getAllEntriesIterator() {
        return SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedLiveStatusDBContainer.class).fetch(new FindOptions().readPreference(ReadPreference.nearest())).iterator();
    }

	/**
	 * Saving an entry whose instanceId already exists replaces the stored document.
	 */
	public static void saveEntry(PartnerFeedLiveStatusDBContainer entry) {
		SolarNetServer.getSmartzoneMorphiaDS().save(entry);
	}
}
