package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

/**
 * One billed subscription line of an organization (plan and quantity) in the interchange
 * database, rebuilt by the BillingManager on every billing run.
 */
@Entity(value = "subscriptions")
public class InterchangeSubscription
{
	@Id
	ObjectId id;

	public boolean test;
	public String source;
	public String organization;
	public String plan;
	public long quantity;
	public String description;
	public long timestamp;

	public InterchangeSubscription() {}

	/** A copy of the template's source and organization (not of its id). */
	public InterchangeSubscription(InterchangeSubscription template)
	{
		this.test = template.test;
		this.source = template.source;
		this.organization = template.organization;
		this.plan = template.plan;
		this.quantity = template.quantity;
		this.description = template.description;
	}

	public void save()
	{
		timestamp = System.currentTimeMillis();
		SolarTrakMonitor.getInterchangeMorphiaDS().save(this);
	}

	/** Removes every subscription of the source, test and non-test alike. */
	public static void deleteAll(String source)
	{
		Query<InterchangeSubscription> query = SolarTrakMonitor.getInterchangeMorphiaDS().createQuery(InterchangeSubscription.class);
		query.filter("source =", source);
		SolarTrakMonitor.getInterchangeMorphiaDS().delete(query);
	}
}
