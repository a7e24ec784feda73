package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

/**
 * One daily average battery voltage of a unit. At most one record per unit and date; the unit's
 * battery history and projected runtime are computed from these.
 */
@Entity(noClassnameStored=true)
@Indexes(@Index(fields={@Field("i"), @Field("d")}))
public class HistoricalBatteryVoltage
{
   public static final HistoricalBatteryVoltage[] NULL_ARRAY = new HistoricalBatteryVoltage[0];

   @Id
   public ObjectId id;

   @Property("i")
   public String unitID;

   @Property("d")
   public Date date;

   @Property("r")
   public double reading;

   public HistoricalBatteryVoltage() {}

   public HistoricalBatteryVoltage(String unitID, long date, double reading)
   {
      this.unitID = unitID;
      this.date = new Date(date);
      this.reading = reading;
   }

   /** The unit's daily averages dated at or after cutoff, oldest first. */
   public static HistoricalBatteryVoltage[] getReadings(String unitID, long cutoff)
   {
      ArrayList<HistoricalBatteryVoltage> r = new ArrayList<>();
      Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
      q.useReadPreference(ReadPreference.nearest());
      q.filter("i", unitID);
      q.filter("d >=", new Date(cutoff));
      q.order("d");
      for(HistoricalBatteryVoltage h : q.fetch())
         r.add(h);
      return r.toArray(NULL_ARRAY);
   }

   /** The record of the unit for exactly this date, or null. */
   public static HistoricalBatteryVoltage getReport(String unitID, long date)
   {
      Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
      q.useReadPreference(ReadPreference.primary());
      q.filter("i", unitID);
      q.filter("d", new Date(date));
      return q.get();
   }

   /** Date of the unit's newest daily average, 0 if it has none. */
   public static long getDateOfMostRecentReport(String unitID)
   {
      Query<HistoricalBatteryVoltage> q = SolarNetServer.getMorphiaDS().createQuery(HistoricalBatteryVoltage.class);
      q.useReadPreference(ReadPreference.primary());
      q.filter("i", unitID);
      q.order("-d");
      HistoricalBatteryVoltage r = q.get();
      return r == null || r.date == null ? 0 : r.date.getTime();
   }

   public void save()
   {
      SolarNetServer.getMorphiaDS().save(this, WriteConcern.ACKNOWLEDGED);
   }
}
