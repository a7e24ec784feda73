/*
 * Wraps each partner feed instance payload in a document keyed by the payload's id and indexed by
 * organization. Instances are stored whole, looked up one at a time by id, or listed per
 * organization. Removal only sets payload.isRemoved on the stored document. The per-organization
 * listing skips removed instances, but the lookup by id still returns them.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;
import java.util.Iterator;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.IndexOptions;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class PartnerFeedInstanceDBContainer {
	/**
	 * Copied from payload.id when stored, so the document id and payload.id match for documents
	 * written by storePartnerFeedInstance.
	 */
	@Id
	public String mongoId;
	/**
	 * Non-unique index, because one organization can own many instances.
	 */
	@Indexed(options = @IndexOptions(unique=false))
	public String organizationID;
	public PartnerFeedInstancePayload payload;

	public static PartnerFeedInstanceDBContainer getPartnerFeedContainer(String instanceId) {
		Query<PartnerFeedInstanceDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedInstanceDBContainer.class);
		// Filters on the document id, which equals the payload id.
		query.filter( "_id =", instanceId );
		return query.get( new FindOptions().readPreference( ReadPreference.nearest() ) );
	}

	public static PartnerFeedInstancePayload getInstance(String instanceId) {
		PartnerFeedInstanceDBContainer container = getPartnerFeedContainer(instanceId);
		if (container != null) {
			return container.payload;
		}
		// Null when no document has this id.
		return null;
	}

	public static PartnerFeedInstancePayload[] getPartnerFeedInstances(String organizationID) {
		Query<PartnerFeedInstanceDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedInstanceDBContainer.class);
		query.filter( "organizationID =", organizationID );

		// The capacity of 8 is only a sizing hint; the list grows as needed.
		ArrayList<PartnerFeedInstancePayload> instances = new ArrayList<>(8);

		Iterator<PartnerFeedInstanceDBContainer> it = query.fetch( new FindOptions().readPreference( ReadPreference.nearest() ) ).iterator();
		while( it.hasNext() ) {
			PartnerFeedInstanceDBContainer elem = it.next();
			// Skips instances marked removed; a document whose payload is null is not skipped and
			// adds a null element.
			if (elem.payload != null && elem.payload.isRemoved) continue;
			instances.add( elem.payload );
		}
		// Returns a correctly sized array, which is empty when the organization has no instances
		// left.
		return instances.toArray(i -> new PartnerFeedInstancePayload[i]);
	}

	public static Iterator<PartnerFeedInstanceDBContainer> getAllInstancesIterator() {
        return SolarNetServer.getSmartzoneMorphiaDS().createQuery(PartnerFeedInstanceDBContainer.class).fetch(new FindOptions().readPreference(ReadPreference.nearest())).iterator();
    }

	public static void storePartnerFeedInstance(String organizationID, PartnerFeedInstancePayload payload) {
		PartnerFeedInstanceDBContainer container = new PartnerFeedInstanceDBContainer();
		// Because payload.id becomes the document id, storing a payload with an existing id
		// overwrites that document.
		container.mongoId = payload.id;
		container.organizationID = organizationID;
		container.payload = payload;
		SolarNetServer.getSmartzoneMorphiaDS().save(container);
	}

	public static void markPartnerFeedInstanceRemoved(String instanceID) {
		Datastore ds = SolarNetServer.getSmartzoneMorphiaDS();
		// Matches on payload.id rather than _id and sets the flag inside the stored payload,
		// leaving the document in place.
		ds.update(
			ds.createQuery(PartnerFeedInstanceDBContainer.class).filter("payload.id =", instanceID),
			ds.createUpdateOperations(PartnerFeedInstanceDBContainer.class).set("payload.isRemoved", true));
	}

	/**
	 * Shared zero-length array of containers.
	 */
	public static final PartnerFeedInstanceDBContainer[] NULL_ARRAY = new PartnerFeedInstanceDBContainer[0];
}
