/*
 * Holds an optional id and name with a latitude and longitude, built from coordinates alone, from
 * all four values, or from a JSON object; an id of -1 and an empty name mark values that are not
 * set.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsPoint {
	private final static String LOG_ID = "SmatsPoint";
	
	public int id;
	public String name;
	public double lat;
	public double lng;
	
	public SmatsPoint( double lat, double lng ) {
		this.id = -1;
		this.name = "";
		this.lat = lat;
		this.lng = lng;
	}
	
	public SmatsPoint( int id, String name, double lat, double lng ) {
		this.id = id;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
	}
	
	public SmatsPoint( JSONObject json ) {
		try {
			this.id = -1;
			if(json.has("id"))
				this.id = json.getInt("id");
			
			this.name = "";
			if(json.has("name"))
				this.name = json.getString("name");
			
			this.lat = -1;
			this.lng = -1;
			// Coordinates come from a nested "gps" object when present, otherwise from top-level
			// "lat" and "lng"; a coordinate not read before an exception keeps its -1 default.
			if(json.has("gps")) {
				JSONObject gps = json.getJSONObject("gps");
				if(gps != null) {
					this.lat = gps.getDouble("lat");
					this.lng = gps.getDouble("lng");
				}
			} else {
				this.lat = json.getDouble("lat");
				this.lng = json.getDouble("lng");
			}
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsPoint'.", e );
		}
	}
	
	/**
	 * Each field is printed only when it passes its check, so a point built from two coordinates
	 * prints just lat and lng.
	 */
	public String toString() {
		return "{" +
				(id>-1 ? ("\n" +
						"\tid: " + id + ", ") : "") +
				(name!=null && !name.isEmpty() && !name.equalsIgnoreCase("") ? ("\n" +
						"\tname: " + name + ", ") : "") +
				(lat>-1 ? ("\n" +
						"\tlat: " + lat + ", ") : "") +
				(lng>-1 ? ("\n" +
						"\tlng: " + lng + "\n") : "") +
				"}";
	}
}
