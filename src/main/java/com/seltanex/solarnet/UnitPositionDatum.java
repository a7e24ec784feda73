/*
 * Keeps a short-term history of unit positions, split by the channel that reported them. Each save
 * inserts one datum. getRecentPositions returns the newest few positions for a unit and channel in
 * oldest-first order, with lock quality cleared on positions whose coordinates fall below the
 * valid range. reapOldPositions deletes everything older than thirty days.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;
import java.util.Collections;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/** Model that stores one or more recent positions for units on record. */
@Entity(noClassnameStored = true)
@Indexes( @Index(fields = {@Field("unitID"), @Field("channel"), @Field(value="initialTime", type=IndexType.DESC)}) )
public final class UnitPositionDatum {
    public static final UnitPositionDatum[] NULL_ARRAY = {};

    @Id
    ObjectId id;

    String unitID;

    public static final int CHANNEL_ONBOARD = 0;
    public static final int CHANNEL_SOLARTRAK = 1;

    private static final String LOG_ID = "UnitPositionDatum";
    
    public UnitPositionDatum() {}

    public UnitPositionDatum(String id, long time, GpsPosition pos, int channel) {
        unitID = id;
        initialTime = time;
        position = pos;
        this.channel = channel;
    }

    // Which source reported the position, one of the CHANNEL_ constants; it stays onboard when the
    // no-argument constructor is used.
    int channel = CHANNEL_ONBOARD;
    long initialTime;
    GpsPosition position;

    public void save() {
        // W2 makes the save wait until two replica set members have acknowledged the write.
        SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
    }

    public static GpsPosition[] getRecentPositions(String unitID, int channel, int count) {
        ArrayList<GpsPosition> ret = new ArrayList<>();
        Query<UnitPositionDatum> q = SolarNetServer.getMorphiaDS().createQuery(UnitPositionDatum.class);
        
        // This is the most recent position, so do the read against the master
        // so that we can get the most recent information available without lag.
        q.useReadPreference(ReadPreference.primary());
        
        q.filter("unitID", unitID);
        q.filter("channel", channel);
        q.order("-initialTime");
        // The query yields the newest count entries; reversing them afterwards puts them oldest
        // first, so the last element is the most recent fix.
        q.limit(count);
        for (UnitPositionDatum r : q.fetch()) {
            ret.add(r.position);
        }
        Collections.reverse(ret);
        
        // Clear the lock quality of positions with invalid coordinates.
        for (GpsPosition p : ret) {
            // A latitude or longitude below -500 counts as invalid: lat -999 with lockQuality 2
            // becomes 0. The change is made on the fetched objects only and is not saved back.
            if((p.lat < -500 || p.lon < -500) && p.lockQuality >= 1) {
                p.lockQuality = 0;
            }
        }
        
        return ret.toArray(GpsPosition.NULL_ARRAY);
    }

    public static void reapOldPositions() {
        // Thirty days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the L suffix
        // is what keeps the product from overflowing.
        long cutoff = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L;
        Log.info(LOG_ID, "Reaping short term unit position data older than %tc", cutoff);
        Query<UnitPositionDatum> query = SolarNetServer.getMorphiaDS().createQuery(UnitPositionDatum.class);
        query.filter("initialTime <", cutoff);
        // Deletes across all units and channels at once; getN reports how many documents were
        // removed.
        WriteResult ret = SolarNetServer.getMorphiaDS().delete(query);
        Log.info(LOG_ID, "Done reaping short term unit position data. (deleted %d objects)", ret.getN());
    }    
}
