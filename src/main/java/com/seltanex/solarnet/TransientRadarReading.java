/*
 * Persists aggregate radar readings per unit in MongoDB through Morphia, using the datastore from
 * SolarNetServer.getMorphiaDS(). save() writes an instance, and the static queries read readings
 * back by unitID, newest first, as either the latest document or all documents in an inclusive
 * date window. getValue exposes selected fields by integer reading type, and reapOldData deletes
 * documents dated before a cutoff taken from the current clock.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteResult;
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

/** Holds temporary radar readings. Readings older than two weeks are periodically removed from the database.
 */
@Entity
@Indexes(@Index(fields = {@Field("unitID"),@Field(value="date", type=IndexType.DESC)}))
public class TransientRadarReading extends ItsSensorReading {

  private static final TransientRadarReading[] NULL_ARRAY = new TransientRadarReading[0];
  private static final String LOG_ID = "TransientRadarReading";

  @Id
  ObjectId id;
  
  /*********************************
   *  FIELDS
   *********************************/
  
  public String unitID;
  int lane = 0;
  
  public int timePeriod;
  public int average;
  public int bottomQuartile;
  public int topQuartile;
  public int count;
  
  /*********************************
   *  METHODS
   *********************************/
  
  @Override
  public double getValue(int readingType) {
    // Only codes 0, 8, 7 and 6 are mapped, each int widened to double; any other code reaches the
    // marker below.
    switch (readingType) {
      case 0:
        return average;
      case 8:
        return count;
      case 7:
        return topQuartile;
      case 6:
        return bottomQuartile;
    }
    
    // marker for an unsupported reading type
    return -2.290229E07;
  }
  
  public void save() {
    SolarNetServer.getMorphiaDS().save(this);
  }

  public static TransientRadarReading getMostRecentReading(String unitID) {
    Query<TransientRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class);
    query.filter("unitID =", unitID);
    // Descending date order with a limit of one makes the single result the latest reading, or
    // null when the unit has none.
    query.order("-date");

    FindOptions options = new FindOptions();
    options.limit(1);
    // The nearest read preference may serve the read from a lagging replica, so a reading saved
    // moments ago can be missing.
    options.readPreference(ReadPreference.nearest());
    
    return query.get(options);
  }

  public static TransientRadarReading[] getRange(String unitID, long startDate, long stopDate) {
    Query<TransientRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class);
    query.filter("unitID =", unitID);
    query.filter("date >=", startDate);
    // Both bounds are inclusive; if startDate exceeds stopDate nothing matches and the shared
    // empty array is returned.
    query.filter("date <=", stopDate);
    query.order("-date");
    
    FindOptions options = new FindOptions();
    options.readPreference(ReadPreference.nearest());
    
    return query.asList(options).toArray(NULL_ARRAY);
  }

  // CLASS METHODS

  /** Remove completely any temporary data ("transient data") older than a fixed time.
   * All temporary data older than this time period will be dropped from the database.
   */
  public static void reapOldData() {
    long reap_date = System.currentTimeMillis() - 1209600000L; // 2 weeks
    Log.info(LOG_ID, "Reaping transient radar data older than %tc", reap_date);
    Query<TransientRadarReading> query = SolarNetServer.getMorphiaDS().createQuery(TransientRadarReading.class);
    // Strict less-than keeps a document dated exactly at the cutoff.
    query.filter("date <", reap_date);
    WriteResult ret =SolarNetServer.getMorphiaDS().delete(query);
    // getN is the count of documents removed, zero when none were old enough.
    Log.info(LOG_ID,"Done reaping transient radar data. (deleted %d objects)",ret.getN());
  }

  @Override
  public String toString() {
    return String.format("{%s: (%tc)/%d, [%d] %d / %d / %d}", unitID, date, timePeriod, count, bottomQuartile,
        average, topQuartile);
  }
}
