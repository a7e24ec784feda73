package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * Why a unit lost its connection, evaluated once when the loss is noticed and deleted when the unit
 * reconnects. cause: 0 unknown, 1 poor cell signal, 2 ran out of energy.
 */
@Entity(noClassnameStored=true)
public class LostConnectionRecord
{
   private static final String LOG_ID = "LOST_CONNECTION";

   @Id
   public ObjectId id;

   @Indexed
   public String assetID;

   public long date;

   public int cause;

   public String explanation;

   /** The unit's record, or null if it has none. The master reads from the primary. */
   public static LostConnectionRecord getRecord(String assetID, boolean primary)
   {
      Query<LostConnectionRecord> q = SolarNetServer.getMorphiaDS().createQuery(LostConnectionRecord.class);
      q.useReadPreference(primary ? ReadPreference.primary() : ReadPreference.nearest());
      q.filter("assetID", assetID);
      return q.get();
   }

   public void save()
   {
      SolarNetServer.getMorphiaDS().save(this);
   }

   public void delete()
   {
      try
      {
         SolarNetServer.getMorphiaDS().delete(this);
      }
      catch(Exception | Error ex)
      {
         Log.warn(LOG_ID, ex);
      }
   }
}
