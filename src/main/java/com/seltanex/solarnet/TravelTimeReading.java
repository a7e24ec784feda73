/*
 * Persists travel-time readings for a device pair in MongoDB through Morphia and reads them back
 * by pairID, newest first, as either the latest document or all documents in an inclusive date
 * window. When the ID carries the fixed demo prefix, both lookups first pass it through
 * getReadingForDemoSensor, so longer demo IDs share the readings of their 18-character stem.
 * reapOldData deletes documents dated before a clock-based cutoff.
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

@Entity
@Indexes(@Index(fields = {@Field("unitID"),@Field(value="date", type=IndexType.DESC)}))
public class TravelTimeReading extends ItsSensorReading {

  private static final String LOG_ID = "TravelTimeReading";
  private static final TravelTimeReading[] NULL_ARRAY = new TravelTimeReading[0];

  @Id
  ObjectId id;

  public String pairID;
  public String name;
  
  public int fromDeviceID;
  public int toDeviceID;
  // Both default to -1, which getValue and toString return unchanged when a reading never set
  // them.
  public int speedKPH = -1;
  public double travelTime = -1;
  
  @Override
  public double getValue(int readingType) {
    // Only code 5 is mapped; every other code gets the marker below.
    switch (readingType) {
      case 5:
        return travelTime;
    }
    
    // marker for an unsupported reading type
    return -2.290229E07;
  }
  
  public void save() {
    SolarNetServer.getMorphiaDS().save(this);
  }

  public static TravelTimeReading getMostRecentReading(String pairID) {
    // The prefix is 13 characters, so only IDs longer than 18 are cut: a 20-character demo ID
    // keeps its first 18 characters.
    if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18) {
      pairID = getReadingForDemoSensor(pairID);
    }
    
    Query<TravelTimeReading> query = SolarNetServer.getMorphiaDS().createQuery(TravelTimeReading.class);
    query.filter("pairID =", pairID);
    query.order("-date");

    FindOptions options = new FindOptions();
    options.limit(1);
    
    // Returns null when no document has this pairID.
    return query.get(options);
  }

  public static TravelTimeReading[] getRange(String pairID, long startDate, long stopDate) {
    if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18) {
      pairID = getReadingForDemoSensor(pairID);
    }
    
    Query<TravelTimeReading> query = SolarNetServer.getMorphiaDS().createQuery(TravelTimeReading.class);
    query.filter("pairID =", pairID);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    query.order("-date");
    
    // Unlike the radar classes, no read preference is set here, so the driver default applies.
    return query.asList().toArray(NULL_ARRAY);
  }

  private static String getReadingForDemoSensor(String pairID) {
    return pairID.substring(0,18);
  }
  
  /****************************************
   * Class Methods
   ****************************************/

  /** Reduce the amount of data we keep overall by removing readings older than 2 weeks.
   */
  public static void reapOldData() {
    long reap_date = System.currentTimeMillis() - 1209600000L; // 2 weeks
    Log.info(LOG_ID, "Reaping travel time reading data older than %tc", reap_date);
    Query<TravelTimeReading> query = SolarNetServer.getMorphiaDS().createQuery(TravelTimeReading.class);
    query.filter("date <", reap_date);
    SolarNetServer.getMorphiaDS().delete(query);
    Log.info(LOG_ID, "Done reaping travel time reading data.");
  }

  @Override
  public String toString() {
    return String.format("{%s: (%tc) [%s-%s] %d/%.2f", name, date, fromDeviceID, toDeviceID, speedKPH, travelTime);
  }

}
