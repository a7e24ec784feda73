package com.seltanex.solarnet;

import java.util.Map;
import java.util.TreeMap;

/**
 * A simple helper class with some string constants and mappings for the foreign-sensor-api types.
 */
public class ForeignSensorApiTypes {
	public static final String SMATS = "SMATS_DEVICE";
	public static final String PI_LIT_DOPPLER_RADAR = "PI_LIT_DOPPLER_RADAR";
	/**
	 * Keyed by description, so descriptions come out alphabetically sorted; the map is public and
	 * mutable.
	 */
	public static final Map<String, String> allTypes = new TreeMap<String, String>();
	static {
		allTypes.put("iNode / SMATS-device API", ForeignSensorApiTypes.SMATS);
		allTypes.put("pi-lit doppler radar", ForeignSensorApiTypes.PI_LIT_DOPPLER_RADAR);
	}

	public static Map<String, String> getAllTypesByDescription() {
		return allTypes;
	}

	public static String[] getAllTypeDescriptions() {
		// Order follows the TreeMap, i.e. sorted descriptions.
		return allTypes.keySet().toArray(new String[]{});
	}

	/** The descriptions of all types, sorted; the unit dialogs offer them as choices. */
	public static String[] getAllTypes() {
		return getAllTypeDescriptions();
	}

	public static String getApiKeyFromDescription(String apiTypeDescription) {
		return allTypes.get(apiTypeDescription);
	}

	/**
	 * Linear reverse lookup over values; returns null when no type matches.
	 */
	public static String getApiDescriptionFromKey(String apiTypeKey) {
		for (Map.Entry<String, String> e : allTypes.entrySet()) {
			if (e.getValue().equals(apiTypeKey)) {
				return e.getKey();
			}
		}
		return null;
	}
}
