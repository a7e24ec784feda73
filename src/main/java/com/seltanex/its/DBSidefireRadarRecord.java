/*
 * Persists periodic sidefire radar readings through Morphia, wrapping each one with the sensor ID
 * and a retention term. storeRecord sets the reading's time and inserts a fresh document. The
 * getters filter on sensor ID, optionally within an inclusive record.t window, and hand back
 * either the wrapper documents or a plain array of readings. No instance state is shared; each
 * call obtains the datastore from SolarNetServer.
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
    // Compound indexes on record.t and sensorID in both orders; the sensorID-first one matches the
    // per-sensor, time-ordered queries below.
    @Index(fields={@Field(value="record.t"), 
		           @Field(value="sensorID")}),
    @Index(fields={@Field(value="sensorID"),
		           @Field(value="record.t")})
})

public class DBSidefireRadarRecord
{
    @Transient
    public static final String LOG_ID="DBSidefireRadarRecord";
    
    @Id
    public ObjectId id;
    
    @Indexed
    public String sensorID;
    
    public ItsSensorRecord.PeriodicSidefireRadarRecord record; 
    // Persisted alongside the reading; nothing in this class reads it.
    public int retentionTermDays;

    
    /**
     * This method looks in the database and finds the most recent timestamp for the given sensorID.
     */
    public static long getMostRecentTimestamp(String sensorID)
    {
    	Log.debug(LOG_ID, "Getting the most recent timestamp for %s", sensorID);
    	
    	// Query the database
    	Query<DBSidefireRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBSidefireRadarRecord.class);
    	// Newest first by record.t; combined with limit 1, only the latest document is fetched.
    	mquery.filter("sensorID", sensorID).order("-record.t");
    	FindOptions mquery_options= new FindOptions();
    	mquery_options.limit(1);
    	// A nearest read may be served by a lagging replica, so a very recent insert can be
    	// missed.
    	mquery_options.readPreference(ReadPreference.nearest());
    	
    	DBSidefireRadarRecord document = mquery.get(mquery_options);
    	
    	// 0 is the answer both when no document matches and when the match has a null record.
    	if (document != null && document.record != null) {
    		return document.record.timestamp;
    	} else {
    		return 0;
    	}
    }    
    
    public static ItsSensorRecord.PeriodicSidefireRadarRecord[] getRecords(String sensorID)
    {
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        Query<DBSidefireRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBSidefireRadarRecord.class);
        // Neither ordered nor limited: all of the sensor's documents are loaded before unwrapping.
        mquery.filter("sensorID", sensorID);
        List<DBSidefireRadarRecord> list= mquery.asList();
        
        Log.info(LOG_ID, "Found %d records", list.size());
        
        List<ItsSensorRecord.PeriodicSidefireRadarRecord> ret= new ArrayList<>();
        for (DBSidefireRadarRecord r: list) {
              ret.add(r.record);
        }
        
        // No matches produce an empty array.
        return ret.toArray(new ItsSensorRecord.PeriodicSidefireRadarRecord[ret.size()]);
    }
    
    
    public static List<DBSidefireRadarRecord> getRecordsInWindow(String sensorID, long startDate, long stopDate)
    {
    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	
    	// Query the database
    	Query<DBSidefireRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBSidefireRadarRecord.class);
    	mquery.filter("sensorID", sensorID);
    	// Inclusive range: startDate 500 and stopDate 500 return only readings stamped exactly
    	// 500.
    	mquery.filter("record.t >=", startDate);
    	mquery.filter("record.t <=", stopDate);
    	
    	List<DBSidefireRadarRecord> list = mquery.asList();
    	
    	Log.info(LOG_ID, "Found %d records", list.size());
    	
    	// The wrappers are returned as is, with their id, sensorID and retentionTermDays.
    	return list;
    }
    
    
    public static ItsSensorRecord.PeriodicSidefireRadarRecord[] getFullRecordsInWindow(String sensorID, long startDate, long stopDate)
    {
    	Log.info(LOG_ID, "Getting the records for %s", sensorID);
    	
    	// Query the database
    	Query<DBSidefireRadarRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBSidefireRadarRecord.class);
    	mquery.filter("sensorID", sensorID);
    	mquery.filter("record.t >=", startDate);
    	mquery.filter("record.t <=", stopDate);
    	
    	List<DBSidefireRadarRecord> list = mquery.asList();
    	
    	Log.info(LOG_ID, "Found %d records", list.size());
    	
    	// Unwraps the same windowed result into bare readings, keeping query order.
    	List<ItsSensorRecord.PeriodicSidefireRadarRecord> ret= new ArrayList<>();
    	for (DBSidefireRadarRecord r: list) {
    		ret.add(r.record);
    	}
    	return ret.toArray(new ItsSensorRecord.PeriodicSidefireRadarRecord[ret.size()]);
    }

        
    public static void storeRecord(long recordDate, String sensorID, ItsSensorRecord.PeriodicSidefireRadarRecord record, int retentionTermDays)
    {
        DBSidefireRadarRecord container= new DBSidefireRadarRecord();
        container.sensorID= sensorID;
        // Mutates the caller's reading, setting its timestamp to recordDate before it is saved.
        record.timestamp = recordDate;
        container.record= record;
        container.retentionTermDays= retentionTermDays;
        // A new container with no id, so each call adds another document rather than updating one.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }
    
    
    public static void reapOldData()
    {
        // Logs only; deletes nothing.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }
    
    public String toString()
    {
        // A null record makes this throw NullPointerException.
        return record.toString();
    }
}
