package com.seltanex.trafficservice;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * traffic data is the result of reading data from sensor
 */
public final class TrafficServiceSensorPayload {
	
	/**
	 * unique id of this sensor
	 */
	public String id;
	
	/**
	 * unique id of the service provider
	 */
	public String serviceProviderId;
	
	/**
	 * Boxed rather than primitive, so it is null when the field was never set.
	 */
	public Boolean active;
	
	/**
	 * 'friendly' name identifying a sensor to be displayed in the User Interfaces
	 */
	public String sensorName;
	
	/**
	 * Not filled in by this class; the HERE client leaves it unset on the payloads it builds.
	 */
	public TrafficServiceClientInfo clientInfo;
	
	/*
	 * set when the sensor is being deleted.
	 */
	public boolean isRemoved;
	

	/*
	 * (http) REQUEST
	 * ===============
	 * start and end points define the route.
	 */
	
	/**
	 * anchor of the route
	 */
	public TSSPGeoPosition startPosition;
	
	/**
	 * far end of the route.
	 */
	public TSSPGeoPosition endPosition;
	
	
	
	/*
	 * (http) REQUEST
	 * ===============
	 * sample rate specification.
	 */

	public Integer readingType;
	
	/*
	 * dates are kept as strings rather than Date objects.
	 */
	
	public String startDateYMD; 
	
	/**
	 * Kept as a string like startDateYMD; nothing here parses or checks its format.
	 */
	public String endDateYMD;
	
	/**
	 * Null when unset, like the other boxed sampling fields; no range is enforced here.
	 */
	public Integer minutesBetweenSamples;
	
	/**
	 * hour of day, zulu time.
	 */
	public Integer offHourSamplingStartHourZulu;
	
	/**
	 * hour of day, zulu time.
	 */
	public Integer offHourSamplingEndHourZulu;
	
	/**
	 * Sampling interval applied between the off-hour start and end hours given above.
	 */
	public Integer minutesBetweenOffHourSamples;
	
	/*
	 * (http) REQUEST
	 * ===============
	 * how to display the data read from the source
	 */
	public Boolean showSensor;         //  where latest reading value would be displayed
	public Double  positionOffsetPercent; // offset the sensor from center left/right on the route

	public Boolean showRouteHighlight;       // draw the route highlighted by the sensor values
	public Integer highlightReferenceValue;  // reference value for the highlight
	public String highlightColorMapName; // the colormap to apply for displaying.

	
	/*
	 * (http) RESPONSE
	 * ================
	 */
	public ResponseData responseData;
	
	
	/**
	 * a point along the route
	 */
	public static final class TSSPGeoPosition {
		/**
		 * Package-private so only getters expose it outside this package.
		 */
		double latitude;
		double longitude;
		
		/**
		 * No-argument constructor, as used by the JSON mapper; it leaves both coordinates at 0.0.
		 */
		public TSSPGeoPosition(){
		}
		
		public TSSPGeoPosition(double latitude, double longitude){
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public double getLatitude() {
			return latitude;
		}
		public double getLongitude() {
			return longitude;
		}
	}
	/**
	 * values from the server's response rendered as an object
	 */
	public static final class ResponseData {
		
		/**
		 * Set by the HERE client from the local clock when the response is parsed, not from the
		 * server.
		 */
		public Long readingTimeMillis;
		public String readingTriggeredBy;
		
		/**
		 * the positions that form the polyline that draw the route on the display
		 */

		public List<TSSPGeoPosition> polyline;

		/**
		 * in miles
		 */
		public Double distance;
		
		/** 
		 * in seconds
		 */
		public Double travelTime;
		
		/**
		 * base travel time also in seconds
		 */
		public Double baseTravelTime;
		
		/**
		 * in mph 
		 */
		public Double averageSpeed;
		/**
		 * Speed with no traffic, in mph, derived from distance and baseTravelTime.
		 */
		public Double baseAverageSpeed;

		
		/**
		 * Starts with an empty list so callers can add points without a null check.
		 */
		public ResponseData(){
			polyline = new ArrayList<TSSPGeoPosition>();
			
		}
	}
	
	@Override
	public String toString() {
		// Serializes the whole payload, responseData and polyline included, so the output can be
		// long.
		StringBuilder sb = new StringBuilder();
		sb.append("{TrafficServiceSensorPayload: ");
		sb.append(new Gson().toJson(this));
		sb.append("}");
		return sb.toString();
	}

	public String getName(){
		// Falls back to id when the name is null, empty or only whitespace; it returns null if id
		// is also null.
		return (sensorName != null && !sensorName.trim().isEmpty()) ? sensorName : id;
	}
	
}
