/*
 * Persists periodic Doppler radar readings through Morphia, each wrapped in a document that
 * carries the sensor ID and a retention term. storeRecord stamps a reading with its time and
 * inserts it. The static queries filter by sensor ID, some also by an inclusive range on record.t,
 * and return either the wrapper documents or the unwrapped readings. The datastore is fetched from
 * SolarNetServer on every call, so the class keeps no shared state.
 */
package com.seltanex.its;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.solarnet.ItsSensorRecord;
import com.seltanex.solarnet.SolarNetServer;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)

@Indexes(
{
    // Two compound indexes over the same fields in opposite order; the sensorID-first one serves a
    // per-sensor filter that is sorted or ranged on record.t.
    @Index(fields={@Field(value="record.t"), 
		           @Field(value="sensorID")}),
    @Index(fields={@Field(value="sensorID"),
		           @Field(value="record.t")})
})

public class DBDopplerRadarRecord
{
    @Transient
    public static final String LOG_ID="DBDopplerRadarRecord";
    
    @Id
    public ObjectId id;
    
    @Indexed
    public String sensorID;
    
    public ItsSensorRecord.PeriodicDopplerRadarRecord record; 
    // Stored with each document; no method in this class reads it back.
    public int retentionTermDays;

    
    /**
     * This method looks in the database and finds the most recent timestamp for the given sensorID.
     */
    public static long getMostRecentTimestamp(String sensorID)
    {
    	Log.debug(LOG_ID, "Getting the most recent timestamp for %s", sensorID);
    	
    	// Query the database
    	Query<DBDopplerRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBDopplerRadarRecord.class);
    	// A descending sort on record.t together with limit 1 picks the newest document for the
    	// sensor.
    	mquery.filter("sensorID", sensorID).order("-record.t");
    	FindOptions mquery_options= new FindOptions();
    	mquery_options.limit(1);
    	// Nearest lets the read go to any replica set member, so a reading saved moments ago may
    	// not be seen yet.
    	mquery_options.readPreference(ReadPreference.nearest());
    	
    	DBDopplerRadarRecord document = mquery.get(mquery_options);
    	
    	// Returns 0 when the sensor has no documents or the newest one holds no record, so callers
    	// get 0 rather than an exception.
    	if (document != null && document.record != null) {
    		return document.record.timestamp;
    	} else {
    		return 0;
    	}
    }
    
    public static ItsSensorRecord.PeriodicDopplerRadarRecord[] getRecords(String sensorID)
    {
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        Query<DBDopplerRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBDopplerRadarRecord.class);
        // No sort, limit or read preference is set, so every document for the sensor comes back in
        // the server's natural order.
        mquery.filter("sensorID", sensorID);
        List<DBDopplerRadarRecord> list= mquery.asList();
        
        Log.info(LOG_ID, "Found %d records", list.size());
        
        List<ItsSensorRecord.PeriodicDopplerRadarRecord> ret= new ArrayList<>();
        for (DBDopplerRadarRecord r: list) {
            ret.add(r.record);
        }
        
        // An empty match yields a zero-length array, not null.
        return ret.toArray(new ItsSensorRecord.PeriodicDopplerRadarRecord[ret.size()]);
    }
    
    
    public static List<DBDopplerRadarRecord> getRecordsInWindow(String sensorID, long startDate, long stopDate)
    {
    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	
    	// Query the database
    	Query<DBDopplerRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBDopplerRadarRecord.class);
    	mquery.filter("sensorID", sensorID);
    	// Both bounds are inclusive: with startDate 1000 and stopDate 2000, readings stamped 1000
    	// and 2000 are both returned.
    	mquery.filter("record.t >=", startDate);
    	mquery.filter("record.t <=", stopDate);
    	
    	List<DBDopplerRadarRecord> list = mquery.asList();
    	
    	Log.info(LOG_ID, "Found %d records", list.size());
    	
    	// Returns the wrapper documents, so callers also see id, sensorID and retentionTermDays.
    	return list;
    }
    
    
    public static ItsSensorRecord.PeriodicDopplerRadarRecord[] getFullRecordsInWindow(String sensorID, long startDate, long stopDate)
    {
    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	
    	// Query the database
    	Query<DBDopplerRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBDopplerRadarRecord.class);
    	mquery.filter("sensorID", sensorID);
    	mquery.filter("record.t >=", startDate);
    	mquery.filter("record.t <=", stopDate);
    	
    	List<DBDopplerRadarRecord> list = mquery.asList();
    	
    	Log.info(LOG_ID, "Found %d records", list.size());
    	
    	// Same query as getRecordsInWindow, but only the inner readings are kept, in query order.
    	List<ItsSensorRecord.PeriodicDopplerRadarRecord> ret= new ArrayList<>();
        for (DBDopplerRadarRecord r: list) {
            ret.add(r.record);
        }
        return ret.toArray(new ItsSensorRecord.PeriodicDopplerRadarRecord[ret.size()]);
    }
    
    
    public static void storeRecord(long recordTime, String sensorID, ItsSensorRecord.PeriodicDopplerRadarRecord record, int retentionTermDays)
    {
        DBDopplerRadarRecord container= new DBDopplerRadarRecord();
        container.sensorID= sensorID;
        // Overwrites the caller's record timestamp in place, so the passed object holds recordTime
        // after the call.
        record.timestamp = recordTime;
        container.record= record;
        container.retentionTermDays= retentionTermDays;
        // The container's id is unset, so save inserts a new document and Morphia assigns the
        // ObjectId; storing the same reading twice creates two documents.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }
    
    
    public static void reapOldData()
    {
        // Only writes a log entry; no documents are removed.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }
    
    public String toString()
    {
        // Throws NullPointerException if record is unset.
        return record.toString();
    }
}
