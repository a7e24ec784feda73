/*
 * Keeps scenario messages in a MongoDB collection through Morphia, one document per organization
 * and scenario. Each document's _id is the organization ID and scenario ID joined with "::::".
 * storeScenario saves a new container under that key, so saving again with the same key replaces
 * the stored document. Single lookups and removals match that key against _id, while the list
 * reads filter on the indexed organizationID field. Every method reaches the datastore through
 * SolarNetServer.getSmartzoneMorphiaDS.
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
public class ScenarioMessageDBContainer {

	@Id
	public String mongoID;

	@Indexed()
	public String organizationID;

	public MsgScenarioList.ScenarioMsg message;

	/**
	 * Passed to toArray in getAllScenarios so the result has this element type; being zero-length,
	 * one instance can be shared.
	 */
	public static final ScenarioMessageDBContainer[] NULL_ARRAY = new ScenarioMessageDBContainer[0];

	public static ScenarioMessageDBContainer getScenarioContainer(String organizationID, String scenarioID) {
		String key = organizationID + "::::" + scenarioID;
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.filter("_id =", key);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary()); // Reads from the primary, unlike the other queries here.
		// Returns the single matching container, or null when no document has this key;
		// getScenario passes that null on.
		return query.get(options);
	}

	public static MsgScenarioList.ScenarioMsg getScenario(String organizationID, String scenarioID) {
		ScenarioMessageDBContainer container = getScenarioContainer(organizationID, scenarioID);
		if(container != null) {
			return container.message;
		} else {
			return null;
		}
	}

	public static boolean isTargetInScenarios(String organizationID, String targetId) {
		boolean foundTarget = false;
		// The break below leaves only the action loop, so the remaining rules and scenarios are
		// still scanned. The result is true if any action of any rule in any of the organization's
		// scenarios names targetId.
		for (MsgScenarioList.ScenarioMsg scenario : ScenarioMessageDBContainer.getScenarios(organizationID)) {
			for (MsgScenarioList.ScenarioRule rule : scenario.rules) {
				for (MsgScenarioList.ScenarioAction action : rule.actions) {
					if (action.target.equals(targetId)) {
						foundTarget = true;
						break;
					}
				}
			}
		}
		return foundTarget;
	}

	public static MsgScenarioList.ScenarioMsg[] getScenarios(String organizationID) {
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.filter("organizationID =", organizationID);
		FindOptions options = new FindOptions();
		// A nearest read may be served by a secondary, so a scenario saved moments ago may not be
		// listed yet.
		options.readPreference(ReadPreference.nearest());
		ArrayList<MsgScenarioList.ScenarioMsg> scenarios = new ArrayList<>();
		for(ScenarioMessageDBContainer s : query.fetch(options)) {
			scenarios.add(s.message);
		}
		// An organization with no stored scenarios gives an empty array, not null.
		return scenarios.toArray(new MsgScenarioList.ScenarioMsg[scenarios.size()]);
	}

	public static ScenarioMessageDBContainer[] getAllScenarios() {
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		return query.asList(options).toArray(NULL_ARRAY);
	}

	public static void storeScenario(String organizationID, MsgScenarioList.ScenarioMsg message) {
		ScenarioMessageDBContainer container = new ScenarioMessageDBContainer();
		// For organization "A" and scenario "7" the key is "A::::7", which is the same key
		// getScenarioContainer and removeScenario build.
		container.mongoID = organizationID + "::::" + message.scenarioID;
		container.organizationID = organizationID;
		container.message = message;
		SolarNetServer.getSmartzoneMorphiaDS().save(container);
	}

	public static void removeScenario(String organizationID, String scenarioID) {
		String id = organizationID + "::::" + scenarioID;
		SolarNetServer.getSmartzoneMorphiaDS().delete(SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioMessageDBContainer.class).filter("_id =", id));
	}

	public static void removeScenariosForOrg(String organizationID) {
		// Matches every document of the organization, so the delete below removes all of its
		// scenarios at once.
		Query<ScenarioMessageDBContainer> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioMessageDBContainer.class).filter("organizationID =", organizationID);
		SolarNetServer.getSmartzoneMorphiaDS().delete(q);
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
