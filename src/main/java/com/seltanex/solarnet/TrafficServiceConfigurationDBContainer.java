/*
 * Stores traffic service configuration messages in MongoDB through Morphia, wrapping each message
 * in a container document that is indexed on the message's organization id. Every method gets its
 * datastore from SolarNetServer. Reads use the nearest read preference. Storing first tries to
 * update an existing document in place and inserts a new container only when no document matched.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;
import org.mongodb.morphia.query.UpdateResults;

@Entity(noClassnameStored=true)
@Indexes(@Index(fields=@Field("message.organizationId")))
public class TrafficServiceConfigurationDBContainer
{
	@Id
	public ObjectId _id;
	public MsgTrafficServiceConfiguration message;
	
	public static final MsgTrafficServiceConfiguration[] NULL_ARRAY = new MsgTrafficServiceConfiguration[0];

	public static MsgTrafficServiceConfiguration getTrafficServiceConfigurationForOrganization(String organizationId)
	{
		Query<TrafficServiceConfigurationDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(TrafficServiceConfigurationDBContainer.class);
        
        query.filter("message.organizationId =", organizationId);
        
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        // Only the first matching document is read, so if duplicates exist for one organization,
        // which one is returned is not specified.
        options.limit(1);
        
        MsgTrafficServiceConfiguration result = null;
        
		TrafficServiceConfigurationDBContainer j = query.get(options);
        if(j != null)
        	result = j.message;
		
		// A missing document and a document with a null message both fall back to emptyResult for
		// the requested organization.
		return result != null ? result : MsgTrafficServiceConfiguration.emptyResult(organizationId);
	}

	public static Map<String, MsgTrafficServiceConfiguration> getTrafficServiceConfigurations()
	{
		Query<TrafficServiceConfigurationDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(TrafficServiceConfigurationDBContainer.class);
        
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());

        Map<String, MsgTrafficServiceConfiguration> instanceMap = new HashMap<>();
        
        for(TrafficServiceConfigurationDBContainer j : query.fetch(options))
        {
        	// Keys are organization ids, so when duplicates exist, the document fetched later
        	// replaces the earlier one in the map.
        	instanceMap.put(j.message.organizationId, j.message);
        }
		
		return instanceMap;
	}

	public static void storeTrafficServiceConfiguration(MsgTrafficServiceConfiguration message)
	{
		Datastore ds = SolarNetServer.getSmartzoneMorphiaDS();

		Query<TrafficServiceConfigurationDBContainer> query = ds
				.createQuery(TrafficServiceConfigurationDBContainer.class);
		query.filter("message.organizationId", message.organizationId);
		
		UpdateOperations<TrafficServiceConfigurationDBContainer> updates = ds
				.createUpdateOperations(TrafficServiceConfigurationDBContainer.class);
		// On update only the service provider ids are overwritten; any other stored message fields
		// keep their old values.
		updates.set("message.serviceProviderIds", message.serviceProviderIds);
		if(message.changeHistory != null && message.changeHistory.length > 0)
			updates.push("message.changeHistory", Arrays.asList(message.changeHistory));
		
		UpdateResults ur = ds.update(query, updates); // if update
		// False means no document matched the organization, so the whole message is saved as a new
		// container, whose unset _id gets generated.
		if (!ur.getUpdatedExisting())
		{ // insert
			TrafficServiceConfigurationDBContainer container = new TrafficServiceConfigurationDBContainer();
			container.message = message;
			ds.save(container);
		}
	}	
	
	public static void removeTrafficServiceConfiguration(String organizationId)
	{
		// Every document for the organization is deleted, duplicates included.
		SolarNetServer.getSmartzoneMorphiaDS().delete(
			SolarNetServer.getSmartzoneMorphiaDS().createQuery(TrafficServiceConfigurationDBContainer.class).filter("message.organizationId =", organizationId));
	}	
	
	
}
