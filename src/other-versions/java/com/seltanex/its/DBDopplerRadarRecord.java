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
 * Database container for a periodic doppler radar record of a sensor.
 *
 */
@Entity(noClassnameStored = true)
@Indexes({@Index(fields = {@Field("record.t"),@Field("sensorID")})})
public class DBDopplerRadarRecord {
    @Transient public static final String LOG_ID = "DBDopplerRadarRecord";

    @Id public ObjectId id;
    // Queries filter on sensorID, and the compound index on record time plus sensorID supports
    // time-ordered lookups per sensor.
    @Indexed public String sensorID;
    public ItsSensorRecord.PeriodicDopplerRadarRecord record;
    // Stored with each record for a later cleanup pass; nothing shown reads it yet.
    public int retentionTermDays;

    /**
     * Gets all records for the given sensor.
     *
     * @param sensorID the sensor ID of the sensor wanted.
     * @return the corresponding doppler radar records.
     */
    static public ItsSensorRecord.PeriodicDopplerRadarRecord[] getRecords(String sensorID){
        Log.info(LOG_ID, "Getting the records for %s", sensorID);
        
        // Loads every stored record for the sensor with no time bound or limit, so the result
        // grows with the retained history.
        Query<DBDopplerRadarRecord> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(DBDopplerRadarRecord.class);
        // A sensor with no records yields an empty array, not null.
        query.filter( "sensorID", sensorID );
        
        // Fetch all results from the database
        List<DBDopplerRadarRecord> records = query.asList();

        Log.info(LOG_ID, "Found %d records", records.size());

        // Convert to array
        List<ItsSensorRecord.PeriodicDopplerRadarRecord> result = new ArrayList<>();
        for (DBDopplerRadarRecord r : records) {
            // Only the inner record is returned; the container's ID and retention term are
            // dropped.
            result.add(r.record);
        }
        return result.toArray(new ItsSensorRecord.PeriodicDopplerRadarRecord[result.size()]);
    }

    /**
     * Stores a given DopplerRadar record in the database.
     *
     * @param recordTime the timestamp to store on the record
     * @param sensorID The sensor ID for the record
     * @param record the record to be saved
     * @param retentionTermDays the number of days to keep the record
     */
    static public void storeRecord(long recordTime, String sensorID, ItsSensorRecord.PeriodicDopplerRadarRecord record, int retentionTermDays){
        DBDopplerRadarRecord container = new DBDopplerRadarRecord();
        
        container.sensorID = sensorID;
        // The caller's record object is changed, so the timestamp it holds afterward is
        // recordTime.
        record.timestamp = recordTime; // Overrides the record's own timestamp
        container.record = record;
        container.retentionTermDays = retentionTermDays;

        // Each call saves a new document; nothing here stops duplicate records for the same time.
        SolarNetServer.getSmartzoneMorphiaDS().save(container);
    }

    /**
     * Meant to remove old data from the database; currently only logs.
     */
    static public void reapOldData(){
        // No records are deleted yet, so the collection keeps growing whatever the retention term.
        Log.info(LOG_ID, "Not doing anything yet because we haven't decided on a policy. Need to handle archiving of old data.");
    }

    @Override
    public String toString(){
        // Throws if record was never set.
        return this.record.toString();
    }
}
