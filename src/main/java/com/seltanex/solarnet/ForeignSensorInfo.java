package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The stored description of a foreign sensor: a sensor of another make that the server reads
 * through that maker's web API (e.g. "iNode / SMATS-device API"), with the API credentials.
 */
@Entity
public class ForeignSensorInfo extends AssetInfo
{
	@Id
	public String id;

	/** Which API the sensor is read through (see ForeignSensorApiTypes). */
	public String foreignSensorApi;

	/** The sensor's ID at the API. */
	public String foreignSensorId;

	public String foreignSensorUsername;
	public String foreignSensorClientId;
	public String foreignSensorClientSecret;

	/** The maker's web page for the sensor. */
	public String foreignSensorWebPageUrl;

	/** Whether the API last reported the sensor online. */
	public boolean inCommunication;
}
