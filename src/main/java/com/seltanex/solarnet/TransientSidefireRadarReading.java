/*
 * Maps one sidefire radar reading, a list of per-lane statistics for a unit over a time period, to
 * a MongoDB document in which each Lane is stored as an embedded object. The static methods filter
 * on the inherited unitID and date to return the latest reading, inclusive date ranges newest
 * first, the lane numbers present in the latest reading, an oldest-first iterator, or CSV lines.
 * getValue pulls one statistic for one lane through getLane, while removeReadings and reapOldData
 * delete by unit or by age.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.mongodb.morphia.DeleteOptions;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.MorphiaIterator;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * This class is part of the "Transient Sensor Reading" database system which is used for all sensor data readings that we don't want to preserve forever.
 */
@Entity(noClassnameStored = true)
@Indexes({ @Index(fields = @Field("unitID")),
           @Index(fields = { @Field("unitID"), @Field(value = "date", type = IndexType.DESC) }),
           @Index(fields = @Field(value = "date", type = IndexType.DESC)) })
public class TransientSidefireRadarReading extends ItsUnitSensorReading {

  // Zero-length array handed to toArray so query results come back as a typed array.
  private static final TransientSidefireRadarReading[] NULL_ARRAY = new TransientSidefireRadarReading[0];
  private static final String LOG_ID = "TransientSidefireRadarReading";  
  
  @SuppressWarnings("unused")
  @Id
  ObjectId id;

  public int timePeriod;


  // Lanes keep the order they were added; getLane and the CSV rows both walk them in that order.
  public ArrayList<Lane> lanes=new ArrayList<Lane>();

  // Linear search returning the first lane with this number, or null; if two lanes share a number
  // the later one is never returned.
  public Lane getLane(int laneNum) {
    for(Lane l:lanes) {
      if(l.num==laneNum) {
        return l;
      }
    }

    return null;
  }
  
  @Override
  public double getValue(int readingType, int laneNum) {
    Lane lane=getLane(laneNum);
    if(lane!=null) {
      // Codes: 0 average speed, 9 volume, 10 gap, 11 to 14 class 1 to 4 counts; no code reaches
      // speed_85 or occupancy. Asking for lane 3 when no lane 3 exists returns the fallback value.
      switch (readingType) {
        case  0: return lane.speed_avg;
        case  9: return lane.volume;
        case 10: return lane.gap;
        case 11: return lane.c1count;
        case 12: return lane.c2count;
        case 13: return lane.c3count;
        case 14: return lane.c4count;
        default: return -2.290229E07;
      }
    } else {
      return -2.290229E07;
    }
  }

  public static void removeReadings(String id) {
    // This will require that the collection has the proper indexes set
    Query<TransientSidefireRadarReading> q = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class).filter("unitID", id);
    SolarNetServer.getSmartzoneMorphiaDS().delete(q);
  }

  public void save() {
    SolarNetServer.getSmartzoneMorphiaDS().save(this);
  }

  public static TransientSidefireRadarReading getMostRecentReading(String unitID) {
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("unitID =", unitID);
    query.order("-date");

    FindOptions options = new FindOptions();
    options.limit(1);

    // No read preference is set, so the datastore default applies; returns null when the unit has
    // no readings.
    return query.get(options);
  }

  public static TransientSidefireRadarReading[] getRange(long startDate, long stopDate) {
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    query.order("-date");

    // Inclusive bounds, newest first, read with the datastore's default read preference.
    return query.asList().toArray(NULL_ARRAY);
  }

  public static TransientSidefireRadarReading[] getRange(String unitID, long startDate, long stopDate) {
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("unitID =", unitID);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    query.order("-date");

    return query.asList().toArray(NULL_ARRAY);
  }

  public static ArrayList<Integer> getAvailableLanes(String unitID) {
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("unitID =", unitID);
    query.order("-date");
    FindOptions options = new FindOptions();
    options.limit(1);
    options.readPreference(ReadPreference.nearest());    
    
    // The set drops repeated lane numbers, so lanes 1, 2, 2 yield two entries; the list's order
    // follows the set's iteration, not lane order.
    HashSet<Integer> availableLanes=new HashSet<Integer>();
    
    
    // Only the single newest reading is examined, so lanes seen only in older readings are not
    // listed; no reading gives an empty list.
    TransientSidefireRadarReading r=query.get(options);
    if(r!=null&&r.lanes!=null) {
      for(Lane lane:r.lanes) {
        availableLanes.add(lane.num);
      }
    }
    
    return new ArrayList<Integer>(availableLanes);
  }

  
  // Ascending date sort from startTimeInMillis onward; the caller must close the returned iterator
  // to release its cursor.
  public static MorphiaIterator<TransientSidefireRadarReading, TransientSidefireRadarReading> getTransientIteratorOldestToNewest(String unitID, long startTimeInMillis) {
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientSidefireRadarReading.class);
    query.filter("unitID", unitID);
    query.filter("date >=", startTimeInMillis);
    query.order("date");
    FindOptions options = new FindOptions();
    options.readPreference(ReadPreference.nearest());

    return query.fetch(options);
  }  

  public static void reapOldData() {
    // 1209600000 ms equals fourteen days; the strict less-than filter below keeps a reading dated
    // exactly that long ago.
    long reap_date = System.currentTimeMillis() - 1209600000L; // 14 DAYS
    Log.info(LOG_ID, "Reaping sidefire radar data older than %tc", reap_date);

    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("date <", reap_date);

    DeleteOptions options = new DeleteOptions();
    options.writeConcern(WriteConcern.W1);

    // W1 waits for one member's acknowledgement; the delete result is not read, so the log line
    // gives no count.
    SolarNetServer.getSmartzoneMorphiaDS().delete(query, options);
    Log.info(LOG_ID, "Done reaping sidefire radar data.");
  }

  @Override
  public String toString() {
    // Each lane prints via Lane.toString; Arrays.asList wraps the whole list as one element, so
    // the output shows nested brackets.
    return String.format("{%s (%tc)/%d %s}", unitID, date, timePeriod,Arrays.asList(lanes));
  }

  @SuppressWarnings("resource")
  public static ArrayList<String> getCSVData(String unitID, long startDate, long stopDate, TimeZone timezone) {
    ArrayList<String> lines = new ArrayList<String>();
    Calendar c = Calendar.getInstance(timezone);
    Query<TransientSidefireRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS()
        .createQuery(TransientSidefireRadarReading.class);
    query.filter("unitID =", unitID);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    // Rows come out newest first.
    query.order("-date");
    
    StringBuilder sb = new StringBuilder();
    sb.append("Date,Time");
    // Header always lists lanes 1 to 10 with nine columns each, giving 2 + 90 = 92 columns.
    for(int i=0;i<10;i++) {
      String lane=",Lane "+(i+1)+" ";
      sb.append(lane);sb.append("Average Speed");
      sb.append(lane);sb.append("85th Percentile Speed");
      sb.append(lane);sb.append("Volume");
      sb.append(lane);sb.append("Occupancy");
      sb.append(lane);sb.append("Gap");
      sb.append(lane);sb.append("Class 1 Vehicle Count");
      sb.append(lane);sb.append("Class 2 Vehicle Count");
      sb.append(lane);sb.append("Class 3 Vehicle Count");
      sb.append(lane);sb.append("Class 4 Vehicle Count");
    }
    lines.add(sb.toString());
    FindOptions options = new FindOptions();
    options.readPreference(ReadPreference.nearest());

    // Each row has date, time and nine values per stored lane in list order, so a reading with
    // three lanes gives 2 + 27 = 29 fields.
    for (TransientSidefireRadarReading r : query.fetch(options)) {
      StringBuilder b=new StringBuilder();
      c.setTimeInMillis(r.date);
      // Calendar.MONTH is zero-based, hence the +1; hour and minute are not zero-padded, so 09:05
      // prints as 9:5.
      b.append(c.get(Calendar.MONTH)+1);
      b.append("/");
      b.append(c.get(Calendar.DAY_OF_MONTH));
      b.append("/");
      b.append(c.get(Calendar.YEAR));
      
      b.append(",");
      
      b.append(c.get(Calendar.HOUR_OF_DAY));
      b.append(":");
      b.append(c.get(Calendar.MINUTE));
      
      // A null lane list leaves the row with only date and time.
      if(r.lanes!=null) {
        for(Lane l:r.lanes) {
          b.append(",");
          b.append(l.speed_avg);
          b.append(",");
          b.append(l.speed_85);
          b.append(",");
          b.append(l.volume);
          b.append(",");
          b.append(l.occupancy);
          b.append(",");
          b.append(l.gap);
          b.append(",");
          b.append(l.c1count);
          b.append(",");
          b.append(l.c2count);
          b.append(",");
          b.append(l.c3count);
          b.append(",");
          b.append(l.c4count);
        }
      }
      lines.add(b.toString());
    }

    return lines;
  }

  // Per-lane statistics embedded in each reading; the public no-argument constructor lets Morphia
  // create instances when loading.
  public static class Lane {
    public int num;
    public int speed_avg;
    public int speed_85;
    public int volume;
    public double occupancy;
    public double gap;
    public int c1count, c2count, c3count, c4count;

    public Lane() {

    }

    public Lane(int num, int speed_avg, int speed_85, int volume, double occupancy, double gap, int c1count, int c2count,
        int c3count, int c4count) {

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

    @Override
    public String toString() {
      // %.2f rounds occupancy and gap to two decimals, so occupancy 0.1234 prints as 0.12.
      return String.format("{lane(%d): %d / %d / %d / %.2f / %.2f / %d / %d / %d / %d}", num, speed_avg, speed_85, volume,
          occupancy, gap, c1count, c2count, c3count, c4count);
    }
  }

}
