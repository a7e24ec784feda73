package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
 * A released software version (tag "TRAFIX" for sign controllers). The upgrade package itself is
 * the file upgrades/upgrade_&lt;from&gt;_to_&lt;to&gt;.stu; this record says when it was released and
 * how urgent it is.
 */
@Entity(noClassnameStored=true)
public class Upgrade
{
   @Id
   public ObjectId id;

   @Indexed
   public String tag;

   public String version;

   public long releaseDate;

   public boolean critical;

   public boolean important;
}
