/*
 * Stores the latest partner feed results for each organization in the Smartzone datastore. The
 * organization id is the document id, so saving again for the same organization replaces the
 * earlier record rather than adding one.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.its.ExecutionRecord;

import java.util.Iterator;
import java.util.List;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;

@Entity(noClassnameStored = true)
public class PartnerFeedExecutionRecordDBContainer {
	@Id
	public String organizationId;
	public long timestamp;
	public ExecutionRecord.PartnerFeedResult[] partnerFeedResults;

	/**
	 * Streams every stored record and reads from the nearest replica, so results may lag the
	 * primary.
	 */
	public static Iterator<PartnerFeedExecutionRecordDBContainer> getAllEntriesIterator() {
        return SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedExecutionRecordDBContainer.class).fetch(new FindOptions().readPreference(ReadPreference.nearest())).iterator();
    }

	public static void saveRecord(String organizationId, long timestamp, List<ExecutionRecord.PartnerFeedResult> result) {
		PartnerFeedExecutionRecordDBContainer container = new PartnerFeedExecutionRecordDBContainer();
		container.organizationId = organizationId;
		container.timestamp = timestamp;
		ExecutionRecord.PartnerFeedResult[] empty = EMPTY_PFR;
		// A null list is stored as an empty array; for a non-empty list, toArray with a
		// zero-length argument allocates an array of the right size.
		container.partnerFeedResults = result != null ? result.toArray(empty) : empty;
		
		SolarNetServer.getSmartzoneMorphiaDS().save(container);
	}

	/**
	 * Shared zero-length array, used both as the toArray type hint and as the stored value for a
	 * null list.
	 */
	private static final ExecutionRecord.PartnerFeedResult[] EMPTY_PFR = new ExecutionRecord.PartnerFeedResult[0];
}
