/*
 * Logs connection snapshots of units, each time-stamped and tagged with unit, organization and
 * connection type, along with signal, temperature and position readings. The three readers return
 * every record at or after a given time for one unit, for one organization or for all units, each
 * with a nearest read preference. reapOldData deletes records older than ninety days. Fields are
 * stored under one-letter names, and the queries filter on those stored names.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.InsertOptions;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/** Model for storing a record of a unit's connectedness status. */
@Entity(noClassnameStored = true)
public class UnitConnectednessRecord {
    private static final String LOG_ID = "UnitConnectednessRecord";

    @Id ObjectId id;

    @Indexed @Property("u") public String unitID;
    @Indexed @Property("o") public String organizationID;
    
    @Indexed @Property("t") public long time;
    /**
     * Holds one of the CONN_TYPE_ constants below.
     */
    @Indexed @Property("p") public int connectionType;
    
    @Property("c") public boolean connected;         // Connected or not
    
    @Property("v") public boolean solarnet;          // This connection is going through SolarNet
    
    @Property("r") public double temperature;
    
    /**
     * Seconds since the unit last sent data, as known when the record was made.
     */
    @Property("l") public int secondsSinceLastDataFromUnit;
    
    @Property("s") public double signalStrength;
    
    @Property("a") public double latitude;
    @Property("g") public double longitude;
    
    public static final int CONN_TYPE_SECURE = 0;
    public static final int CONN_TYPE_CONNECTIONLESS = 1;
    public static final int CONN_TYPE_NTCIP = 2;
    public static final int CONN_TYPE_SOLARTECH_ARROWBOARD = 3;
    public static final int CONN_TYPE_INDIRECT = 4;

    public void save() {
        InsertOptions io = new InsertOptions();
        // The save waits for the server to acknowledge the write.
        io.writeConcern(WriteConcern.ACKNOWLEDGED);
        SolarNetServer.getMorphiaDS().save(this, io);
    }

    public static List<UnitConnectednessRecord> getUnitConnectednessRecords(String id, long date) {
        Query<UnitConnectednessRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitConnectednessRecord.class);
        // u and t are the stored names of unitID and time.
        query.filter("u =", id);
        query.filter("t >=", date);
        
        FindOptions fo = new FindOptions();
        fo.readPreference(ReadPreference.nearest());
        
        // No sort is applied, so records come back in whatever order the server returns them; a
        // nearest read may also miss the latest writes.
        return query.asList(fo);
    }

    public static List<UnitConnectednessRecord> getOrganizationConnectednessRecords(String id, long date) {
        Query<UnitConnectednessRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitConnectednessRecord.class);
        query.filter("o =", id);
        query.filter("t >=", date);
        
        FindOptions fo = new FindOptions();
        fo.readPreference(ReadPreference.nearest());
        
        return query.asList(fo);
    }

    /**
     * Covers every unit and organization, so the result grows with the whole collection inside the
     * window.
     */
    public static List<UnitConnectednessRecord> getConnectednessRecords(long date) {
        Query<UnitConnectednessRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitConnectednessRecord.class);
        query.filter("t >=", date);
       
        FindOptions fo = new FindOptions();
        fo.readPreference(ReadPreference.nearest());
        
        return query.asList(fo);
    }

    public static void reapOldData() {
        Log.info(LOG_ID, "Reaping old records.");
        
        try {
            // Remove all data over 90 days old
            Query<UnitConnectednessRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitConnectednessRecord.class);
            // Ninety days is 7,776,000,000 ms; the L suffixes keep every step of the product long.
            query.filter("t <", System.currentTimeMillis() - (90L * 24L * 60L * 60L * 1000L));
    
            WriteResult result = SolarNetServer.getMorphiaDS().delete(query);
            
            // Any exception or error is logged and swallowed, so a failed reap leaves the old
            // records for the next run.
            Log.info(LOG_ID, "Reaped %d records.", result.getN());
        } catch (Exception | Error e) {
            Log.error(LOG_ID, e);
        }
    }

}
