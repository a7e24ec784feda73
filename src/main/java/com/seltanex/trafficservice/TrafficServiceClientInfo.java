package com.seltanex.trafficservice;

/**
 * This class encapsulates and describes a single
 * TrafficService available
 */

public class TrafficServiceClientInfo {

	/**
	 * a short string identifier used to identify the provider client.
	 */
	public String providerId;
	
	/**
	 * the string description to use when rendering this service in the ui
	 */
	public String description;
	
	/**
	 * the file name to be used to render the logo from.
	 */
	public String logoFileName;
	
	/**
	 * the url which will return the logo, null if not used
	 */
	public String logoUrlName;
	
	/**
	 * the fully qualified class name which the java UI loads
	 * to show and configure the service.
	 */
	public String uiProviderClass;
}
