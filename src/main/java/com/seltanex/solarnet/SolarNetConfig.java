package com.seltanex.solarnet;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Reference;

/**
 * The server-wide configuration: a single document with the id "config".
 */
@Entity
public class SolarNetConfig
{
   @Id
   public String id = "config";

   /** The reference message library offered to every organization. */
   @Reference
   public SolarNetLibrary referenceLibrary;

   /** Creates and stores the configuration document of a new database. */
   public static SolarNetConfig createConfig(Datastore ds)
   {
      SolarNetConfig c = new SolarNetConfig();
      c.referenceLibrary = SolarNetLibrary.getNewLibrary("Reference");
      ds.save(c);
      return c;
   }
}
