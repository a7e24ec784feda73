package com.seltanex.its;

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
import org.mongodb.morphia.query.Query;

/**
 * Database container for a periodic travel time record of a sensor.
 *
 *
 */
@Entity( noClassnameStored = true )
@Indexes(
        {    @Index( fields = {@Field("record.t"),@Field("sensorID")})})
public class DBTravelTimeRecord {
    @Transient public static final String LOG_ID = "DBTravelTimeRecord";

    @Id
    public ObjectId id;
    
    // Queries filter on this field; the compound index adds record time for time-ordered access.
    @Indexed
    public String sensorID;

    public ItsSensorRecord.PeriodicTravelTimeRecord record;
    
    // Saved per record for a later cleanup; nothing shown reads it yet.
    public int retentionTermDays;

    
    /**
     * Gets all records for the given sensor.
     *
     * @param sensorID the sensor ID of the sensor wanted.
     * @return the corresponding travel time records.
     */
    static public ItsSensorRecord.PeriodicTravelTimeRecord[] getRecords(String sensorID){
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        // Loads the whole stored history for the sensor in one query, with no time bound.
        Query<DBTravelTimeRecord> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBTravelTimeRecord.class);
        // A sensor with no records yields an empty array.
        query.filter( "sensorID", sensorID );
        
        // Fetch all results from the database
        List<DBTravelTimeRecord> records = query.asList();

        Log.info(LOG_ID, "Found %d records", records.size());

        // Convert to array
        List<ItsSensorRecord.PeriodicTravelTimeRecord> result = new ArrayList<>();
        for (DBTravelTimeRecord r : records) {
            // The container's ID and retention term are dropped; only the inner record is
            // returned.
            result.add(r.record);
        }
        return result.toArray(new ItsSensorRecord.PeriodicTravelTimeRecord[result.size()]);
    }

    /**
     * Stores a given TravelTime record in the database.
     *
     * @param recordTime the timestamp to store on the record
     * @param sensorID The sensor ID for the record
     * @param record the record to be saved
     * @param retentionTermDays the number of days to keep the record
     */
    static public void storeRecord(long recordTime, String sensorID, ItsSensorRecord.PeriodicTravelTimeRecord record, int retentionTermDays){
        DBTravelTimeRecord container = new DBTravelTimeRecord();
        
        container.sensorID = sensorID;
        // Changes the caller's object, so it holds recordTime after the call.
        record.timestamp = recordTime; // Overrides the record's own timestamp
        container.record = record;
        container.retentionTermDays = retentionTermDays;

        // Each call inserts a new document, even for a time already stored.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }

    /**
     * Meant to remove old data from the database; currently only logs.
     */
    static public void reapOldData(){
        // No deletion happens, so stored data is never trimmed here.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }

    @Override
    public String toString(){
        // Throws if record was never set.
        return this.record.toString();
    }
}
