package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgClientDetails;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The details a client reports about itself after logging in (mode, version, user), stored as
 * received together with the time of the report.
 */
@Entity(noClassnameStored=true)
public class ClientDetailRecord
{
   private static final String LOG_ID = "CLIENT_DETAILS";

   @Id
   public ObjectId id;

   public long date;

   @Embedded
   public MsgClientDetails details;

   public ClientDetailRecord() {}

   public ClientDetailRecord(MsgClientDetails details)
   {
      this.details = details;
      this.date = System.currentTimeMillis();
   }

   public void save()
   {
      try
      {
         SolarNetServer.getMorphiaDS().save(this);
      }
      catch(Exception | Error ex)
      {
         Log.warn(LOG_ID, ex);
      }
   }
}
