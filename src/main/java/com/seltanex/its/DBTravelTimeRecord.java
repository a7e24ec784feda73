/*
 * Persists periodic travel time readings through Morphia, each wrapped with its sensor ID and
 * retention term. storeRecord stamps and inserts a reading, getMostRecentTimestamp reads the
 * newest record.t for a sensor, and getRecords returns every stored reading for that sensor.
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
    // Compound indexes on sensorID and record.t in both orders; the sensorID-first one covers the
    // newest-first lookup.
    @Index(fields={@Field(value="record.t"), 
		           @Field(value="sensorID")}),
    @Index(fields={@Field(value="sensorID"),
		           @Field(value="record.t")})
})

public class DBTravelTimeRecord
{
    @Transient
    public static final String LOG_ID="DBTravelTimeRecord";
    
    @Id
    public ObjectId id;
    
    @Indexed
    public String sensorID;
    
    public ItsSensorRecord.PeriodicTravelTimeRecord record; 
    // Saved with each document but not read by any method in this class.
    public int retentionTermDays;

    
    /**
     * This method looks in the database and finds the most recent timestamp for the given sensorID.
     */
    public static long getMostRecentTimestamp(String sensorID)
    {
    	Log.debug(LOG_ID, "Getting the most recent timestamp for %s", sensorID);
    	
    	// Query the database
    	Query<DBTravelTimeRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTravelTimeRecord.class);
    	// Descending record.t with limit 1 selects only the latest document.
    	mquery.filter("sensorID", sensorID).order("-record.t");
    	FindOptions mquery_options= new FindOptions();
    	mquery_options.limit(1);
    	// A nearest read may hit a lagging replica, so a just-stored reading can be missed.
    	mquery_options.readPreference(ReadPreference.nearest());
    	
    	DBTravelTimeRecord document = mquery.get(mquery_options);
    	
    	// 0 stands for no data, covering both an absent document and a null record.
    	if (document != null && document.record != null) {
    		return document.record.timestamp;
    	} else {
    		return 0;
    	}
    }
    
    public static ItsSensorRecord.PeriodicTravelTimeRecord[] getRecords(String sensorID)
    {
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        Query<DBTravelTimeRecord> mquery=SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTravelTimeRecord.class);
        // Unsorted and unbounded: all documents for the sensor load into memory before unwrapping.
        mquery.filter("sensorID", sensorID);
        List<DBTravelTimeRecord> list= mquery.asList();
        
        Log.info(LOG_ID, "Found %d records", list.size());
        
        List<ItsSensorRecord.PeriodicTravelTimeRecord> ret= new ArrayList<>();
        for (DBTravelTimeRecord r: list) {
            ret.add(r.record);
        }
        // Zero matches give an empty array.
        return ret.toArray(new ItsSensorRecord.PeriodicTravelTimeRecord[ret.size()]);
    }
    
    
    public static void storeRecord(long recordTime, String sensorID, ItsSensorRecord.PeriodicTravelTimeRecord record, int retentionTermDays)
    {
        DBTravelTimeRecord container= new DBTravelTimeRecord();
        container.sensorID= sensorID;
        // Mutates the caller's reading, setting its timestamp to recordTime.
        record.timestamp = recordTime;
        container.record= record;
        container.retentionTermDays= retentionTermDays;
        // A fresh container with no id, so every call inserts a new document.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }
    
    
    public static void reapOldData()
    {
        // Only logs; no documents are deleted.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }
    
    public String toString()
    {
        // Throws NullPointerException when record is null.
        return record.toString();
    }
}
