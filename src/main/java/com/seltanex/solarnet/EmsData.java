/*
 * Stores one energy-management reading per unit and time as a Morphia entity, indexed by unit
 * ascending and date descending.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

import java.util.ArrayList;
import java.util.Date;

import org.bson.types.ObjectId;

@Entity(noClassnameStored = true)
@Indexes({@Index("unitID, -date")})
public class EmsData {
	@Id	ObjectId id;
	public Date date;
	public String unitID;
	public double batteryVolts;
	public double batteryWatts;
	public double solarVolts;
	public double solarWatts;
	
	// Returns the unit's readings dated at or after the given epoch milliseconds, oldest first,
	// read from the primary only. The list is empty when nothing matches.
	public static ArrayList<EmsData> getReports(String unitID, long date) {
		ArrayList<EmsData> r = new ArrayList<EmsData>();
		final Query<EmsData> q = SolarNetServer.getMorphiaDS().createQuery(EmsData.class);
		q.queryPrimaryOnly();
		q.filter("unitID", unitID);
		q.filter("date >=", new Date(date));
		q.order("date");
		for(EmsData d: q.fetch()) {
			r.add(d);
		}
		return r;
	}
}
