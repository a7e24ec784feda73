/*
 * Pairs a numeric value with its unit string, built directly or parsed from a JSON object.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsValueWithUnit {
	private final static String LOG_ID = "SmatsValueWithUnit";
	
	public double value;
	public String unit;
	
	public SmatsValueWithUnit( double value, String unit ) {
		this.value = value;
		this.unit = unit;
	}
	
	public SmatsValueWithUnit( JSONObject json ) {
		try {
			// An "average" key wins over "value" and is read with getInt, so the stored value has
			// no fraction.
			if(json.has("average"))
				this.value = json.getInt("average");
			else
				this.value = json.getDouble("value");
			this.unit = json.getString("unit");
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsValueWithUnit'.", e );
		}
	}
	
	public String toString() {
		return "{ value: " + value + ", unit: " + unit + " }";
	}
}
