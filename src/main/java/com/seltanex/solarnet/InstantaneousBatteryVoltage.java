/*
 * Stores timestamped battery voltage readings per unit in MongoDB through the shared Morphia
 * datastore. It reads them back as a date-ordered series, a single exact-date report, the latest
 * report date, or a bounded min/max pair. Each document holds the unit ID in field "i", the date
 * in "d" and the voltage in "r". Both compound indexes pair "i" with "d", so per-unit date queries
 * can use them. reapOldData deletes every reading older than three days across all units.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

@Entity(noClassnameStored=true)
@Indexes(
   {
      @Index(fields={@Field("i"), @Field(value="d", type=IndexType.DESC)}),
      @Index(fields={@Field("i"), @Field(value="d", type=IndexType.ASC)})
   })
public class InstantaneousBatteryVoltage
{
   // Shared empty array passed to toArray, so getReadings needs no new zero-length array on each
   // call.
   public static final InstantaneousBatteryVoltage[] NULL_ARRAY = new InstantaneousBatteryVoltage[0];

   private static final String LOG_ID = "BATTERY_HISTORY";

   @Id
   public ObjectId id;

   @Property("i")
   public String unitID;

   @Indexed
   @Property("d")
   public long date;

   @Property("r")
   public double reading;

   public InstantaneousBatteryVoltage() {}

   public InstantaneousBatteryVoltage(String id, long date, double volts)
   {
      this.unitID = id;
      this.date = date;
      this.reading = volts;
   }
   
   // Returns the unit's readings dated at or after cutoff (inclusive), oldest first, or an empty
   // array when none match. When primaryRequired is true the query reads from the primary;
   // otherwise it reads from the nearest member, which can lag recent writes.
   public static InstantaneousBatteryVoltage[] getReadings(String unitID, long cutoff, boolean primaryRequired)
   {
      ArrayList<InstantaneousBatteryVoltage> r = new ArrayList<InstantaneousBatteryVoltage>();
      Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
      q.useReadPreference(primaryRequired ? ReadPreference.primary() : ReadPreference.nearest());
      q.filter("i", unitID);
      q.filter("d >=", cutoff);
      q.order("d");
      for (InstantaneousBatteryVoltage d : q.fetch())
      {
         r.add(d);
      }
      return r.toArray(NULL_ARRAY);
   }

   public static InstantaneousBatteryVoltage getReport(String unitID, long date)
   {
      Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
      q.useReadPreference(ReadPreference.primary());
      q.filter("i", unitID);
      q.filter("d", date);
      q.limit(1);
      // Matches the date exactly and returns null when no reading for that unit has that date.
      return q.get();
   }

   public static long getDateOfMostRecentReport(String unitID)
   {
      Query<InstantaneousBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
      q.useReadPreference(ReadPreference.primary());
      q.filter("i", unitID);
      // Sorting by descending date with a limit of 1 yields the newest reading; the method returns
      // 0 when the unit has none.
      q.order("-d");
      q.limit(1);

      InstantaneousBatteryVoltage r = q.get();
      if(r == null)
      {
         return 0;
      }
      return r.date;
   }

   public static double[] getMinAndMaxReadings(String unitID, long date)
   {
      Query<InstantaneousBatteryVoltage> query = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);
      query.filter("i", unitID);
      query.filter("d >=", date);
      query.useReadPreference(ReadPreference.nearest());
      // min starts above and max below any counted reading, and only values under 40 can raise max
      // while only values over 6 can lower min. Example: readings 12.5, 45 and 5 give {12.5,
      // 12.5}. If no reading qualifies, the result stays {1000, 0}.
      double min = 1000;
      double max = 0;
      for (InstantaneousBatteryVoltage b : query.fetch())
      {
         if (b.reading > max && b.reading < 40)
            max = b.reading;
         if (b.reading < min && b.reading > 6)
            min = b.reading;
      }
      return new double[] { min, max };
   }

   public void save()
   {
      SolarNetServer.getMorphiaDS().save(this, WriteConcern.ACKNOWLEDGED);
   }

   public static void reapOldData()
   {
      // Division binds before subtraction: 30*24*60*60*1000 = 2,592,000,000 ms, and divided by 10
      // that is 259,200,000 ms before now.
      long reap_date = System.currentTimeMillis() - 30*24*60*60*1000L/10; // 3 days
      Log.info(LOG_ID, "Reaping Instaneous Battery Voltage Data older than %tc", reap_date);

      Query<InstantaneousBatteryVoltage> query = SolarNetServer.getMorphiaDS().createQuery(InstantaneousBatteryVoltage.class);      
      query.filter("d <", reap_date);
      SolarNetServer.getMorphiaDS().delete(query);

      Log.info(LOG_ID, "Done reading Instantaneous Battery Voltage data.");
   }
}
