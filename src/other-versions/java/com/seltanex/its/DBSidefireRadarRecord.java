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
 * Database container for a periodic sidefire radar record of a sensor.
 *
 */
@Entity(noClassnameStored = true)
@Indexes({@Index(fields = {@Field("record.t"),@Field("sensorID")})})
public class DBSidefireRadarRecord {

    @Transient public static final String LOG_ID = "DBSidefireRadarRecord";
    
    @Id public ObjectId id;
    // Filtered by sensorID; the compound index on record time and sensorID supports per-sensor
    // time queries.
    @Indexed public String sensorID;
    public ItsSensorRecord.PeriodicSidefireRadarRecord record;
    // Kept with each record for a later cleanup pass; nothing shown reads it yet.
    public int retentionTermDays;

    /**
     * Gets all records for the given sensor.
     *
     * @param sensorID the sensor ID of the sensor wanted.
     * @return the corresponding sidefire radar records.
     */
    static public ItsSensorRecord.PeriodicSidefireRadarRecord[] getRecords(String sensorID){

        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        // Fetches every stored record for the sensor at once, with no time window or limit.
        Query<DBSidefireRadarRecord> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBSidefireRadarRecord.class);
        // An unknown sensor gives an empty array rather than null.
        query.filter( "sensorID", sensorID );
        
        // Fetch all results from the database
        List<DBSidefireRadarRecord> records = query.asList();

        Log.info(LOG_ID, "Found %d records", records.size());

        // Convert to array
        List<ItsSensorRecord.PeriodicSidefireRadarRecord> result = new ArrayList<>();
        for (DBSidefireRadarRecord r : records) {
            // Only the inner record is handed back; the container ID and retention term are
            // discarded.
            result.add(r.record);
        }
        return result.toArray(new ItsSensorRecord.PeriodicSidefireRadarRecord[result.size()]);
    }

    /**
     * Stores a given Sidefire Radar record in the database.
     *
     * @param recordDate the timestamp to store on the record
     * @param sensorID The sensor ID for the record
     * @param record the record to be saved
     * @param retentionTermDays the number of days to keep the record
     */
    static public void storeRecord(long recordDate, String sensorID, ItsSensorRecord.PeriodicSidefireRadarRecord record, int retentionTermDays){
        DBSidefireRadarRecord container = new DBSidefireRadarRecord();
        container.sensorID = sensorID;
        // The caller's record object is modified, so it carries recordDate afterward.
        record.timestamp = recordDate; // Overrides the record's own timestamp
        container.record = record;
        container.retentionTermDays = retentionTermDays;
        // Every call inserts a new document; repeated calls store duplicates.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }

    /**
     * Meant to remove old data from the database; currently only logs.
     */
    static public void reapOldData(){
        // Nothing is removed yet, so data is kept regardless of retentionTermDays.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }

    @Override
    public String toString(){
        // Throws if record was never set.
        return this.record.toString();
    }
}
