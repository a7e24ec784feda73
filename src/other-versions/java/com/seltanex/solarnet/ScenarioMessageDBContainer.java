/*
 * Stores scenario messages in MongoDB through the Smartzone Morphia datastore, one document per
 * organization and scenario. Each document's id is organizationID + "::::" + scenarioID, and
 * organizationID is also kept as an indexed field for per-organization queries and deletes.
 * Single-scenario lookups read from the primary, while the listing methods read from the nearest
 * member and may see slightly older data. Storing a scenario with an existing id overwrites it.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class ScenarioMessageDBContainer
{
	@Id
	public String mongoID;
	@Indexed
	public String organizationID;
	public MsgScenarioList.ScenarioMsg message;

	/**
	 * Passed to toArray, which allocates a new array of the right size whenever results exist.
	 */
	public static final ScenarioMessageDBContainer[] NULL_ARRAY = new ScenarioMessageDBContainer[0];

	public static ScenarioMessageDBContainer getScenarioContainer(String organizationID, String scenarioID)
	{
		// For example, organization "acme" and scenario "s1" give "acme::::s1", matching the id
		// built by storeScenario.
		String key = organizationID + "::::" + scenarioID;
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(ScenarioMessageDBContainer.class);
		query.filter("_id =", key);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary());
		ScenarioMessageDBContainer search = query.get(options);
		return search;
	}

	public static MsgScenarioList.ScenarioMsg getScenario(String organizationID, String scenarioID)
	{
		ScenarioMessageDBContainer container = getScenarioContainer(organizationID, scenarioID);
		// Returns null when no document has this id.
		if (container != null)
			return container.message;
		else
			return null;
	}

	public static MsgScenarioList.ScenarioMsg[] getScenarios(String organizationID)
	{
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(ScenarioMessageDBContainer.class);
		query.filter("organizationID =", organizationID);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		ArrayList<MsgScenarioList.ScenarioMsg> scenarios = new ArrayList<>();
		// Iterates the matching documents one by one; no sort order is set.
		for (ScenarioMessageDBContainer s : query.fetch(options))
		{
			scenarios.add(s.message);
		}
		return scenarios.toArray(new MsgScenarioList.ScenarioMsg[scenarios.size()]);
	}

	public static ScenarioMessageDBContainer[] getAllScenarios()
	{
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(ScenarioMessageDBContainer.class);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		return query.asList(options).toArray(NULL_ARRAY);
	}

	public static void storeScenario(String organizationID, MsgScenarioList.ScenarioMsg message)
	{
		ScenarioMessageDBContainer container = new ScenarioMessageDBContainer();
		// The scenario part of the id comes from the message itself, so lookups must pass the same
		// scenarioID.
		container.mongoID = organizationID + "::::" + message.scenarioID;
		container.organizationID = organizationID;
		container.message = message;
		SolarNetServer.getSmartzoneMorphiaDS().save(container);
	}

	public static void removeScenario(String organizationID, String scenarioID)
	{
		String id = organizationID + "::::" + scenarioID;
		// Deletes by query on the id, so an absent scenario results in nothing being removed.
		SolarNetServer.getSmartzoneMorphiaDS().delete(SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(ScenarioMessageDBContainer.class).filter("_id =", id));
	}

	public static void removeScenariosForOrg(String organizationID)
	{
		Query<ScenarioMessageDBContainer> q = SolarNetServer.getSmartzoneMorphiaDS()
				.createQuery(ScenarioMessageDBContainer.class).filter("organizationID =", organizationID);
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}

	public String toString()
	{
		return message.toString();
	}
}
