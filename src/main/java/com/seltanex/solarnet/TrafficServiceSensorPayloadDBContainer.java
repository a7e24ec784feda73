/*
 * Stores each traffic-service payload in MongoDB inside a wrapper document whose _id is the
 * payload's own id and which also carries the owning organization, indexed for per-organization
 * lookups. storeTrafficServiceInstance writes or replaces a wrapper, and
 * markTrafficServiceInstanceRemoved sets a flag inside the stored payload instead of deleting the
 * document. The lookups read payloads back by id, by organization with flagged payloads skipped,
 * or as an iterator over every wrapper. All calls go through the shared Morphia datastore obtained
 * from SolarNetServer.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.util.ArrayList;
import java.util.Iterator;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.IndexOptions;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

/**
 * Very Thin wrapper for TrafficServiceSensorPayload to allow saving to the DB.
 * 
 */

@Entity(noClassnameStored = true)
public class TrafficServiceSensorPayloadDBContainer
{
  /**
   * Set from message.id in storeTrafficServiceInstance, so the document key and the embedded
   * payload id agree for wrappers stored there; the removal update depends on this because it
   * filters on message.id.
   */
  @Id
  public String mongoId;
  /**
   * Non-unique because many payloads share one organization.
   */
  @Indexed(options = @IndexOptions(unique = false))
  public String organizationID;
  public TrafficServiceSensorPayload message;

  public static TrafficServiceSensorPayloadDBContainer getTrafficServiceContainer(String instanceId) {
    Query<TrafficServiceSensorPayloadDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TrafficServiceSensorPayloadDBContainer.class);
    query.filter("_id =", instanceId);
    // Reading from the primary means a payload saved or flagged just before is seen here.
    query.useReadPreference(ReadPreference.primary());
    
    // Returns the single matching wrapper, or null when no document has that id.
    return query.get();
  }
  
  /**
   * Unwraps the payload, returning null when no wrapper exists; isRemoved is not checked, so a
   * flagged payload is still returned.
   */
  public static TrafficServiceSensorPayload getInstance(String instanceId) {
    TrafficServiceSensorPayloadDBContainer container = getTrafficServiceContainer( instanceId );
    if (container != null)
      return container.message;
    return null;
  }
  
  public static TrafficServiceSensorPayload[] getTrafficServiceInstances(String organizationID) {
    Query<TrafficServiceSensorPayloadDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TrafficServiceSensorPayloadDBContainer.class);    
    query.filter("organizationID =", organizationID);
    query.useReadPreference(ReadPreference.primary());
    
    ArrayList<TrafficServiceSensorPayload> instances = new ArrayList<TrafficServiceSensorPayload>();
    for (TrafficServiceSensorPayloadDBContainer container : query.fetch()) {
      // Payloads flagged by markTrafficServiceInstanceRemoved are skipped; a wrapper whose message
      // is null fails the first test and is added as a null element.
      if (container.message != null && container.message.isRemoved) continue;
      instances.add(container.message);
    }
    
    // No matches give a zero-length array rather than null.
    return instances.toArray(new TrafficServiceSensorPayload[0]);
  }
  
  /**
   * Shared zero-length array for callers that need an empty result.
   */
  public static final TrafficServiceSensorPayloadDBContainer[] NULL_ARRAY = new TrafficServiceSensorPayloadDBContainer[0];
  
  /**
   * Morphia iterators must be closed when they are no longer used! 
   * 
   * @see MorphiaIterator#close()
   */
  public static Iterator<TrafficServiceSensorPayloadDBContainer> getAllInstancesIterator() {
    // Nearest read preference may serve the read from a secondary, so recent writes can be
    // missing; the caller owns the returned iterator and its cursor.
    return SolarNetServer.getSmartzoneMorphiaDS().createQuery(TrafficServiceSensorPayloadDBContainer.class).fetch(new FindOptions().readPreference(ReadPreference.nearest())).iterator();  
  }

  public static void storeTrafficServiceInstance(String organizationID, TrafficServiceSensorPayload message) {
    TrafficServiceSensorPayloadDBContainer container = new TrafficServiceSensorPayloadDBContainer();
    // Using the payload id as _id makes save an upsert: storing the same id again replaces the
    // earlier wrapper, organization included.
    container.mongoId = message.id;
    container.organizationID = organizationID;
    container.message = message;
    SolarNetServer.getSmartzoneMorphiaDS().save(container);
  }

  public static void markTrafficServiceInstanceRemoved(String instanceID) {
    Datastore ds = SolarNetServer.getSmartzoneMorphiaDS();
    // Soft delete: sets isRemoved on the embedded payload of documents matching message.id; if
    // none match, nothing changes.
    ds.update(ds.createQuery(TrafficServiceSensorPayloadDBContainer.class).filter("message.id =",instanceID),
        ds.createUpdateOperations(TrafficServiceSensorPayloadDBContainer.class).set("message.isRemoved", true));
  }


  
}
