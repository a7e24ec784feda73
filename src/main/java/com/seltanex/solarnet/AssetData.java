package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public final class AssetData {

    @Id
    public ObjectId id;

    /**
     * Short stored field names keep each document small; renaming one orphans existing stored
     * values.
     */
    @Property("b")
    public double batteryVoltage;

    @Property("a")
    public double ampsConsumed;

    @Property("sv")
    public double solarVoltage;

    @Property("sa")
    public double solarAmperage;

    @Property("bt")
    public long batteryVoltageTime;

    @Embedded("l")
    public GpsPosition lastKnownGoodPosition;

    @Embedded("p")
    public GpsPosition currentPosition;

    /**
     * Default applied when a new object is created; stored documents that carry "r" overwrite it
     * on load.
     */
    @Property("r")
    public int projectedRuntime = -2290;

    /** Set when the unit reported losing its power; cleared when it reconnects. */
    public boolean lostPower;

    /** The compass bearing of the mast (degrees); negative while there is no valid reading. */
    public double compassReading = -1;


    /**
     * Deletes AssetData for an asset.
     * 
     * @param id The id of the AssetData, as the asset's assetDataID holds it
     */
    public static void delete(String id) {
        // The id field is an ObjectId, so the String id is converted before filtering on _id.
        final Query<AssetData> q = SolarNetServer.getMorphiaDS().createQuery(AssetData.class).filter("_id", new ObjectId(id));
        SolarNetServer.getMorphiaDS().delete(q);
    }

    /** Save this object to the DB. */
    public void save() {
        // W2 waits for acknowledgement from two replica set members before returning.
        SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
    }

    public static AssetData get(ObjectId id) {
        final Query<AssetData> query = SolarNetServer.getMorphiaDS().createQuery(AssetData.class);
        // Reads from the primary so a value just saved with save() is visible.
        query.useReadPreference(ReadPreference.primary());
        query.filter("_id =", id);
        return query.get();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is already false for null, so the null test adds nothing to the result.
        if(o == null || !(o instanceof AssetData)) return false;
        final AssetData ad = (AssetData)o;
        // The id is not compared, so two records with equal readings are equal; hashCode is not
        // overridden to match.
        return batteryVoltage == ad.batteryVoltage 
            && ampsConsumed == ad.ampsConsumed 
            && solarVoltage == ad.solarVoltage
            && solarAmperage == ad.solarAmperage
            && batteryVoltageTime == ad.batteryVoltageTime
            && Utilities.safeEquals(lastKnownGoodPosition, ad.lastKnownGoodPosition)
            && Utilities.safeEquals(currentPosition, ad.currentPosition)
            && projectedRuntime == ad.projectedRuntime;
    }
}
