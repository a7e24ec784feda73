/*
 * Persists periodic traffic service readings through Morphia, each wrapped with its sensor ID and
 * retention term. Here the newest-first lookup and the window filters use record.timestamp, and
 * every read uses the nearest read preference. storeRecord stamps and inserts a reading; the
 * getters return either wrapper documents or unwrapped readings.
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
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

@Entity(noClassnameStored = true)

@Indexes(
{
	// A single compound index, sensorID ascending then record.timestamp descending, serves
	// per-sensor lookups ordered by time; sensorID has no separate index here.
	@Index(fields={@Field(value="sensorID"),
			       @Field(value="record.timestamp", type=IndexType.DESC)})
})

public class DBTrafficServiceRecord
{
    @Transient
    public static final String LOG_ID="DBTrafficServiceRecord";
    
    @Id
    public ObjectId id;
    
    public String sensorID;
    
    public ItsSensorRecord.PeriodicTrafficServiceRecord record; 
    public int retentionTermDays;

    
    
    /**
     * This method looks in the database and finds the most recent timestamp for the given sensorID.
     */
    
    public static long getMostRecentTimestamp(String sensorID)
    {
    	// Query the database
    	Query<DBTrafficServiceRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTrafficServiceRecord.class);
    	mquery.filter("sensorID", sensorID);
    	// Newest first; with limit 1 only the latest document for the sensor is read.
    	mquery.order("-record.timestamp");
    	FindOptions mquery_options= new FindOptions();
    	mquery_options.limit(1);
    	mquery_options.readPreference(ReadPreference.nearest());

    	DBTrafficServiceRecord document = mquery.get(mquery_options);
    	
    	// Falls back to 0 when nothing is stored for the sensor or the stored record is null.
    	if (document != null && document.record != null) {
    		return document.record.timestamp;
    	} else {
    		return 0;
    	}
    }
    
    public static ItsSensorRecord.PeriodicTrafficServiceRecord[] getRecords(String sensorID)
    {
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        Query<DBTrafficServiceRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTrafficServiceRecord.class);
        mquery.filter("sensorID", sensorID);
        
        // sensorID is fixed by the filter, so this ordering amounts to oldest-first by
        // record.timestamp.
        mquery.order("sensorID,record.timestamp");

        List<ItsSensorRecord.PeriodicTrafficServiceRecord> ret= new ArrayList<>();
        FindOptions options = new FindOptions(); 
        options.readPreference(ReadPreference.nearest());
        // fetch walks the cursor and adds each unwrapped reading to ret without first building a
        // list of wrappers.
        mquery.fetch(options).forEach(r -> ret.add(r.record));
        
        Log.info(LOG_ID, "Found %d records", ret.size());
        
        // A zero-length array argument lets toArray allocate one of the right size; no matches
        // give an empty array.
        return ret.toArray(new ItsSensorRecord.PeriodicTrafficServiceRecord[0]);
    }
    
    
    public static List<DBTrafficServiceRecord> getRecordsInWindow(String sensorID, long startDate, long stopDate)
    {
    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	
    	// Query the database
    	Query<DBTrafficServiceRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTrafficServiceRecord.class);
    	mquery.filter("sensorID", sensorID);
    	mquery.filter("record.timestamp >=", startDate);
    	// Inclusive window: startDate 5000 and stopDate 5000 return only readings stamped exactly
    	// 5000.
    	mquery.filter("record.timestamp <=", stopDate);
    	
        // Newest first within the single sensor.
        mquery.order("sensorID,-record.timestamp");
        
        FindOptions options = new FindOptions(); 
        options.readPreference(ReadPreference.nearest());
    	
    	List<DBTrafficServiceRecord> list = mquery.asList(options);
    	
    	Log.info(LOG_ID, "Found %d records", list.size());
    	
    	return list;
    }
    
    // Overload of getRecords that applies the same inclusive window as getRecordsInWindow but
    // returns only the inner readings.
    public static ItsSensorRecord.PeriodicTrafficServiceRecord[] getRecords(String sensorID, long startDate, long stopDate)
    {

    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	Query<DBTrafficServiceRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTrafficServiceRecord.class);
    	mquery.filter("sensorID", sensorID);
    	mquery.filter("record.timestamp >=", startDate);
    	mquery.filter("record.timestamp <=", stopDate);
    	
    	mquery.order("sensorID,-record.time");
    	
    	List<ItsSensorRecord.PeriodicTrafficServiceRecord> ret= new ArrayList<>();
    	FindOptions options = new FindOptions(); 
    	options.readPreference(ReadPreference.nearest());
    	mquery.fetch(options).forEach(r -> ret.add(r.record));
    	Log.info(LOG_ID, "Found %d records", ret.size());
    	return ret.toArray(new ItsSensorRecord.PeriodicTrafficServiceRecord[0]);
    }
    
    
    public static void storeRecord(long recordTime, String sensorID, ItsSensorRecord.PeriodicTrafficServiceRecord record, int retentionTermDays)
    {
        DBTrafficServiceRecord container= new DBTrafficServiceRecord();
        container.sensorID= sensorID;
        // Writes recordTime into the caller's object before saving, so the caller sees the changed
        // timestamp.
        record.timestamp = recordTime;
        container.record= record;
        container.retentionTermDays= retentionTermDays;
        // No id is set, so each call inserts a fresh document.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }
    
    
    public static void reapOldData()
    {
        // Logs only; nothing is deleted.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }
    
    public String toString()
    {
        // A null record makes this throw NullPointerException.
        return record.toString();
    }
}
