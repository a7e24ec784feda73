package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * One published version of the terms of service. The Command Center terms and the SmartZone terms
 * are kept apart; the newest publication of each kind is the one users must agree to.
 */
@Entity(noClassnameStored=true)
public class TermsAndConditions
{
   private static final String LOG_ID = "TERMS";

   @Id
   public ObjectId id;

   @Indexed
   public long publicationDate;

   public boolean smartzone;

   public String terms;

   /** The newest terms of the given kind, or null if none were ever published. */
   public static TermsAndConditions getLatest(boolean smartzone)
   {
      Query<TermsAndConditions> q = SolarNetServer.getMorphiaDS().createQuery(TermsAndConditions.class);
      q.useReadPreference(ReadPreference.primary());
      q.filter("smartzone", smartzone);
      q.order("-publicationDate");
      return q.get();
   }

   /** Publishes new terms of the given kind, dated now; users have to agree to them again. */
   public static void setTerms(String terms, boolean smartzone)
   {
      TermsAndConditions t = new TermsAndConditions();
      t.terms = terms;
      t.smartzone = smartzone;
      t.publicationDate = System.currentTimeMillis();
      SolarNetServer.getMorphiaDS().save(t);
      Log.info(LOG_ID, "Published new %s terms and conditions.", smartzone ? "SmartZone" : "Command Center");
   }
}
