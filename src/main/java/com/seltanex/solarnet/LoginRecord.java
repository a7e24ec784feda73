package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.net.InetAddress;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * A successful client login: who logged in, from where and when.
 */
@Entity(noClassnameStored=true)
public class LoginRecord
{
   private static final String LOG_ID = "LOGIN_RECORD";

   @Id
   public ObjectId id;

   @Indexed
   public String organizationID;

   public ObjectId accountID;

   public String username;

   public String address;

   @Indexed
   public long date;

   public LoginRecord() {}

   public LoginRecord(UserAccount account, InetAddress from)
   {
      this.organizationID = account.organizationID;
      this.accountID = account.id;
      this.username = account.username;
      this.address = from != null ? from.getHostAddress() : null;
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
