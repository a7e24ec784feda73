/*
 * Message 4 carries the full description of a unit to the handler's createUnit method, including
 * its connection, identity, service dates, display size, cellular details and foreign sensor
 * access. It converts both ways with UnitData: the constructor reads a UnitData plus an
 * organization, and copyInto or toUnitData writes the fields back. The two directions do not cover
 * the same fields, so a round trip through this message does not carry every field.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.util.GpsPosition;

public class MsgCreateUnit extends SolarNetControlMessage {

    public final static int  ID = 4;

    public String                   id;         // UUID
    public int						assetType;	// -1 for "not in collection" otherwise see UnitData
    public String					solarTrakSerialNumber;
    public String                   organization; // The Organization the unit belongs to.
    public String					reassignOrganization;	// When disassociating a unit, only you can set it to another organization.
    public String                   name;
    public String                   connectionType;
    public String                   connectionAddress;
    public String                   password;
    public String                   description;
    public boolean                  active;
    public boolean					deleted;
    public int						lampCount;
    public String                   hostID;
    public boolean					fixedLocation;
    public String					solarcommID;
    public String					factorySerialNumber;
    public GpsPosition 				locationOverride;
    public String					ntcipTransportType;
    public String					manufacturer;
    public String					model;
    public String					version;
    public String 					mockUnitType;
    /**
     * Defaults to true and only shows in toString; neither conversion touches it.
     */
    public boolean					currentlyConnected = true;
    public MsgUnitConnected			connectionStatus; // non-null on server

    public int						boardWidth = -1;  // -1 for "unknown"
    public int						boardHeight = -1;
    
    public long						initializationDate;
    public long						serviceRenewalDate;
    public long						servicePeriod;	// In months
    
    public String					messageBoardType;
	public boolean 					connectionless;
	public String 					wan_state;				// For message boards
	public String					icon_url;				// For all units.
	public String 					solartrakHistoryURL;	// The URL to use to get data about this unit
	public String 					sensorType;	// The type of sensor this device is
	public boolean					hasDopplerRadarOverride;	// Treat the unit as having a Doppler radar

	public String					meid;			// Cell modem identity
	public int						cellGeneration;	// 3, 4, 5; 0 when unknown
	public String					cellCarrier;

	// Access to the external service of a foreign sensor (asset type 7)
	public String					foreignSensorUsername;
	public String					foreignSensorClientId;
	public String					foreignSensorClientSecret;
	public String					foreignSensorId;
	public String					foreignSensorApi;
	public String					foreignSensorWebPageUrl;
	
    /**
     * Leaves every field at its default, with boardWidth and boardHeight at -1 and
     * currentlyConnected true, for filling in directly.
     */
    public MsgCreateUnit() {
    }    
    
    /**
     * Maps UnitData names onto message names: solarnetID becomes id, the unit's id becomes name,
     * solarnetOrganization becomes reassignOrganization, and the organization argument fills
     * organization. boardWidth, boardHeight, cellCarrier, currentlyConnected and connectionStatus
     * are not read from d and keep their field defaults.
     */
    public MsgCreateUnit(String organization, UnitData d) {
        this.id = d.solarnetID;
        this.organization = organization;
        this.reassignOrganization = d.solarnetOrganization;
        this.name = d.id;
        this.connectionType = d.connectionType;
        this.connectionAddress = d.connectionAddress;
        this.password = d.password;
        this.description = d.description;
        this.active = d.active;
        this.deleted = d.deleted;
        this.assetType = d.assetType;
        this.lampCount = d.lampCount;
        this.hostID = d.hostID;
        this.fixedLocation = d.fixedLocation;
        // A latitude below -500 marks "no override"
        if ( d.latitudeOverride > -500.0 ) {
        	// Any latitude above -500 builds an override from the two coordinates, with the other
        	// GpsPosition arguments fixed. For example, latitudeOverride 45.2 gives a position
        	// with lat 45.2, while the -50000.0 that copyInto writes for no override falls below
        	// the cut and gives null.
        	this.locationOverride = new GpsPosition(d.latitudeOverride, d.longitudeOverride, 1.0, 1.0, 12.0, 1, 0, 0L);
        } else {
        	this.locationOverride = null;
        }
        this.solarcommID = d.solarcommID;
        this.factorySerialNumber = d.factorySerialNumber;
        this.ntcipTransportType = d.ntcipTransportType;
        this.mockUnitType = d.mockUnitType;
        this.manufacturer = d.manufacturer;
        this.model = d.model;
        this.version = d.version;
        
        this.initializationDate = d.initializationDate;
        this.serviceRenewalDate = d.serviceRenewalDate;
        this.servicePeriod = d.servicePeriod; 
		this.messageBoardType = d.mbType;
		
		this.connectionless = d.useConnectionlessProtocol;
		this.wan_state = d.wan_state;
		this.icon_url = d.icon_url;
		
		this.solartrakHistoryURL = d.solartrakHistoryUrl;
		this.sensorType = d.sensorType;
		this.hasDopplerRadarOverride = d.dopplerRadarOverride;

		this.meid = d.meid;
		this.cellGeneration = d.cellGeneration;

		this.foreignSensorUsername = d.foreignSensorUsername;
		this.foreignSensorClientId = d.foreignSensorClientId;
		this.foreignSensorClientSecret = d.foreignSensorClientSecret;
		this.foreignSensorId = d.foreignSensorId;
		this.foreignSensorApi = d.foreignSensorApi;
		this.foreignSensorWebPageUrl = d.foreignSensorWebPageUrl;
    }

    /**
     * Writes this message's fields into an existing UnitData, overwriting them; organization,
     * reassignOrganization, cellCarrier and the connection status are not written, so the target
     * keeps its own values for those.
     */
    public void copyInto(UnitData u) {
        u.solarnetID = id;
        u.id = name;
        u.description = description;
        u.connectionType = connectionType;
        u.connectionAddress = connectionAddress;
        u.password = password;
        u.active = active;
        u.deleted = deleted;
        u.assetType = assetType;
        u.lampCount = lampCount;
        u.hostID = hostID;
        u.fixedLocation = fixedLocation;
        // A null override becomes -50000.0 in both coordinates, far below the -500 cut the
        // constructor tests, so converting back yields null again.
        u.latitudeOverride = (locationOverride != null) ? locationOverride.lat : -50000.0;
        u.longitudeOverride = (locationOverride != null) ? locationOverride.lon : -50000.0;
        u.solarcommID = solarcommID;
        u.factorySerialNumber = factorySerialNumber;
        u.ntcipTransportType = ntcipTransportType;
        u.mockUnitType = mockUnitType;
        u.manufacturer = manufacturer;
        u.model = model;
        u.version = version;

        u.initializationDate = initializationDate;
        u.serviceRenewalDate = serviceRenewalDate;
        u.servicePeriod = servicePeriod;
        
        u.mbType = messageBoardType;
        // These come from the message's own fields, which the UnitData constructor never sets, so
        // a message built from UnitData writes -1 here unless boardWidth and boardHeight were
        // assigned.
        u.boardWidth = boardWidth;
        u.boardHeight = boardHeight;
        
        u.useConnectionlessProtocol = connectionless;
        u.wan_state = wan_state;
        u.icon_url = icon_url;
        
        u.solartrakHistoryUrl = solartrakHistoryURL;
        u.sensorType = sensorType;
        u.dopplerRadarOverride = hasDopplerRadarOverride;

        u.meid = meid;
        u.cellGeneration = cellGeneration;

        u.foreignSensorUsername = foreignSensorUsername;
        u.foreignSensorClientId = foreignSensorClientId;
        u.foreignSensorClientSecret = foreignSensorClientSecret;
        u.foreignSensorId = foreignSensorId;
        u.foreignSensorApi = foreignSensorApi;
        u.foreignSensorWebPageUrl = foreignSensorWebPageUrl;
    }

    /**
     * Returns a fresh UnitData filled by copyInto; fields that copyInto skips keep whatever a new
     * UnitData holds.
     */
    public UnitData toUnitData() {
        UnitData d = new UnitData();
        copyInto(d);
        return d;
    }
    
    @Override
    public void invoke(SolarNetControlPacketHandler h) {
        h.createUnit(this);
    }
    
    /**
     * Summary for logs that leaves out the password and the foreign sensor credentials;
     * currentlyConnected prints as "connected" or "not connected".
     */
    public String toString()
    {
    	return "{" + id + " / " + name + "(" + assetType + "): " + connectionAddress + ", " + connectionType + ", "
    			+ description + ", " + solarcommID + ", " + factorySerialNumber + ", " 
    			+ (active ? "active" : "deactivated") + (deleted ? ", deleted" : "") + ", "
    			+ (currentlyConnected ? "connected" : "not connected" ) + ", org: " + organization
    			+ ", ->org: " + reassignOrganization + " mock unit type: " + mockUnitType + ", sensorType:" + sensorType + "}";
    }

}
