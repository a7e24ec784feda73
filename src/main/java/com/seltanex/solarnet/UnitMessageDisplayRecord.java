/*
 * Keeps a log of the messages each display panel of a unit has shown, one document per change.
 * recordDisplayingMessage reads the newest record for the unit and panel through
 * getMostRecentRecord. It inserts a new, time-stamped record only when the message differs, so
 * repeated reports of the same message add nothing. getHistoricalRecords reads a time window of
 * that log for one panel. The compound index on unitID, displayPanelIndex and ascending date
 * serves both query shapes.
 */
package com.seltanex.solarnet;

import java.util.List;

import com.mongodb.ReadPreference;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/** Model that stores unit messages on record. */
@Entity(noClassnameStored = true)
@Indexes( @Index(fields = {@Field("unitID"), @Field("displayPanelIndex"), @Field(value="date", type=IndexType.ASC)}) )
public final class UnitMessageDisplayRecord {
    public static final String LOG_ID = "UnitMessageDisplayRecord";

    // When true, recordDisplayingMessage logs each time it skips a duplicate message.
    public static boolean debug = false;

    @Id ObjectId id;
    
    public ObjectId unitID;
    public long date;
    public int displayPanelIndex;
    public Sequence message;
    
    public static UnitMessageDisplayRecord getMostRecentRecord(ObjectId unitID, int displayPanelIndex) {
        Query<UnitMessageDisplayRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageDisplayRecord.class);
        
        // Get this one from the primary so that there's no lag.
        query.useReadPreference(ReadPreference.primary());
        query.filter("unitID =", unitID);
        query.filter("displayPanelIndex =", displayPanelIndex);
        // Descending date with a limit of one picks the newest record; get returns null when the
        // unit and panel have none.
        query.order("-date");
        query.limit(1);
        
        return query.get();
    }
    

    // Never throws for an Exception or Error: any failure, from the lookup or the save, is logged
    // with the arguments and swallowed, so callers cannot tell whether the record was written.
    public static void recordDisplayingMessage(ObjectId unitID, int displayPanelIndex, Sequence message) {
        try {
            UnitMessageDisplayRecord recent = getMostRecentRecord(unitID, displayPanelIndex);
            if (recent != null) {
                // Only the newest record is compared, so a message that comes back after a
                // different one is stored again: showing A, then B, then A yields three records.
                if (message.equals(recent.message)) {
                    if(debug) {
                        Log.info(LOG_ID, "Not saving the message because we've already got it.");
                    }
                    return;
                }
            }
            
            UnitMessageDisplayRecord m = new UnitMessageDisplayRecord();
            m.unitID = unitID;
            m.displayPanelIndex = displayPanelIndex;
            // Stamped with server time at the moment of saving, not the time the unit showed the
            // message.
            m.date = System.currentTimeMillis();
            m.message = message;
            
            m.save();
        } catch(Exception | Error ex) {
            Log.error(LOG_ID, "ERROR! recordDisplayingMessage(%s, %d, %s)", unitID, displayPanelIndex, message);
            Log.error(LOG_ID, ex);
        }
    }
    
    /** The records of one display of the unit dated from start to end, oldest first. */
    public static List<UnitMessageDisplayRecord> getHistoricalRecords(ObjectId unitID, int displayPanelIndex, long start, long end) {
        Query<UnitMessageDisplayRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitMessageDisplayRecord.class);
        // Nearest may read from a lagging secondary, so the newest records can be missing; both
        // date bounds are inclusive.
        query.useReadPreference(ReadPreference.nearest());
        query.filter("unitID =", unitID);
        query.filter("displayPanelIndex =", displayPanelIndex);
        query.filter("date >=", start);
        query.filter("date <=", end);
        query.order("date");
        return query.asList();
    }

    public void save() {
        SolarNetServer.getMorphiaDS().save(this);
    }
}
