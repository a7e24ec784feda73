/*
 * Describes a named, numbered route with its path length and average speed limit, built directly
 * or parsed from a JSON object.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsRoute {
	private final static String LOG_ID = "SmatsRoute";
	
	public int id;
	public String name;
	public SmatsValueWithUnit length;
	public SmatsValueWithUnit average_speed_limit;
	
	public SmatsRoute( int id, String name, SmatsValueWithUnit length, SmatsValueWithUnit average_speed_limit ) {
		this.id = id;
		this.name = name;
		this.length = length;
		this.average_speed_limit = average_speed_limit;
	}
	
	public SmatsRoute( JSONObject json ) {
		try {
			this.id = json.getInt("id");
			this.name = json.getString("name");
			this.average_speed_limit = new SmatsValueWithUnit( json.getJSONObject("average_speed_limit") );
			
			// The length is nested under "path", while the speed limit is top-level; on any
			// missing key the exception is logged and the remaining fields stay 0 or null.
			JSONObject path = json.getJSONObject("path");
			this.length = new SmatsValueWithUnit( path.getJSONObject("length") );
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsRoute'.", e );
		}
	}
	
	public String toString() {
		return "{\n" +
				"\tid: " + id + ",\n" +
				"\tname: " + name + ",\n" +
				"\tlength: " + length + ",\n" +
				"\taverage_speed_limit: " + average_speed_limit + "\n" +
				"}";
	}
}
