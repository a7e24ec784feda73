/*
 * Records that a billing run finished for a source, in the "billing_complete" collection of the
 * interchange datastore. saveTestVersion writes a second document that copies source and timestamp
 * and sets test. deleteAll removes every record for a source, test copies included.
 */
package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

@Entity(value = "billing_complete")
public class InterchangeBillingComplete 
{
	@Id
	ObjectId id;
	
	public boolean test; 
	public String source;
	public long timestamp;
	
	public InterchangeBillingComplete() {}
	
	public InterchangeBillingComplete(String source)
	{
		this.source = source;
		this.test = false;
		this.timestamp = System.currentTimeMillis();
	}
	
	public void save()
	{
		SolarTrakMonitor.getInterchangeMorphiaDS().save(this);
	}
	
	public void saveTestVersion()
	{
		// A fresh object with no id is saved as a new document, so this instance is left
		// unchanged.
		InterchangeBillingComplete ibc = new InterchangeBillingComplete();
		ibc.source = this.source;
		ibc.timestamp = this.timestamp;
		ibc.test = true;
		SolarTrakMonitor.getInterchangeMorphiaDS().save(ibc);
	}
	
	public static void deleteAll(String source)
	{
		Query<InterchangeBillingComplete> query = SolarTrakMonitor.getInterchangeMorphiaDS().createQuery(InterchangeBillingComplete.class);
		query.filter("source =", source);
		SolarTrakMonitor.getInterchangeMorphiaDS().delete(query);
	}
}
