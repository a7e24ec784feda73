package com.seltanex.solarnet;

import com.seltanex.commandcenter.UnitData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;

/**
 * Each index leads with organization and ends with date, so queries should filter by organization
 * first.
 */
@Entity("logs")
@Indexes(
   { 
      @Index(fields = {@Field("organization"), @Field("date")}),
      @Index(fields = {@Field("organization"), @Field("account"), @Field("date")}),
      @Index(fields = {@Field("organization"), @Field("tag"), @Field("date")}),
      @Index(fields = {@Field("organization"), @Field("unit"), @Field("date")})
    }
 )
public class LogEntry
{
   // Tag strings
   public static final String TAG_SOLARNET = "solarnet";
   public static final String TAG_ADMIN = "admin";
   public static final String TAG_MESSAGE = "message";
   public static final String TAG_SCHEDULE = "schedule";
   public static final String TAG_CONFIG = "config";
   public static final String TAG_LIBRARY = "library";
   public static final String TAG_UNIT = "unit";
   
   @Id
   public ObjectId id;
   
   @Indexed
   public long date;
   
   // Stored as an ObjectId, while the name lookup in fillInNames uses the string accountID.
   public ObjectId organization;   
   public ObjectId account;
   
   public String accountID;
   
   public String tag;
   public String message;
   public String unit;
   
   // Transient: not persisted; filled in only by fillInNames.
   public transient UnitData unitData = null;
   public transient String accountName = null;
   
   // Either map may be null, and that lookup is then skipped. An account name is looked up only
   // when account is set.
   public void fillInNames(Map<String, String> accounts, HashMap<String, UnitData> unit_map)
   {
      if(account != null && accounts != null)
      {
         // If we have the map, set up the account name.
         accountName = accounts.get(accountID);
      }
      
      if(unit_map != null)
      {
         // If we have the map, set up the unit data.
         unitData = unit_map.get(unit);
      }
   }

   /**
    * Convenience method: to produce a non-html String suitable for printing to the console.
    * 
    * @param accounts Map from account ID to its name.
    * @param unit_map Map to look up the unit data.
    * @return the println-able String.
    */
   public String toString(Map<String, String> accounts, HashMap<String, UnitData> unit_map)
   {
      fillInNames(accounts, unit_map);
      // Fills the names in on this entry, which toString() then keeps using on later calls.
      return toString();
   }
   
   @Override
   public String toString()
   {
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(date);
      String acct_text = accountName;
      if(acct_text != null)
      {
         acct_text = "<" + acct_text + ">";
      }
      else
      {
         acct_text = "";
      }
      // Prints "N/A" when no unit data was found; an empty string replaces a missing account name.
      return String.format("%tF %tR [%s] %s %s", c, c, (unitData != null)?unitData.id:"N/A", acct_text, message);
   }
}
