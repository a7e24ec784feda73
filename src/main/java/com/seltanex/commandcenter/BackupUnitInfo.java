/*
 * Plain data holder for one road sign unit, with public mutable fields: identity and organization,
 * connection credentials, GPS history and overrides, battery figures, hardware identifiers,
 * service dates and board type.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.GpsPosition;

import java.util.ArrayList;

/**
 * Stores all necessary information about the road sign unit for configuration
 * and testing.
 */
public class BackupUnitInfo {

	public String _id; 

	public String organizationID; 
	public boolean active;
	public boolean deleted; 
	public String name;
	public String description;
	public String address;

	public String connectionType;

	public String password; 
	public ArrayList<String> possiblePasswords = new ArrayList<>();

	public ArrayList<GpsPosition> recentGpsPositions;
	public GpsPosition lastKnownGoodPosition;
	public GpsPosition currentPosition; 
	public GpsPosition currentSolarTrakPosition;

	public double batteryVoltage; 
	public long lastBatteryHistoryDate = -1;
	
	public int projectedRuntime = -2290;

	public boolean fixedLocation = false;
	public GpsPosition locationOverride;

	public String solarcommID; 
	public String factorySerialNumber;
	public String ntcipTransportType; 

	public String manufacturer; 
	public String model; 
	public String version; 
	public String signType; 

	public String mockUnitType; 

	/**
	 * Both dates default to the time the object is constructed.
	 */
	public long initializationDate = System.currentTimeMillis(); 
	public long serviceRenewalDate = System.currentTimeMillis(); 
	/**
	 * Five years in milliseconds, 157,680,000,000; the long literal 1000l keeps the product from
	 * overflowing int.
	 */
	public long servicePeriod = 1000l * 60 * 60 * 24 * 365 * 5;

	public String messageBoardType = "fullmatrix"; 
}
