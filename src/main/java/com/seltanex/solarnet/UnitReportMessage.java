/*
 * Describes one unit for the interchange database, stored in the solarnet_unit collection and
 * keyed by solarnetID. A pre-persist hook stamps lastUpdatedTime with the current time on every
 * save. With the index on that field, this lets readers find recently changed units.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.PrePersist;

@Entity(value="solarnet_unit", noClassnameStored = true)
public class UnitReportMessage {
	@Id
	public String solarnetID;
	@Indexed
	public long lastUpdatedTime;
	
	public boolean deleted;
	public boolean active;
	public String organizationName;
	public String organizationComment;
	public String organizationID;
	public String unitID;
	public String unitName;
	public long initializationDate;
	public long serviceRenewalDate;
	public long servicePeriod;
	public String ntcipMode;
	public String connectionAddress;
	public String comment;
	public String communityString;

	@PrePersist public void prePersist() {
		lastUpdatedTime = System.currentTimeMillis();
	}

	/** Stores the report in the interchange database. */
	public void save() {
		// Writes to SolarTrakMonitor's interchange datastore rather than the one SolarNetServer
		// provides.
		SolarTrakMonitor.interchangeMorphiaDS.save(this);
	}
}
