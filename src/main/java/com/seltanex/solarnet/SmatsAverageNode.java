/*
 * Holds a travel time and an average speed, each a SmatsValueWithUnit, for one numbered link or
 * route, built directly or parsed from a JSON object.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsAverageNode {
	private final static String LOG_ID = "SmatsAverageNode";
	
	public int id;
	public SmatsValueWithUnit travel_time;
	public SmatsValueWithUnit average_speed;
	
	public SmatsAverageNode(int id, SmatsValueWithUnit travel_time,
			SmatsValueWithUnit average_speed) {
		this.id = id;
		this.travel_time = travel_time;
		this.average_speed = average_speed;
	}
	
	public SmatsAverageNode( JSONObject json ) {
		try {
			// A "link" key takes precedence over "route"; if neither is present, getInt throws,
			// the catch logs it, and id stays 0 with both values null.
			if(json.has("link"))
				this.id = json.getInt("link");
			else
				this.id = json.getInt("route");
			this.average_speed = new SmatsValueWithUnit( json.getJSONObject("speed") );
			this.travel_time = new SmatsValueWithUnit( json.getJSONObject("travel_time") );
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsAverageNode'.", e );
		}
	}
	
	public String toString() {
		return "{ id: " + id + ", travel_time: " + travel_time + ", average_speed: " + average_speed + " }";
	}
}
