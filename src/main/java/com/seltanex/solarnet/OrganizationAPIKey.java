package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * An API key an organization hands out to an outside party; "TxDOT" keys open the organization's
 * XML feed on the OrganizationXMLServer.
 */
@Entity(noClassnameStored=true)
public class OrganizationAPIKey
{
   public static final String TYPE_TXDOT = "TxDOT";

   @Id
   public ObjectId id;

   @Indexed
   public String organizationID;

   public String type;

   public String key;

   /** The organization's TxDOT key, or null if it has none. */
   public static String getTxDOTKey(String organizationID)
   {
      Query<OrganizationAPIKey> q = SolarNetServer.getMorphiaDS().createQuery(OrganizationAPIKey.class);
      q.filter("organizationID", organizationID);
      q.filter("type", TYPE_TXDOT);
      OrganizationAPIKey k = q.get();
      return k != null ? k.key : null;
   }
}
