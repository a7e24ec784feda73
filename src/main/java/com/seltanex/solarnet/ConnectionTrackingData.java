/*
 * Persists per-unit connection tracking, including when the connection was lost or last attempted,
 * why it failed, and the solarcomm status. getConnectionTrackingData returns the stored record for
 * a unit, or an unsaved one holding only the unit ID when none exists. save writes it back and
 * logs any failure instead of throwing.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public final class ConnectionTrackingData
{
    private static final String LOG_ID = "ConnectionTrackingData";
    
    @Id
    public ObjectId id;

    /**
     * Indexed because every lookup filters on this field.
     */
    @Indexed
    @Property("u")
    public String unitID;

    /**
     * The one-letter property names are the field names stored in documents; changing one stops
     * existing documents from mapping to that field.
     */
    @Property("l")
    public long lostConnectionTime;

    @Property("t")
    public long lastConnectionAttemptTime;

    @Property("r")
    public ConnectionProblem noConnectionReason;

    @Property("s")
    public boolean solarcommConnectionStatus = false;
    
    @Property("z")
    public long solarcommConnectionStatusTime = 0;
    
    @Property("c")
    public long lastSuccessfulConnectionTime;
    

    public void save()
    {
        try
        {
            SolarNetServer.getMorphiaDS().save(this);
        }
        catch (Exception | Error e)
        {
            Log.error( LOG_ID, e );
        }
    }
    
    @Override
    public String toString()
    {
        // The %tc conversions format the long fields as epoch-millisecond date-times.
        return String.format( "{%s: %s, %b, %tc, %tc}", unitID, noConnectionReason, solarcommConnectionStatus, lostConnectionTime, lastConnectionAttemptTime );
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ConnectionTrackingData))
            return false;
        
        ConnectionTrackingData ctd = (ConnectionTrackingData)o;
        
        // Compares every persisted field except id and solarcommConnectionStatusTime, so records
        // that differ only in those count as equal.
        return Utilities.safeEquals( unitID, ctd.unitID )
            && lostConnectionTime == ctd.lostConnectionTime
            && lastConnectionAttemptTime == ctd.lastConnectionAttemptTime
            && Utilities.safeEquals( noConnectionReason, ctd.noConnectionReason )
            && solarcommConnectionStatus == ctd.solarcommConnectionStatus
            && lastSuccessfulConnectionTime == ctd.lastSuccessfulConnectionTime;
        
    }
    
    public static ConnectionTrackingData getConnectionTrackingData(String unitID, boolean primaryRequired)
    {
        ConnectionTrackingData ret = getDatabaseObject( unitID, primaryRequired );
        
        if (ret == null)
        {
            ret = new ConnectionTrackingData();
            ret.unitID = unitID;
        }

        return ret;
    }
    
    private static ConnectionTrackingData getDatabaseObject(String unitID, boolean primaryRequired)
    {   
        Query<ConnectionTrackingData> query = SolarNetServer.getMorphiaDS().find( ConnectionTrackingData.class );
        
        query.filter("u =", unitID);
        // Sorting by _id with limit 1 returns the record with the lowest ObjectId when several
        // exist for one unit.
        query.order("_id");
        query.limit(1);
        
        // Primary gives read-after-write consistency; nearest may return stale data from a
        // secondary.
        query.useReadPreference( primaryRequired ? ReadPreference.primary() : ReadPreference.nearest() );
        
        ConnectionTrackingData ret = query.get();

        if (ret == null)
            Log.info( LOG_ID, "Can't find %s", unitID );

        return ret;
    }

}
