/*
 * Describes a named, numbered link from an origin SmatsPoint to a destination SmatsPoint with a
 * path length, built directly or parsed from a JSON object.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsLink {
	private final static String LOG_ID = "SmatsLink";
	
	public int id;
	public SmatsPoint origin;
	public SmatsPoint destination;
	public SmatsValueWithUnit length;
	public String name;
	
	public SmatsLink( int id, SmatsPoint origin, SmatsPoint destination, SmatsValueWithUnit length, String name ) {
		this.id = id;
		this.origin = origin;
		this.destination = destination;
		this.length = length;
		this.name = name;
	}
	
	public SmatsLink( JSONObject json ) {
		try {
			this.id = json.getInt("id");
			this.name = json.getString("name");
			
			this.origin = new SmatsPoint( json.getJSONObject("origin") );
			this.destination = new SmatsPoint( json.getJSONObject("destination") );
			
			// The length sits one level down, under "path". Any missing key stops parsing there,
			// the exception is logged, and the fields not yet set stay 0 or null.
			JSONObject path = json.getJSONObject("path");
			this.length = new SmatsValueWithUnit( path.getJSONObject("length") );
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsLink'.", e );
		}
	}
	
	public String toString() {
		return "{\n" +
				"\tid: " + id + ",\n" +
				"\tname: " + name + ",\n" +
				"\torigin: " + origin + ",\n" +
				"\tdestination: " + destination + ",\n" +
				"\tlength: " + length +"\n" +
				"}";
	}
}
