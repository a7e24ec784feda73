/*
 * Morphia entity that stores an ArchivedSensorMetadata together with an orgID, using the datastore
 * returned by SolarNetServer.getSmartzoneMorphiaDS(). The indexes on metadata.sensorID and orgID
 * serve the two static lookups. Each lookup returns only the embedded metadata, in fetch order. No
 * class-name field is written, because of noClassnameStored.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.seltanex.solarnet.SolarNetServer;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
@Indexes(@Index(fields = {@Field("metadata.sensorID") })) 
public class DBArchivedSensorMetadata {
	
	@Id
	ObjectId id;
	
	ArchivedSensorMetadata metadata;
	
	@Indexed
	public String orgID;

	// Morphia needs a no-argument constructor to rebuild entities it reads.
	public DBArchivedSensorMetadata() {}
	
	public DBArchivedSensorMetadata(ArchivedSensorMetadata md) {
		this.metadata = md;
	}

	// Morphia's save inserts the document when id is null and assigns an id, and otherwise
	// replaces the stored document with the same id.
	public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}

	public static ArrayList<ArchivedSensorMetadata> getArchiveMetadata(String unitID) {
		ArrayList<ArchivedSensorMetadata> ret = new ArrayList<ArchivedSensorMetadata>();
		Query<DBArchivedSensorMetadata> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBArchivedSensorMetadata.class);
		query.filter("metadata.sensorID =", unitID);

		FindOptions options = new FindOptions();
		// The nearest read preference may be served by a secondary member, so a very recent save
		// might not be returned yet.
		options.readPreference(ReadPreference.nearest());
		for(DBArchivedSensorMetadata archived : query.fetch(options)) {
			ret.add(archived.metadata);
		}

		// An unknown unitID yields an empty list, not null.
		return ret;
	}

	public static ArrayList<ArchivedSensorMetadata> getOrgArchiveMetadata(String orgID) {
		ArrayList<ArchivedSensorMetadata> ret = new ArrayList<ArchivedSensorMetadata>();
		Query<DBArchivedSensorMetadata> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBArchivedSensorMetadata.class);
		query.filter("orgID =", orgID);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		for(DBArchivedSensorMetadata archived : query.fetch(options)) {
			ret.add(archived.metadata);
		}

		return ret;
	}
	
}
