/*
 * Per-unit record for the command center: identity, connection settings, SolarNet credentials,
 * device details and location overrides, all in public fields. An instance is built from explicit
 * arguments, copied from another instance, or read from a string map keyed by the KEY_ constants;
 * getAsHashMap writes a subset of those keys back. storeData delegates saving to the owning
 * CmsUnitsData, so setParent must come first. clearCache deletes the unit's data directory when
 * its path contains "unit_data".
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.LongTermStorage;

import java.io.File;
import java.util.HashMap;

/**
 * This class is the main data user command center interacts with for each unit in its list
 */
public class UnitData implements Comparable<UnitData> {
	
	public static final long serialVersionUID = 1L;
	
	public String id;
	public String solarnetID;
	public String solarnetOrganization;
	public String solarnetUsername;
	public String solarnetPassword;
	public String ntcipTransportType;
	public String connectionType;
	public String connectionAddress;
	public String password;
	public UnitProperties properties;
	public String unitDataDirectory;
	public String description;
	public boolean autoOpen;
	public String fontset;
	/**
	 * Only the no-argument and map constructors leave this false. The copy constructor does not
	 * copy it, so a copy also has false.
	 */
	public boolean systemUnit = false;
	public boolean active = true;
	public boolean deleted;
	
	public String solarcommID;
	public String factorySerialNumber;
	public String manufacturer;
	public String model;
	public String version;
	public String signType;
	public int fontSetId;

	public boolean useConnectionlessProtocol = false;
	public byte[] connectionlessKey = null;
	public byte[] connectionlessIV = null;
	public byte[] connectionlessSigningKey = null;
	
	
	/**
	 * Starts as "" here, but the map constructor sets it to null when the key is missing;
	 * isMockUnit treats both null and "" as not a mock.
	 */
	public String mockUnitType = "";
	
	public boolean isMockUnit() {
		return mockUnitType != null && !mockUnitType.isEmpty();
	}
	
	public static final String CONN_TYPE_SECURE = "secure";
	public static final String CONN_TYPE_INET = "inet";
	public static final String CONN_TYPE_TCPMUX = "tcp/mux";
	public static final String CONN_TYPE_SECURE_MODEM = "secure/modem";
	public static final String CONN_TYPE_MODEM = "modem";
	public static final String CONN_TYPE_SYNTHETIC = "synthetic";
	public static final String CONN_TYPE_SOLARNET = "solarnet";
	/**
	 * Differs from CONN_TYPE_SOLARNET only in letter case, so it can be told apart only by
	 * case-sensitive comparison.
	 */
	public static final String CONN_TYPE_SOLARNET_VPN = "SolarNet";
	public static final String CONN_TYPE_NTCIP = "ntcip";
	public static final String NTCIP_TRANS_TYPE_UDP = "udp";
	public static final String NTCIP_TRANS_TYPE_PMPP = "pmpp";
	public static final String NTCIP_TRANS_TYPE_TCP = "tcp";
	
		
		
	public static final String MOCK_NTCIP_UNIT = "mock_ntcip";
	
	public static final String KEY_ID = "id";
	public static final String KEY_CONNECTION_TYPE = "connection_type";
	public static final String KEY_CONNECTION_ADDRESS = "connection_address";
	public static final String KEY_PASSWORD = "password";
	/**
	 * The description is stored under the map key "location", not "description".
	 */
	public static final String KEY_DESCRIPTION = "location";
	public static final String KEY_AUTO_OPEN = "auto_open";
	public static final String KEY_FONTSET = "fontset";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_NTCIP_TRANSPORT_TYPE = "ntcip_transport_type";
	public static final String KEY_MOCK_UNIT_TYPE = "mock_unit_type";
	public static final String KEY_MANUFACTURER = "manufacturer";
	public static final String KEY_MODEL = "model";
	public static final String KEY_VERSION = "version";
	public static final String KEY_SIGN_TYPE = "signType";
	public static final String KEY_FONT_SET_ID = "fontSetId";
	public static final String KEY_FOREIGN_SENSOR_USERNAME = "foreignSensorUsername";
	public static final String KEY_FOREIGN_SENSOR_CLIENT_ID = "foreignSensorClientId";
	public static final String KEY_FOREIGN_SENSOR_CLIENT_SECRET = "foreignSensorClientSecret";
	public static final String KEY_FOREIGN_SENSOR_ID = "foreignSensorId";
	public static final String KEY_FOREIGN_SENSOR_API = "foreignSensorApi";
	
	public static final String MULTI_PASSWORD = "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID.";
	private final static String LOG_ID = "UNIT_DATA";
	
	/**
	 * Null until setParent is called; storeData dereferences it.
	 */
	private CmsUnitsData parent = null;
	
	public int assetType;
	public int lampCount;
	
	public String hostID;
	
	public boolean fixedLocation;
	public double latitudeOverride;
	public double longitudeOverride;
	
	public long initializationDate;
	public long serviceRenewalDate;
	public long servicePeriod;

	public String mbType;
	public int boardWidth;
	public int boardHeight;
	
	public transient LongTermStorage longTermStorage = null;
	
	public String wan_state;
	public String icon_url;
	
	public String solartrakHistoryUrl;
	public String sensorType;
	
	/** Cell modem of the unit: its MEID, and its generation (3, 4, 5; 0 when unknown). */
	public String meid;
	public int cellGeneration;
	
	/** Forces the unit to be treated as having a Doppler radar. */
	public boolean dopplerRadarOverride;
	
	/** Access to the external service of a foreign sensor (asset type 7). */
	public String foreignSensorUsername;
	public String foreignSensorClientId;
	public String foreignSensorClientSecret;
	public String foreignSensorId;
	public String foreignSensorApi;
	public String foreignSensorWebPageUrl;
	
	/**
	 * The override coordinates get the same -50000 value the map constructor uses.
	 */
	public UnitData( String id, String connectionType, String connectionAddress, String password, String description ) {
		this.id = id;
		this.connectionType = connectionType;
		this.connectionAddress = connectionAddress;
		this.password = password;
		this.description = description;
		autoOpen = false;
		active = true;
		deleted = false;
		fixedLocation = false;
		latitudeOverride = -50000;
		longitudeOverride = -50000;
	}
	
	/**
	 * The copy keeps the override coordinates. It leaves out properties, the connectionless
	 * keys, the dates, the board fields and the parent.
	 */
	public UnitData(UnitData other) {
		// Beyond the note above, the foreign sensor fields, meid, cellGeneration,
		// dopplerRadarOverride, systemUnit and longTermStorage are not copied either, so the copy
		// keeps their defaults.
		this.id = other.id;
		this.solarnetID = other.solarnetID;
		this.solarnetOrganization = other.solarnetOrganization;
		this.solarnetPassword = other.solarnetPassword;
		this.solarnetUsername = other.solarnetUsername;
		this.assetType = other.assetType;
		this.connectionAddress = other.connectionAddress;
		this.connectionType = other.connectionType;
		this.useConnectionlessProtocol = other.useConnectionlessProtocol;
		this.password = other.password;
		this.description = other.description;
		this.autoOpen = other.autoOpen;
		this.fontset = other.fontset;
		this.active = other.active;
		this.deleted = other.deleted;
		this.unitDataDirectory = other.unitDataDirectory;
		
		
		this.lampCount = other.lampCount;

		this.hostID = other.hostID;

		this.fixedLocation = other.fixedLocation;
		this.latitudeOverride = other.latitudeOverride;
		this.longitudeOverride = other.longitudeOverride;
		
		this.solarcommID = other.solarcommID;
		this.factorySerialNumber = other.factorySerialNumber;
		this.ntcipTransportType = other.ntcipTransportType;
		
		this.mockUnitType = other.mockUnitType;

		this.manufacturer = other.manufacturer;
		this.model = other.model;
		this.version = other.version;
		this.signType = other.signType;
		this.fontSetId = other.fontSetId;
		this.wan_state = other.wan_state;
		this.icon_url = other.icon_url;
		this.solartrakHistoryUrl = other.solartrakHistoryUrl;
		this.sensorType = other.sensorType;
	}

	public UnitData() {
	}


	/**
	 * Missing keys leave the matching String fields null, except fontSetId: the map must hold
	 * KEY_FONT_SET_ID with an integer text, otherwise parsing throws and no object is built.
	 */
	public UnitData(HashMap<String, String> hashMap) {
		this.id = hashMap.get( KEY_ID );
		this.connectionType = hashMap.get( KEY_CONNECTION_TYPE );
		this.connectionAddress = hashMap.get( KEY_CONNECTION_ADDRESS );
		this.password = hashMap.get( KEY_PASSWORD );
		this.description = hashMap.get( KEY_DESCRIPTION );
		// Only the exact text "true" turns autoOpen on; "TRUE", "yes" or a missing key give false.
		this.autoOpen = "true".equals( hashMap.get( KEY_AUTO_OPEN ) );
		this.fontset = hashMap.get( KEY_FONTSET );
		// The reverse default applies here: active stays true unless the value is exactly "false",
		// so a map without the key yields an active unit.
		this.active = ! "false".equals( hashMap.get(KEY_ACTIVE) );
		this.deleted = false;
		this.fixedLocation = false;
		this.latitudeOverride = -50000;
		this.longitudeOverride = -50000;
		
		this.ntcipTransportType = hashMap.get(KEY_NTCIP_TRANSPORT_TYPE);
		this.mockUnitType = hashMap.get(KEY_MOCK_UNIT_TYPE);
		
		this.manufacturer = hashMap.get(KEY_MANUFACTURER);
		this.model = hashMap.get(KEY_MODEL);
		this.version = hashMap.get(KEY_VERSION);
		this.signType = hashMap.get(KEY_SIGN_TYPE);
		this.fontSetId = Integer.parseInt(hashMap.get(KEY_FONT_SET_ID).toString());

		this.foreignSensorUsername = hashMap.get(KEY_FOREIGN_SENSOR_USERNAME);
		this.foreignSensorClientId = hashMap.get(KEY_FOREIGN_SENSOR_CLIENT_ID);
		this.foreignSensorClientSecret = hashMap.get(KEY_FOREIGN_SENSOR_CLIENT_SECRET);
		this.foreignSensorId = hashMap.get(KEY_FOREIGN_SENSOR_ID);
		this.foreignSensorApi = hashMap.get(KEY_FOREIGN_SENSOR_API);
	}


	/**
	 * Writes back the keys the map constructor reads, except the five foreign sensor keys, so a
	 * round trip through this map drops those values. Null fields are stored as null values.
	 */
	public HashMap<String, String> getAsHashMap() {
		HashMap<String, String> hashMap = new HashMap<>();
		
		hashMap.put( KEY_ID, id );
		hashMap.put( KEY_CONNECTION_TYPE, connectionType );
		hashMap.put( KEY_CONNECTION_ADDRESS, connectionAddress );
		hashMap.put( KEY_PASSWORD, password );
		hashMap.put( KEY_DESCRIPTION, description );
		hashMap.put( KEY_AUTO_OPEN, autoOpen ? "true" : "false" );
		hashMap.put( KEY_FONTSET, fontset );
		hashMap.put( KEY_ACTIVE, active ? "true" : "false" );

		hashMap.put( KEY_NTCIP_TRANSPORT_TYPE, ntcipTransportType );
		hashMap.put( KEY_MOCK_UNIT_TYPE, mockUnitType );
		
		hashMap.put( KEY_MANUFACTURER, manufacturer);
		hashMap.put( KEY_MODEL, model);
		hashMap.put( KEY_VERSION, version);
		hashMap.put( KEY_SIGN_TYPE, signType);
		// Stored as decimal text, for example 3 becomes "3", which the map constructor parses
		// back.
		hashMap.put( KEY_FONT_SET_ID, fontSetId+"");
		return hashMap;
	}

	public void setParent(CmsUnitsData unitDatas) {
		parent = unitDatas;
	}

	/**
	 * Saving is not done per unit: the parent writes the data of every unit it holds.
	 */
	public void storeData() {
		parent.writeUnitsData();
	}

	/**
	 * Orders units by id without regard to case, so "Sign7" and "sign7" compare as equal. Both ids
	 * must be non-null.
	 */
	@Override
	public int compareTo( UnitData other )
	{
		return id.compareToIgnoreCase( other.id );
	}


	public String toString() {
		return id;
	}

	/**
	 * A shared empty array, usable wherever an empty UnitData array is needed.
	 */
	static final public UnitData [] NULL_ARRAY = new UnitData[0];

	public void clearCache() {
		// The path only has to contain "unit_data" somewhere; for example "/home/u/unit_data/ABC"
		// passes, while null or "/tmp/ABC" is logged and left alone.
		if(unitDataDirectory == null || unitDataDirectory.indexOf("unit_data") == -1) {
			Log.error(LOG_ID, "Request to clear the cache, but the unit data directory is not in unit_data (%s)", unitDataDirectory);
			return;
		}
		
		File cache_dir = new File(unitDataDirectory);
		if(cache_dir.exists()) {
			try {
				FileUtils.deleteDirectory(cache_dir);
			} catch(Exception | Error e) {
				Log.error(LOG_ID, e);
			}
		}
	}
	 
}
