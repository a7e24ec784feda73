/*
 * Stores travel-time readings for sensor pairs in the datastore from getSmartzoneMorphiaDS and
 * reads them back singly or by date range. Lookups that name a pair first cut IDs carrying the
 * demo prefix down to 18 characters, so extended demo IDs share the readings of their base pair.
 * reapOldData removes readings older than two weeks. The two indexes back the per-pair date query
 * and the date query across all pairs.
 */
package com.seltanex.solarnet;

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
    @Index(fields = {@Field("pairID"), @Field(value="date", type=IndexType.DESC)}),
    @Index(fields = {@Field(value="date", type=IndexType.DESC)})
})
public class TransientTravelTimeReading extends ItsSensorReading {
    private static final String LOG_ID = "TravelTimeReading";
    
    private static final TransientTravelTimeReading[] NULL_ARRAY = {};

	@Id
	ObjectId id;
	
	public String pairID;
    // Both speedKPH and travelTime start at -1 until a value is set.
    public int speedKPH = -1;

    // Time it takes to get from one point to the next.
    public double travelTime = -1; 
    
    public TransientTravelTimeReading() {
    }

    @Override
    public double getValue(int readingType) {
        // Only reading type 5 has a value here; every other type returns the fixed fallback number
        // below.
        switch (readingType) {
            case 5:
                return travelTime;
                
                
            default:
            	return -2.290229E07;
        }
    }
    
    public void save() {
        SolarNetServer.getSmartzoneMorphiaDS().save(this);
    }

    // Get instantaneous data
    public static TransientTravelTimeReading getMostRecentReading(String pairID) {
        // The prefix is 13 characters long. An ID of 19 or more characters that starts with it is
        // cut to its first 18; an ID of exactly 18 is used unchanged.
        if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18) {
            pairID = getReadingForDemoSensor(pairID);
        }
        Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);
        query.filter("pairID =", pairID);
        query.order("-date");
        FindOptions options = new FindOptions();
        // Descending date with a limit of one returns the newest reading, or null when the pair
        // has none.
        options.limit(1);
        return query.get(options);
    }

    public static TransientTravelTimeReading[] getRange(long startDate, long stopDate) {
        Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        // Both bounds are inclusive and results come newest first; with no pair filter this
        // returns every pair's readings in the window.
        query.order("-date");
        
        return query.asList().toArray(NULL_ARRAY);
    }

    public static TransientTravelTimeReading[] getRange(String pairID, long startDate, long stopDate) {
        if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18) {
            pairID = getReadingForDemoSensor(pairID);
        }
        Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);
        query.filter("pairID =", pairID);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        query.order("-date");
        
        return query.asList().toArray(NULL_ARRAY);
    }

    private static String getReadingForDemoSensor(String pairID) {
        return pairID.substring(0, 18);
    }
    
    public static void reapOldData() {
        // Remove travel time data that's over two weeks old.
        long reap_date = System.currentTimeMillis() - (14 * 24 * 60 * 60 * 1000);
        Log.info(LOG_ID, "Reaping travel time reading data older than %tc", reap_date);
        
        Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);
        query.filter("date <", reap_date);
        // Deletes old readings for all pairs at once; no count of removed documents is logged.
        SolarNetServer.getSmartzoneMorphiaDS().delete(query);
        Log.info(LOG_ID, "Done reaping travel time reading data.");
    }
    
    @Override
    public String toString() {
    	return String.format("{%s: (%tc) %d/%.2f", pairID, date, speedKPH, travelTime);
    }
}
