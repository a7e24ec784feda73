/*
 * Keeps a history of status changes per unit. recordStatus reads the newest record for the unit
 * through getMostRecentRecord and inserts a new time-stamped one only when the status text or
 * severity differs. The collection therefore holds one entry per change rather than per report,
 * and the unitID plus descending date index serves that lookup.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/** Model that stores the most recent status of units on record. */
@Entity(noClassnameStored = true)
@Indexes( @Index(fields = {@Field("unitID"), @Field(value="date", type=IndexType.DESC)}) )
public class UnitStatusRecord {
    @Id ObjectId id;
    
    public String unitID;
    public long date;
    public String status;
    public int severity;
    
    public void save() {
        SolarNetServer.getMorphiaDS().save(this, WriteConcern.ACKNOWLEDGED);
    }
    
    public static UnitStatusRecord getMostRecentRecord(String unitID) {
        Query<UnitStatusRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitStatusRecord.class);
        
        // This is the most recent status, so do the read against the master
        // so that we can get the most recent information available without lag.
        query.useReadPreference(ReadPreference.primary());
        
        query.filter("unitID =", unitID);
        query.order("-date");
        query.limit(1);
        
        // Null when the unit has no status on record yet.
        return query.get();
    }
    
    public static boolean recordStatus(String unitID, String status, int severity) {
        UnitStatusRecord l = getMostRecentRecord(unitID);
        // The first record for a unit is always written; later ones need a change. With ("OK", 0)
        // on record, ("OK", 0) returns false and ("OK", 1) saves and returns true.
        if(l == null || !status.equals(l.status) || l.severity != severity) {
            UnitStatusRecord r = new UnitStatusRecord();
            
            r.unitID = unitID;
            r.date = System.currentTimeMillis();
            r.status = status;
            r.severity = severity;
            
            // The acknowledged write concern makes the save wait for the server to confirm the
            // write before true is returned.
            r.save();
			return true;
        }
        return false;
    }
}
