package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class SmartZoneCustomerPlan {
	@Id
	public String id;
	public String plan;
	public boolean demo = false;
	public boolean enabled;
	public long disableDate;

	// Number of scenarios users are allowed to create
	public int scenarioLimit = 0;
	// Number of users who can log in for this plan
	public int userLimit = 0;
	// Number of units being supervised
	public int assetLimit = 0;
	
	
	/**
	 * Reads from the primary so a plan saved just before is seen at once. It returns null when no
	 * document has this id.
	 */
	public static SmartZoneCustomerPlan getPlan(String id) {
		Query<SmartZoneCustomerPlan> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(SmartZoneCustomerPlan.class);
		query.filter("_id =", id);
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.primary());

		return query.get(options);
	}
	public void save() {
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}
}
