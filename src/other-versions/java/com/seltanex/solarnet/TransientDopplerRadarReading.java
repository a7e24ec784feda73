/*
 * Morphia entity holding one Doppler radar reading for a unit and time period: an average, the
 * bottom and top quartiles and a count, stored in the Smartzone datastore. The indexes on unitID,
 * on unitID with date descending, and on date descending back the static queries, which fetch a
 * unit's newest reading, fetch readings across a date range for all units or for one unit, delete
 * a unit's readings and purge readings older than 14 days. getValue maps numeric reading-type
 * codes onto the stored fields.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

@Entity(noClassnameStored = true)
@Indexes({
    @Index(fields = @Field("unitID")),
    @Index(fields = { @Field("unitID"), @Field(value = "date", type = IndexType.DESC) }),
    @Index(fields = @Field(value = "date", type = IndexType.DESC)) })
public class TransientDopplerRadarReading extends ItsSensorReading {
    // A zero-length array used only to type toArray, which then allocates a result of the right
    // size.
    private static final TransientDopplerRadarReading[] NULL_ARRAY = new TransientDopplerRadarReading[0];
    private static final String LOG_ID = "TransientDopplerRadarReading";
    @Id
    ObjectId id;

    public String unitID;
    public int timePeriod;
    public int average;
    public int bottomQuartile;
    public int topQuartile;
    public int count;

    @Override
    public double getValue(int readingType) {
        switch (readingType) {
        case 0:
            return average;
        case 6:
            return bottomQuartile;
        case 7:
            return topQuartile;
        case 8:
            return count;
        default:
            // marker for a reading type this sensor doesn't provide
            return -2.290229E07;
        }
    }

    public static void removeReadings(String id) {
        Query<TransientDopplerRadarReading> q = SolarNetServer.getSmartzoneMorphiaDS()
                .createQuery(TransientDopplerRadarReading.class).filter("unitID", id);
        SolarNetServer.getSmartzoneMorphiaDS().delete(q);
    }

    public void save() {
        SolarNetServer.getSmartzoneMorphiaDS().save(this);
    }

    // Sorts newest first and keeps one document; the nearest read preference may serve it from a
    // secondary. Returns null when the unit has no readings.
    public static TransientDopplerRadarReading getMostRecentReading(String unitID) {
        Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
                .createQuery(TransientDopplerRadarReading.class);
        query.filter("unitID =", unitID);
        query.order("-date");
        FindOptions options = new FindOptions();
        options.limit(1);
        options.readPreference(ReadPreference.nearest());
        TransientDopplerRadarReading reading = query.get(options);
        return reading;
    }

    // Both bounds are inclusive against the inherited date field, and results come newest first.
    public static TransientDopplerRadarReading[] getRange(long startDate, long stopDate) {
        Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
                .createQuery(TransientDopplerRadarReading.class);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        query.order("-date");
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        return query.asList(options).toArray(NULL_ARRAY);
    }

    public static TransientDopplerRadarReading[] getRange(String unitID, long startDate, long stopDate) {
        Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
                .createQuery(TransientDopplerRadarReading.class);
        query.filter("unitID =", unitID);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        query.order("-date");
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        return query.asList(options).toArray(NULL_ARRAY);
    }

    public static void reapOldData() {
        // Remove anything older than 14 days.
        long reap_date = System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 14l);
        Log.info(LOG_ID, "Reaping transient radar data older than %tc", reap_date);
        Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
                .createQuery(TransientDopplerRadarReading.class);
        query.filter("date <", reap_date);

        WriteResult ret = SolarNetServer.getSmartzoneMorphiaDS().delete(query);
        // getN reports how many documents the delete removed.
        Log.info(LOG_ID, "Done reaping transient radar data. (deleted %d objects)", ret.getN());
    }

    @Override
    public String toString() {
        // Prints as unit, date and period, then [count] bottom / average / top.
        return String.format("{%s: (%tc)/%d, [%d] %d / %d / %d}",
            unitID,
            date,
            timePeriod,
            count,
            bottomQuartile,
            average,
            topQuartile);
    }
}
