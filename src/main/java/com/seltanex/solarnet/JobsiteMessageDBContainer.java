/*
 * Persists jobsite messages in the Smartzone datastore, one document per organization and jobsite,
 * with organizationID + "::::" + jobsiteID as the _id. Storing, single lookup and single removal
 * all rebuild that key the same way. Per-organization listing and bulk removal match the indexed
 * organizationID field instead. Most reads go to the primary, so a jobsite stored a moment earlier
 * is seen; getAllJobsites reads from the nearest member.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored=true)
public class JobsiteMessageDBContainer
{
   @Id
   public String mongoID;
   
   @Indexed
   public String organizationID;
   
   public MsgJobsiteList.JobsiteMsg message;
   
   public static final JobsiteMessageDBContainer[] NULL_ARRAY = new JobsiteMessageDBContainer[0];


   public static JobsiteMessageDBContainer getJobsiteContainer(String organizationID, String jobsiteID)
   {
      // Example: organization "org1" and jobsite "42" give the key "org1::::42"; the method
      // returns null when nothing matches.
      String key = organizationID + "::::" + jobsiteID;

      Query<JobsiteMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
      query.filter("_id =", key);
      query.useReadPreference(ReadPreference.primary());
      return query.get();
   }
   
   public static MsgJobsiteList.JobsiteMsg getJobsite(String organizationID, String jobsiteID)
   {
      JobsiteMessageDBContainer container = getJobsiteContainer(organizationID, jobsiteID);
      if(container != null)
      {
         return container.message;
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Returns only the messages, taken out of their containers, as an array sized to the match
    * count; it is empty when the organization has none.
    */
   public static MsgJobsiteList.JobsiteMsg[] getJobsites(String organizationID)
   {
      Query<JobsiteMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
      query.filter("organizationID =", organizationID);
      query.useReadPreference(ReadPreference.primary());

      ArrayList<MsgJobsiteList.JobsiteMsg> jobsites = new ArrayList<MsgJobsiteList.JobsiteMsg>();
      for(JobsiteMessageDBContainer j : query.fetch())
      {
         jobsites.add(j.message);
      }
      
      return jobsites.toArray(new MsgJobsiteList.JobsiteMsg[jobsites.size()]);
   }
   
   public static JobsiteMessageDBContainer[] getAllJobsites()
   {
      Query<JobsiteMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
      query.useReadPreference(ReadPreference.nearest()); 
      // Unlike getJobsites, this returns whole containers, so callers keep each organizationID
      // alongside its message.
      return query.asList().toArray(NULL_ARRAY);         
   }

   public static void storeJobsite(String organizationID, MsgJobsiteList.JobsiteMsg message)
   {
      JobsiteMessageDBContainer container = new JobsiteMessageDBContainer();
      // This is the same key that lookups use. Saving a container whose _id already exists
      // replaces that document, so storing a jobsite again overwrites it instead of adding a
      // duplicate.
      container.mongoID = organizationID + "::::" + message.jobsiteID;
      container.organizationID = organizationID;
      container.message = message;
      SolarNetServer.getSmartzoneMorphiaDS().save(container);
   }
   
   public static void removeJobsite(String organizationID, String jobsiteID)
   {
      String id = organizationID + "::::" + jobsiteID;
      SolarNetServer.getSmartzoneMorphiaDS().delete(SolarNetServer.getSmartzoneMorphiaDS().createQuery(JobsiteMessageDBContainer.class).filter("_id =",id));
   }

   public static void removeJobsitesForOrg(String organizationID)
   {
      // Matches on the organizationID field, not on the key prefix.
      Query<JobsiteMessageDBContainer> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(JobsiteMessageDBContainer.class).filter("organizationID =", organizationID);
      SolarNetServer.getSmartzoneMorphiaDS().delete(q);
   }

}
