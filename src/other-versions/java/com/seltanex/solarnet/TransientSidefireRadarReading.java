/*
 * Morphia entity holding one sidefire radar reading for a unit and time period, with per-lane
 * traffic statistics kept as a list of Lane objects in the Smartzone datastore. getValue finds a
 * lane by its number and maps reading-type codes onto that lane's fields, returning the marker
 * value when the lane or code is unknown. The static helpers mirror the Doppler reading's queries,
 * using the default read preference, and getAvailableLanes lists the lane numbers present in one
 * stored reading.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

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
    @Index(fields={@Field("unitID"),@Field(value="date", type=IndexType.DESC)}),
    @Index(fields=@Field(value="date", type=IndexType.DESC)) })
public class TransientSidefireRadarReading extends ItsSensorReading {
    // Zero-length array used only to give toArray its element type.
    private static final TransientSidefireRadarReading[] NULL_ARRAY = new TransientSidefireRadarReading[0];
	private static final String LOG_ID = "TransientSidefireRadarReading";
	@Id
    ObjectId id;

    public String unitID;

    public int timePeriod;
    // Starts empty so a newly built reading has no lanes rather than a null list.
    public ArrayList<Lane> lanes = new ArrayList<>();

    // One lane's statistics: average and 85th-percentile speed, volume, occupancy, gap and four
    // per-class vehicle counts. The no-argument constructor lets the mapper build a Lane from a
    // stored document.
    public static class Lane {
        public Lane() {
        }

        public Lane(int num, int speed_avg, int speed_85, int volume, double occupancy, double gap,
                int c1count, int c2count, int c3count, int c4count) {
            super();
            this.num = num;
            this.speed_avg = speed_avg;
            this.speed_85 = speed_85;
            this.volume = volume;
            this.occupancy = occupancy;
            this.gap = gap;
            this.c1count = c1count;
            this.c2count = c2count;
            this.c3count = c3count;
            this.c4count = c4count;
        }

        public int num;
        public int speed_avg;
        public int speed_85;
        public int volume;
        public double occupancy;
        public double gap;
        public int c1count;     // vehicle count for class 1
        public int c2count;     // class 2
        public int c3count;     // class 3
        public int c4count;     // class 4

        @Override
        public String toString() {
            return String.format("{lane(%d): %d / %d / %d / %.2f / %.2f / %d / %d / %d / %d}",
                    num,
                    speed_avg,
                    speed_85,
                    volume,
                    occupancy,
                    gap,
                    c1count,
                    c2count,
                    c3count,
                    c4count);
        }
    };

    // Linear search that returns the first lane with the given number, so with duplicate numbers
    // the earlier entry wins; returns null when none matches.
    public Lane getLane(int laneNum)
    {
        for(Lane lane: lanes) {
            if(lane.num == laneNum) {
                return lane;
            }
        }
        return null;
    }

    @Override
    public double getValue(int readingType, int laneNum)
    {
        // Codes 0 and 9 to 14 select average speed, volume, gap and the four class counts;
        // speed_85 and occupancy have no code here. For example, getValue(9, 2) returns lane 2's
        // volume, while getValue(9, 5) with no lane 5 falls through to the marker.
        Lane lane = getLane(laneNum);

        if(lane != null) {
            switch(readingType) {
                case 0:
                    return lane.speed_avg;
                case 9:
                    return lane.volume;
                case 10:
                    return lane.gap;
                case 11:
                    return lane.c1count;
                case 12:
                    return lane.c2count;
                case 13:
                    return lane.c3count;
                case 14:
                    return lane.c4count;
                default:
                    break;
            }
        }
        // marker for a reading type or lane this sensor doesn't provide
        return -2.290229E07;
    }

    public static void removeReadings(String id) {
        Query<TransientSidefireRadarReading> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class).filter("unitID", id);
        SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}

    public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}

    // Newest first, one document, null when the unit has no readings.
    public static TransientSidefireRadarReading getMostRecentReading(String unitID) {
        Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
		query.filter("unitID =", unitID);
		query.order("-date");
		FindOptions options = new FindOptions();
		options.limit(1);
		TransientSidefireRadarReading reading = query.get(options);
		return reading;
	}

    // Both date bounds are inclusive and results come newest first.
    public static TransientSidefireRadarReading[] getRange(long startDate, long stopDate) {
        Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        query.order("-date");
        return query.asList().toArray(NULL_ARRAY);
    }

    public static TransientSidefireRadarReading[] getRange(String unitID, long startDate, long stopDate) {
        Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
        query.filter("unitID =", unitID);
        query.filter("date >=", startDate);
        query.filter("date <=", stopDate);
        query.order("-date");
        return query.asList().toArray(NULL_ARRAY);
    }
    
    // Returns the distinct lane numbers of one reading. With no sort applied, the database decides
    // which matching reading is examined. The HashSet drops repeated lane numbers, so the list
    // order is not defined. An empty list comes back when no reading exists or its lanes are null.
    public static ArrayList<Integer> getAvailableLanes(String unitID) {
    	Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
        query.filter("unitID =", unitID);
    	
        HashSet<Integer> availableLanes = new HashSet<>();
        
        // Only the first matching reading is checked.
        TransientSidefireRadarReading r = query.get(); 
        
        if(r == null || r.lanes == null) return new ArrayList<>(availableLanes);
        
        for(Lane lane: r.lanes) {
        	availableLanes.add(lane.num);
        }
    	
    	return new ArrayList<>(availableLanes);
    }

    public static void reapOldData() {
        // Remove anything older than 14 days.
        long reap_date = System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 14l);
        Log.info(LOG_ID, "Reaping sidefire radar data older than %tc", reap_date);
        Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
        query.filter("date <", reap_date);

        // The deleted count is not logged here.
        SolarNetServer.getSmartzoneMorphiaDS().delete(query);
        Log.info(LOG_ID, "Done reaping sidefire radar data.");
    }

    @Override
    public String toString() {
        // Prints unit, date and period followed by every lane's own toString.
        return String.format("{%s (%tc)/%d %s}",
            unitID,
            date,
            timePeriod,
            Arrays.asList(lanes));
    }

}
