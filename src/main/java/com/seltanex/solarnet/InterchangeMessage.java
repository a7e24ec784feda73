/*
 * Maps a unit status document in the "track" collection: flags, position, voltage, network state
 * and an optional embedded arrowboard sub-document. The solarnet_* fields track receipt and
 * processing, and the indexes pairing solarnet_processed with timestamp or receipt date serve
 * queries over processed or unprocessed messages. equals and hashCode both rest on serial and
 * timestamp, so two messages from the same unit at the same time count as equal. reapOldData
 * deletes processed messages received more than 120 days ago.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity(value = "track", noClassnameStored = true)
@Indexes({
   @Index(fields = {@Field("solarnet_processed"), @Field("timestamp")}),
   @Index(fields = {@Field("solarnet_processed"), @Field("solarnet_dateReceived")})
})
public class InterchangeMessage
{
   final static private String LOG_ID = null;
   
   @Id
   ObjectId id;

   @Indexed
   public boolean solarnet_processed = false;

   @Indexed
   public long solarnet_dateProcessed;

   public long solarnet_dateReceived;

   // Unique index: the database rejects a second document with an equal solarnet_uniqueID.
   @Indexed(unique = true)
   public String solarnet_uniqueID;

   public String command_center_organization;

   public String solartrak_name;
   public String solartrak_icon_url;
   public String solartrak_history_url;
   public ArrayList<String> solartrak_statuses;
   public double solartrak_engine_hours;
   public double solartrak_mileage;
   public String traffic_sensor;

   @Indexed
   public String serial;

   public String address;
   public double timestamp;
   public boolean commloss;
   public boolean disconnect;
   public boolean pos_valid;
   public long pos_timestamp;
   public double pos_longitude;
   public double pos_latitude;
   public double voltage;
   public boolean messageboard;
   public boolean is_arrowboard;
   public String wan_id;
   public boolean ethernet_carrier;
   public boolean ethernet_partner_found;
   public int sats;
   public int gps_strength;
   public int wan_rssi;
   public String wan_state;
   public boolean power_failure;

   @Embedded
   public Arrowboard arrowboard;

   // Embedded arrowboard state; the field may be null, and toString checks for that before reading
   // it.
   @Embedded
   public static class Arrowboard
   {
      public boolean valid;
      public int arrow;
      public int intensity;
      public int power;
      public boolean solar;
      public int lamps;
      public boolean has_ems;

      public double battery_voltage;
      public double battery_wattage;
      public double solar_voltage;
      public double solar_amperage;
      public double solar_wattage;
      public double solar_ok;
      public double charging;
      public int photocell;
   }

   public GpsPosition getPosition()
   {
      // A valid fix returns the stored latitude and longitude with 300 as the third argument;
      // otherwise the method returns fixed coordinates (-512, -512) with 9.99999999999E11.
      if (pos_valid)
         return new GpsPosition(pos_latitude, pos_longitude, 300);

      return new GpsPosition(-512, -512, 9.99999999999E11);
   }

   public String toString()
   {
      return "{" + serial + ", " + commloss + ", " + pos_valid + ": (" + pos_latitude + "," + pos_longitude + "), "
            + voltage + "V, " + ((messageboard) ? "message board" : "not message board")
            + ((arrowboard != null) ? "{" + ((arrowboard.valid) ? "valid" : "invalid") + ", " + arrowboard.arrow + ", "
                  + arrowboard.intensity + ", " + arrowboard.power + ", " + arrowboard.solar + arrowboard.lamps + "}"
                  : "")
            + "}";
   }

   public int hashCode()
   {
      // The double timestamp is truncated to int before the XOR, so timestamps that differ only in
      // their fraction share a hash code. Messages equal under equals always hash alike.
      return serial.hashCode() ^ ((int) timestamp);
   }

   public boolean equals(Object other)
   {
      if (!(other instanceof InterchangeMessage))
         return false;
      InterchangeMessage o = (InterchangeMessage) other;
      return timestamp == o.timestamp && serial.equals(o.serial);
   }

   public static void reapOldData()
   {
      // 120*24*60*60 = 10,368,000 fits in int, and the final 1000L makes the last multiply a long
      // one, since 10,368,000,000 exceeds int range. Only messages already marked processed are
      // deleted.
      long reap_date = System.currentTimeMillis() - 120 * 24 * 60 * 60 * 1000L; 
      // 120 days
      Log.info(LOG_ID, "Reaping Interchange Messages older than %tc", reap_date);

      Query<InterchangeMessage> query = SolarNetServer.getMorphiaDS().createQuery(InterchangeMessage.class);
      query.filter("solarnet_processed =", true);
      query.filter("solarnet_dateReceived <", reap_date);
      query.limit(65536);

      SolarNetServer.getMorphiaDS().delete(query);  
   }
}
