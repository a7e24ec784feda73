package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The stored description of a SolarTrak unit; its ID is the unit's serial number.
 */
@Entity
public class SolarTrakUnitInfo extends AssetInfo
{
	@Id
	public String id;

	public String solartrakName;
	public String solartrakIconUrl;
	public String solartrakHistoryUrl;

	/** Whether the SolarTrak service currently hears from the unit. */
	public boolean inCommunication;
}
