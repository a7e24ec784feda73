/*
 * A record of one recovery reboot, with date, reason, unit id, solarnet id and software version,
 * saved to the main datastore. Date, solarnet id and software version are indexed so events can be
 * queried by those fields.
 */
package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

@Entity( noClassnameStored = true )
public class RecoveryRebootEvent {
	
	@Id
	public ObjectId id;
	
	@Indexed
	public long date;
	
	public String reason;
	
	public String unitID;
	
	@Indexed
	public String solarnetID;
	
	@Indexed
	public String softwareVersion;

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

}
