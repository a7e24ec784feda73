/*
 * Persists per-lane radar readings in MongoDB through Morphia, each with speed, volume, occupancy,
 * headway and four class counts. Queries filter by unitID and lane and sort newest first,
 * returning either the latest document or all documents in an inclusive date window.
 * getAvailableLanes lists the lanes a unit has data for, and reapOldData deletes documents dated
 * before a clock-based cutoff.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.ArrayList;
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

@Entity
@Indexes(@Index(fields = {@Field("unitID"),@Field(value="date", type=IndexType.DESC),@Field("lane")}))
public class WavetronixRadarReading extends ItsSensorReading {

  private static final WavetronixRadarReading[] NULL_ARRAY = new WavetronixRadarReading[0];
  private static final String LOG_ID = "WavetronixRadarReading";

  @Id 
  ObjectId id;
  
  /*********************************
   *   FIELDS
   *********************************/
  
  public String unitID;
  public int lane = 0;
 
  public int timePeriod;
  
  public int average;
  // The validity flags are stored alongside the values, but getValue and toString ignore them.
  public boolean isAverageSpeedValid;
  
  public int eightyFiveSpeed;
  public boolean isEightyFiveSpeedValid;
  
  public int volume;
  
  public double averageOccupancy;
  
  public double gap;        // average headway
  
  public boolean isLane;
  
  public int class1Count;
  public int class2Count;
  public int class3Count;
  public int class4Count;

 /*********************************
  *   METHODS
  *********************************/
  
  @Override
  public double getValue(int readingType) {
    // Seven codes are mapped: 0, 9 and 10 return average, volume and gap, and 11 to 14 return
    // class counts 1 to 4; eightyFiveSpeed and averageOccupancy have no code and fall to the
    // marker.
    switch (readingType) {
      case 0:
        return average;
      case 9:
        return volume;
      case 10:
        return gap;
      case 11:
        return class1Count;
      case 12:
        return class2Count;
      case 13:
        return class3Count;
      case 14:
        return class4Count;
    }
    
    // marker for an unsupported reading type
    return -2.290229E07;
  }
  
  public void save() {
    SolarNetServer.getMorphiaDS().save(this);
  }
  
  public static WavetronixRadarReading getMostRecentReading(String unitID, int lane) {
    Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
    query.filter("unitID =", unitID)
         .filter("lane", lane);
    query.order("-date");

    FindOptions options = new FindOptions();
    options.limit(1);
    
    // Returns null when the unit has no reading on this lane.
    return query.get(options);
  }

  public static WavetronixRadarReading[] getRange(String unitID, long startDate, long stopDate, int lane) {
    Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
    query.filter("unitID =", unitID);
    query.filter("lane", lane);
    query.filter("date >=", startDate);
    // Both bounds are inclusive; a reversed window yields the shared empty array.
    query.filter("date <=", stopDate);
    query.order("-date");
    
    return query.asList().toArray(NULL_ARRAY);
  }
  
  // CLASS METHODS

  
  public static ArrayList<Integer> getAvailableLanes(String unitID) {
    Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
    query.filter("unitID =", unitID);
    HashSet<Integer> availableLanes = new HashSet<Integer>();
    // Each reading of the unit is fetched and its lane added to the HashSet, which drops
    // duplicates: lanes 1, 2, 1 yield two entries in no guaranteed order, and an unknown unit
    // yields an empty list.
    for (WavetronixRadarReading r : query.asList()) {
      availableLanes.add(r.lane);
    }
    
    return new ArrayList<Integer>(availableLanes);
  }


  
  /** Reduce the amount of data we keep overall by removing readings older than 2 weeks.
   */
  public static void reapOldData() {
    long reap_date = System.currentTimeMillis() - 1209600000L; // 2 weeks
    Log.info(LOG_ID, "Reaping wavetronix radar data older than %tc", reap_date);
    Query<WavetronixRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(WavetronixRadarReading.class);
    // Unlike the other queries, no unitID filter is applied, so old readings of every unit and
    // lane are deleted.
    query.filter("date <", reap_date);
    SolarNetServer.getMorphiaDS().delete(query);
    Log.info(LOG_ID, "Done reaping wavetronix radar data.");
  }

  @Override
  public String toString() {
    return String.format("{%s lane(%d): (%tc)/%d, [%d] %d / %d / %.2f / %.2f / %d / %d / %d / %d}", unitID, lane, date, timePeriod, volume, 
        average, eightyFiveSpeed, averageOccupancy, gap, class1Count, class2Count, class3Count, class4Count);
  }



}
