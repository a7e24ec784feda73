package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

/**
 * The changing data the SolarTrak service reports for a unit (statuses and engine hours), kept
 * apart from the unit's description.
 */
@Entity(noClassnameStored = true)
public class SolarTrakUnitData
{
	@Id
	public ObjectId id;

	@Indexed
	public String unitID;

	public ArrayList<String> statuses = new ArrayList<>();

	public double engineHours;

	/** The unit's data, or null if none is stored. */
	public static SolarTrakUnitData get(String unitID)
	{
		Query<SolarTrakUnitData> q = SolarNetServer.getMorphiaDS().createQuery(SolarTrakUnitData.class);
		q.useReadPreference(ReadPreference.primary());
		q.filter("unitID", unitID);
		return q.get();
	}

	public void save()
	{
		SolarNetServer.getMorphiaDS().save(this);
	}
}
