package com.seltanex.cc3000;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** Represents data relating to the sign. */

public class UnitData implements Comparable<UnitData> {
	/**
	 * The class is not Serializable, so this field has no effect on serialization.
	 */
	public static final long serialVersionUID = 1L;

	// Brief description of this sign
	public String id;

	/// If this sign is attached to our partner network solarnet, this is it's solarnet id.
	public String solarnetID;

	/// If this sign is attached to the partner network solarnet, this is it's organization.
	public String solarnetOrganization;

	/// If this sign is attached to the partner network solarnet, this is the username
	public String solarnetUsername;

	/// If this sign is attached to the partner network solarnet, this is the password
	public String solarnetPassword;

	// Connection type (one of the CONN_TYPE constants) and address
	public String connectionType;
	/**
	 * How the address is read depends on connectionType, one of the CONN_TYPE constants.
	 */
	public String connectionAddress;

	/**
	 * May equal MULTI_PASSWORD, which is compared by identity or equality to mean a per-unit
	 * prompt.
	 */
	public String password;

	public UnitProperties properties;
	public String unitDataDirectory;
	public String unitFontDirectory;

	// Description of sign's location
	public String description;

	// Should the manager open this sign on startup?
	public boolean autoOpen;

	// Current fontset used
	public String fontset;

	/// Some systems shouldn't have their data logged and instead have it managed by another app (like solarnet).
	public boolean systemUnit = false;

	/// Is this unit active?  Temporarily disabling units doesn't show them in the list but leaves them in the config file.
	public boolean active = true;
	
	/// Is this unit deleted?  If it is then it should be deleted from the config file.
	public boolean deleted; 
  
  /// ID of the solar comm device this unit is paired with
  public String solarcommID;
  
  /// The factory provided serial number of the device.
  public String factorySerialNumber;
   
	/// Legal connection types.
	public static final String CONN_TYPE_SECURE = "secure";
	public static final String CONN_TYPE_INET = "inet";
	public static final String CONN_TYPE_TCPMUX = "tcp/mux";
	public static final String CONN_TYPE_SECURE_MODEM = "secure/modem";
	public static final String CONN_TYPE_MODEM = "modem";
	public static final String CONN_TYPE_SYNTHETIC = "synthetic";
	public static final String CONN_TYPE_SOLARNET = "solarnet";

	/// Map Keys
	public static final String KEY_ID = "id";
	public static final String KEY_CONNECTION_TYPE = "connection_type";
	public static final String KEY_CONNECTION_ADDRESS = "connection_address";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_DESCRIPTION = "location";
	public static final String KEY_AUTO_OPEN = "auto_open";
	public static final String KEY_FONTSET = "fontset";
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";

	/// Marker password: multiple units share the address and the password is asked per unit id
	public static final String MULTI_PASSWORD = "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID.";

	private static final String LOG_ID = "UNIT_DATA";
	
	private CmsUnitsData parent = null;

  /** The asset type of this unit. */
  public int assetType;
  
  public int lampCount;
  
  public String hostID;
  
  // If true, don't allow the location to be editable in the map or link it to a Location Service.
  public boolean fixedLocation;
  
  /**
   * -50000 marks "no override"; real latitudes and longitudes never reach that value.
   */
  public double latitudeOverride;
  public double longitudeOverride;

	/** This is the constructor for a UnitData instance built by the app. */
	public UnitData (String id, String connectionType, String connectionAddress, String password, String description) {
		this.id						= id;
		this.connectionType			= connectionType;
		this.connectionAddress		= connectionAddress;
		this.password				= password;
		this.description			= description;
		this.autoOpen				= false;
		this.active					= true;
		this.deleted				= false;
		this.fixedLocation			= false;
		this.latitudeOverride = -50000;
		this.longitudeOverride = -50000;
	}

	/** This is a copy constructor used when cloning a UnitData instance. */
	public UnitData(UnitData unitData) {
		this.id = unitData.id;
		this.solarnetID = unitData.solarnetID;
		this.solarnetOrganization = unitData.solarnetOrganization;
		this.solarnetPassword = unitData.solarnetPassword;
		this.solarnetUsername = unitData.solarnetUsername;

		this.assetType = unitData.assetType;
		this.connectionAddress = unitData.connectionAddress;
		this.connectionType = unitData.connectionType;
		this.password = unitData.password;
		this.description = unitData.description;
		this.autoOpen = unitData.autoOpen;
		this.fontset = unitData.fontset;
		this.active = unitData.active;
		this.deleted = unitData.deleted;
		this.unitFontDirectory  = unitData.unitFontDirectory;
		this.unitDataDirectory  = unitData.unitDataDirectory;
		this.lampCount = unitData.lampCount;
		this.hostID = unitData.hostID;
		this.fixedLocation = unitData.fixedLocation;
		// The overrides are copied along with fixedLocation, as are solarnetID and the others.
		this.latitudeOverride = unitData.latitudeOverride;
		this.longitudeOverride = unitData.longitudeOverride;
    this.solarcommID = unitData.solarcommID;
    this.factorySerialNumber = unitData.factorySerialNumber;
	}

	/** This is the default constructor. */
	public UnitData() {}

	public UnitData(HashMap<String, String> values) {
		this.id						= values.get(KEY_ID);
		this.connectionType			= values.get(KEY_CONNECTION_TYPE);
		this.connectionAddress		= values.get(KEY_CONNECTION_ADDRESS);
		this.password				= values.get(KEY_PASSWORD);
		this.description			= values.get(KEY_DESCRIPTION);
		// Anything but exactly "true", including a missing key, gives false.
		this.autoOpen				= "true".equals(values.get(KEY_AUTO_OPEN));
		this.fontset				= values.get(KEY_FONTSET);
		// Missing or any value but "false" gives true, so units are active by default.
		this.active					= !"false".equals(values.get(KEY_ACTIVE));
		this.deleted				= false;
		// Fixed only when both coordinates are present; one alone is still parsed but leaves
		// fixedLocation false.
		this.fixedLocation			= values.containsKey(KEY_LATITUDE) && values.containsKey(KEY_LONGITUDE);
		if(values.containsKey(KEY_LATITUDE))
			 latitudeOverride = Double.parseDouble(values.get(KEY_LATITUDE));
		 else latitudeOverride = -50000;
		if(values.containsKey(KEY_LONGITUDE))
			 longitudeOverride = Double.parseDouble(values.get(KEY_LONGITUDE));
		else longitudeOverride = -50000;
	}

	/**
	 * Writes latitude and longitude only for a fixed location, so reloading the map keeps
	 * fixedLocation as it was.
	 */
	public HashMap<String, String> getAsHashMap() {
		HashMap<String, String> m = new HashMap<String, String>();

		m.put(KEY_ID, id);
		m.put(KEY_CONNECTION_TYPE, connectionType);
		m.put(KEY_CONNECTION_ADDRESS, connectionAddress);
		m.put(KEY_PASSWORD, password);
		m.put(KEY_DESCRIPTION, description);
		m.put(KEY_AUTO_OPEN, autoOpen ? "true" : "false");
		m.put(KEY_FONTSET, fontset);
		m.put(KEY_ACTIVE, active ? "true" : "false");
		if (fixedLocation) {
			m.put(KEY_LATITUDE, Double.toString(latitudeOverride));
			m.put(KEY_LONGITUDE, Double.toString(longitudeOverride));
		}

		return m;
	}
	
	/** Set the parent CmsUnitsData */
	public void setParent(CmsUnitsData parentData) {
		this.parent = parentData;
	}
	
	/** External caller asks us to externalize data. */
	public void storeData() {       
		// Throws NullPointerException unless setParent was called first.
		parent.writeUnitsData();       
	}
	
	/** Orders units alphabetically by id, ignoring case. */
	@Override
	public int compareTo(UnitData o) {
		// A null id on this object still throws; only the other side's null is handled, sorting it
		// first.
		if (o.id == null) {
			return 1;
		}
		return id.compareToIgnoreCase(o.id);
	}

	/** This method loads the cache from disk if it hasn't already been loaded. */
	public void loadProperties() {
		// Paths are fixed at first load; changing id or solarnetID afterwards does not move them.
		if(properties==null) {
			try {
				if(solarnetID != null && !solarnetID.equals("") ){
					// We pull down individual sign settings and fonts from solarnet into a directory named with the solarnet id.
					unitDataDirectory = "unit_data" + File.separator + UnitProperties.translateNameToPath(solarnetID) + File.separator;
				} else {
					// Non-solarnet assets just get stored locally in a directory named same as asset id.
					unitDataDirectory = "unit_data" + File.separator + UnitProperties.translateNameToPath(id) + File.separator;
				}
				unitFontDirectory = unitDataDirectory + "fonts" + File.separator;
				// On IOException properties stays null, so the next call tries again.
				properties = new UnitProperties(new File(unitDataDirectory + "properties.dat"));
			} catch (IOException ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	@Override
	public String toString() {
		return id;
	}

	public static final UnitData[] NULL_ARRAY = new UnitData[0];

	/** Clear the cache for the given unit */
	public void clearCache() {
		// Sanity check: only ever delete below unit_data
		if(unitDataDirectory==null 
				||unitDataDirectory.indexOf("unit_data") == -1 ){
			Log.error(LOG_ID, "Request to clear the cache, but the unit data directory is not in unit_data (%s)", unitDataDirectory);
			return;
		}
		File cache_dir = new File(unitDataDirectory);
		// Only clean up when cache directory exists
		if (cache_dir.exists()) {
			try {
				FileUtils.deleteDirectory(cache_dir);
				// A fresh properties object replaces the deleted one so the unit stays usable.
				properties = new UnitProperties(new File(unitDataDirectory + "properties.dat"));
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}
}
