/*
 * Stores one antenna reading per unit and time (GPS satellite count, GPS strength and WAN RSSI) as
 * a Morphia entity. Static queries go through the datastore from SolarNetServer. They can fetch a
 * unit's readings within a recent time window in oldest-first order, fetch its newest reading, or
 * delete readings of every unit older than one year. The compound unitID and timestamp index
 * serves the per-unit lookups.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
@Indexes(@Index(fields={@Field("unitID"), @Field("timestamp")}))
public final class AntennaData {

    // Passed to toArray so the result is typed AntennaData[]; when a query finds nothing, this
    // shared zero-length array is itself returned.
    private static final AntennaData[] NULL_ARRAY = new AntennaData[0];

    private static final String LOG_ID = "AntennaData";

    @Id
    ObjectId id;

    public String unitID;

    @Indexed
    public long timestamp;

    public int gpsSatelliteCount;

    public int gpsStrength;

    public int wanRSSI;

    public static AntennaData[] getReadings(String id, long duration) {
        // Keeps readings strictly newer than now minus duration, e.g. a duration of 3,600,000 ms
        // returns the last hour for that unit only.
        final Query<AntennaData> query = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("unitID = ", id).filter("timestamp >", System.currentTimeMillis() - duration);
        query.order("timestamp");
        return query.asList().toArray(NULL_ARRAY);
    }

    public static AntennaData getMostRecentReading(String id) {
        final Query<AntennaData> query = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("unitID = ", id);
        // Descending order, so get() returns the newest stored reading; null
        // when the unit has none.
        query.order("-timestamp");
        return query.get();
    }

    public static void reapOldData() {
        // The leading 1000l makes the product long arithmetic, so 31,536,000,000 ms does not
        // overflow int.
        final long reap_date = System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 365; // one year
        Log.info(LOG_ID, "Reaping Antenna Data older than %tc", reap_date);

        Query<AntennaData> q = SolarNetServer.getMorphiaDS().createQuery(AntennaData.class).filter("timestamp <", reap_date);
        SolarNetServer.getMorphiaDS().delete(q);
    }
}
