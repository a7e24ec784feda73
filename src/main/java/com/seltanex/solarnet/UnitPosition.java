package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/** Model that stores the most recent position of units on record. */
@Entity(noClassnameStored = true)
@Indexes( @Index(fields = {@Field("unitID"), @Field(value="initialTime", type=IndexType.DESC)}) )
public final class UnitPosition {
    public final static UnitPosition[] NULL_ARRAY = {};

    @Id
    ObjectId id;
    
    public String unitID;
    long initialTime;
    public GpsPosition position;
    
    public UnitPosition() {}

    public UnitPosition(String id, long time, GpsPosition pos) {
        unitID = id;
        initialTime = time;
        position = pos;
    }

    // Never returns null; when nothing matches it returns an empty position carrying only unitID.
    public static UnitPosition getPos(String unitID) {
        Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class);
        
        // This is the most recent position, so do the read against the master
        // so that we can get the most recent information available without lag.
        query.useReadPreference(ReadPreference.primary());
        
        // Matches on unitID and takes the newest stored position for that unit.
        query.filter("unitID =", unitID);
        query.order("-initialTime");
        UnitPosition pos = query.get();
        if (pos == null) {
            pos = new UnitPosition();
            pos.unitID = unitID;
        }

        return pos;
    }

    // Newest first; a limit of zero or less returns every stored position.
    public static UnitPosition[] getPositionHistory(String unitID, int limit) {
        Query<UnitPosition> query = SolarNetServer.getMorphiaDS().createQuery(UnitPosition.class).filter("unitID = ",unitID);
        query.order("-initialTime");
        
        if (limit > 0) {
            query.limit(limit);
        }
        
        return query.asList().toArray(NULL_ARRAY);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof UnitPosition)) return false;
        
        UnitPosition other = (UnitPosition)o;
        return Utilities.safeEquals(unitID, other.unitID) &&
               initialTime == other.initialTime &&
               Utilities.safeEquals(position, other.position);
    }
}
