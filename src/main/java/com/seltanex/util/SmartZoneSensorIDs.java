package com.seltanex.util;

/**
 * Defines constants for sensor IDs used by SmartZone.
 */
public final class SmartZoneSensorIDs {
	public static final String DR500 = "HoustonRadar::DR-500";
	public static final String DR600 = "HoustonRadar::DR-600";
	public static final String SPEEDLANE_PRO = "HoustonRadar::SpeedLanePro";
	public static final String SPEEDLANE_PRO_ETHERNET = "HoustonRadar::SpeedLanePro-ethernet";

	public static final String SMART_SENSOR_V = "Wavetronix::SmartSensor_V";

	public static final String SMART_SENSOR_HD  = "Wavetronix::SmartSensor_HD";

	public static final String NONE = "None";

	/**
	 * DR500 and SPEEDLANE_PRO are not listed here, though the predicates below still recognise
	 * them.
	 */
	public static final String[] ALL_IDS = new String[] {
			DR600, SPEEDLANE_PRO_ETHERNET, SMART_SENSOR_V, SMART_SENSOR_HD, NONE
	};

	/**
	 * @return true if the specified ID belongs to a Speedlane Pro radar.
	 */
	public static final boolean isSpeedlanePro(String id) {
		// Both the plain and the ethernet SpeedLane Pro IDs count.
		return SPEEDLANE_PRO_ETHERNET.equals(id) || SPEEDLANE_PRO.equals(id);
	}

	/**
	 * @return true if the specified ID belongs to a Doppler radar.
	 */
	public static boolean isDopplerRadar(String id) {
	    // The null check guards startsWith; any ID beginning with "RSS" also counts as Doppler.
	    return DR500.equals(id) || DR600.equals(id) || (id != null && id.startsWith("RSS"));
	}
	
	/**
	 * @return true if the specified ID belongs to a sidefire radar.
	 */
	public static boolean isSidefireRadar(String id) {
	    // Includes both SpeedLane Pro IDs, so those IDs are also sidefire.
	    return SPEEDLANE_PRO_ETHERNET.equals(id) || SPEEDLANE_PRO.equals(id) || SMART_SENSOR_V.equals(id) || SMART_SENSOR_HD.equals(id);
	}
}
