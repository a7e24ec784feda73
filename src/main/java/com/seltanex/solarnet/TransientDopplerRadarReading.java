/*
 * Maps one Doppler radar summary, with average and quartile speeds plus an estimated vehicle count
 * over a time period, to a MongoDB document tied to the inherited unitID and date. Readings are
 * written with save, read back newest first by date range or as the latest one, streamed oldest
 * first through an iterator, and exported as CSV lines in a caller's time zone. They are deleted
 * per unit by removeReadings or, once older than fourteen days, by reapOldData. The three indexes
 * cover the unit filter, the unit filter with newest-first date sort, and the date-only range and
 * reap queries.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Calendar;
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
 * This class is part of the "Transient Sensor Reading" database system which
 * is used for all sensor data readings that we don't want to preserve forever.
 */
@Entity(noClassnameStored = true)
@Indexes({@Index(fields = @Field("unitID"))                                                                ,
          @Index(fields = {@Field("unitID"), @Field(value="date", type=IndexType.DESC)})                   ,
          @Index(fields = @Field(value="date", type=IndexType.DESC))})
public class TransientDopplerRadarReading extends ItsUnitSensorReading {
  
  // Zero-length array handed to toArray so query results come back as a typed array.
  private static final TransientDopplerRadarReading[] NULL_ARRAY = new TransientDopplerRadarReading[0];
  private static final String LOG_ID = "TransientDopplerRadarReading";
  
  // Left null before the first save so the ObjectId is generated then; it is never read here,
  // hence the warning suppression.
  @SuppressWarnings("unused")
  @Id
  ObjectId      id;
  
  public int    timePeriod;

  public int    average;
  public int    bottomQuartile;
  public int    topQuartile;
  public int    count;


  public boolean trafficStopped = false;

  @Override
  public double getValue(int readingType) {
    // Maps reading-type codes to fields: 0 is average, 6 bottom quartile, 7 top quartile, 8 count;
    // any other code gets the fixed fallback value below.
    switch (readingType) {
      case 0: return average;
      case 6: return bottomQuartile;
      case 7: return topQuartile;
      case 8: return count;
      default: return -2.290229E07;
    }
  }

  // Deletes every reading of the given unit in one call, matched on unitID.
  public static void removeReadings(String id) {
    // This will require that the collection has the proper indexes set
    Query<TransientDopplerRadarReading> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class).filter("unitID",id);
    SolarNetServer.getSmartzoneMorphiaDS().delete(q);
  }

  public void save() {
    SolarNetServer.getSmartzoneMorphiaDS().save(this);
  }
  
  public static TransientDopplerRadarReading getMostRecentReading(String unitID) {
    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);    
    query.filter("unitID =", unitID);
    // Sorting newest first with a limit of 1 gives the latest reading, or null when the unit has
    // none.
    query.order("-date");
    
    FindOptions options = new FindOptions();
    options.limit(1);
    options.readPreference(ReadPreference.nearest());
    
    return query.get(options);    
  }
  
  public static TransientDopplerRadarReading[] getRange(long startDate, long stopDate) {
    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);    
    // Both bounds are inclusive; if startDate is after stopDate nothing matches and an empty array
    // is returned.
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    query.order("-date");
    FindOptions options = new FindOptions();    
    options.readPreference(ReadPreference.nearest());
    
    return query.asList(options).toArray(NULL_ARRAY);
  }
  
  public static TransientDopplerRadarReading[] getRange(String unitID, long startDate, long stopDate) {
    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);    
    query.filter("unitID =", unitID);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    query.order("-date");
    FindOptions options = new FindOptions();
    options.readPreference(ReadPreference.nearest());
    
    return query.asList(options).toArray(NULL_ARRAY);
  }

  // Ascending date sort streams readings from startTimeInMillis onward; the returned
  // MorphiaIterator holds an open cursor that the caller must close.
  public static MorphiaIterator<TransientDopplerRadarReading, TransientDopplerRadarReading> getTransientIteratorOldestToNewest(String unitID, long startTimeInMillis) {
    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);
    query.filter("unitID", unitID);
    query.filter("date >=", startTimeInMillis);
    query.order("date");
    FindOptions options = new FindOptions();
    options.readPreference(ReadPreference.nearest());

    return query.fetch(options);
  }
  

  public static void reapOldData() {
    // 1209600000 ms equals 14 × 86,400,000, and the filter below is strictly less-than, so a
    // reading dated exactly fourteen days ago is kept.
    long reap_date = System.currentTimeMillis() - 1209600000L; // 14 DAYS
    Log.info(LOG_ID,"Reaping transient radar data older than %tc",reap_date);

    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);
    query.filter("date <", reap_date);
    
    DeleteOptions options = new DeleteOptions();
    // W1 waits for acknowledgement from one member, so getN below reports the number of documents
    // that member deleted.
    options.writeConcern(WriteConcern.W1);
    
    WriteResult ret = SolarNetServer.getSmartzoneMorphiaDS().delete(query, options);
    Log.info(LOG_ID,"Done reaping transient radar data. (deleted %d objects)",ret.getN());
  }

  @Override
  public String toString() {
    // For unit U1 with count 40, bottom quartile 35, average 44 and top quartile 52 this prints
    // {U1: (date)/period, [40] 35 / 44 / 52}, with the date formatted by %tc.
    return String.format("{%s: (%tc)/%d, [%d] %d / %d / %d}",
                         unitID,
                         date, 
                         timePeriod,
                         count,
                         bottomQuartile,average,topQuartile);
  }

  @SuppressWarnings("resource")
  public static ArrayList<String> getCSVData(String unitID,long startDate,long stopDate,TimeZone timezone)
  {
    ArrayList<String> lines=new ArrayList<String>();
    
    // Header columns match, in order, the six fields appended to each row below.
    lines.add("Date,Time,Average Speed,Bottom Quartile Speed,Top Quartile Speed,Estimated Vehicle Count");

    Query<TransientDopplerRadarReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientDopplerRadarReading.class);
    query.filter("unitID =", unitID);
    query.filter("date >=", startDate);
    query.filter("date <=", stopDate);
    // Rows come out newest first.
    query.order("-date");
    FindOptions options = new FindOptions();    
    options.readPreference(ReadPreference.nearest());

    // One Calendar is reused for every row; each row resets it with setTimeInMillis, so date
    // fields are read in the caller's time zone.
    Calendar c=Calendar.getInstance(timezone);
    
    for (TransientDopplerRadarReading r : query.fetch(options)) {
      StringBuilder b=new StringBuilder();
      c.setTimeInMillis(r.date);
      // Calendar.MONTH is zero-based, hence the +1; hour and minute are appended without zero
      // padding, so 09:05 prints as 9:5.
      b.append(c.get(Calendar.MONTH)+1);
      b.append("/");
      b.append(c.get(Calendar.DAY_OF_MONTH));
      b.append("/");
      b.append(c.get(Calendar.YEAR));
      
      b.append(",");
      
      b.append(c.get(Calendar.HOUR_OF_DAY));
      b.append(":");
      b.append(c.get(Calendar.MINUTE));
      
      b.append(",");
      b.append(r.average);
      b.append(",");
      b.append(r.bottomQuartile);
      b.append(",");
      b.append(r.topQuartile);
      b.append(",");
      b.append(r.count);
      lines.add(b.toString());
    }
    
    return lines;
  }

}
