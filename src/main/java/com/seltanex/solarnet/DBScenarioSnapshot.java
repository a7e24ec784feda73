package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.query.Query;

/**
 * Stores and finds ScenarioSnapshot documents (in the SmartZone database): a copy of a scenario
 * taken automatically whenever it is saved, or on request under a name.
 */
public class DBScenarioSnapshot
{
	/** Stores a copy of the scenario, taken now by the given account. */
	public static ScenarioSnapshot storeSnapshot(Organization organization, UserAccount account, MsgScenarioList.ScenarioMsg scenario,
			String name, String description, boolean automatic)
	{
		ScenarioSnapshot s = new ScenarioSnapshot();
		s.organizationID = organization.id.toString();
		s.scenario = scenario;
		s.date = System.currentTimeMillis();
		s.name = name;
		s.description = description;
		s.automatic = automatic;
		s.accountID = account != null && account.id != null ? account.id.toString() : null;
		SolarNetServer.getSmartzoneMorphiaDS().save(s);
		return s;
	}

	/** The snapshots of one scenario, newest first. */
	public static List<ScenarioSnapshot> getScenarioSnapshots(String scenarioID)
	{
		Query<ScenarioSnapshot> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioSnapshot.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("scenario.scenarioID", scenarioID);
		q.order("-date");
		return q.asList();
	}

	/** The snapshot with this ID, or null. */
	public static ScenarioSnapshot getSnapshot(String snapshotID)
	{
		Query<ScenarioSnapshot> q = SolarNetServer.getSmartzoneMorphiaDS().createQuery(ScenarioSnapshot.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("_id", new ObjectId(snapshotID));
		return q.get();
	}
}
