/*
 * Base periodic record carrying a count n and an indexed timestamp stored under "t". Four nested
 * final subclasses add fields for travel time, side-fire radar per lane, Doppler radar, and
 * traffic-service routes. All of them are plain data, and only the travel-time class formats
 * itself.
 */
package com.seltanex.solarnet;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Property;

public class ItsSensorRecord
{
	public static final class PeriodicTravelTimeRecord extends ItsSensorRecord
	{
		/**
		 * All four fields start at -1, so with n = 5 and nothing assigned toString gives "[5] -1,
		 * -1.0, -1.0, -1.0".
		 */
		public int a_avg = -1;
		public double sd_avg = -1.0;
		
		public double a_t = -1.0;
		public double sd_t = -1.0;
		
		public String toString()
		{
			return "[" + n + "] " + a_avg + ", " + sd_avg + ", " +
					a_t + ", " + sd_t;
		}
	}
	
	public static final class PeriodicSidefireRadarRecord extends ItsSensorRecord
	{
		public static class Lane
		{
			public int lane_num = 0;
			public int a_avg;
			public double sd_avg;
			public int a_85;
			public double sd_85;
			public int a_vol;
			public double sd_vol;
			public double a_occ;
			public double sd_occ;
			public double a_gap;
			public double sd_gap;
			public int a_c1;
			public double sd_c1;
			public int a_c2;
			public double sd_c2;
			public int a_c3;
			public double sd_c3;
			public int a_c4;
			public double sd_c4;
		}
		/**
		 * The list starts empty rather than null, so callers can add lanes at once; each Lane's
		 * lane_num defaults to 0.
		 */
		public ArrayList<Lane> lanes = new ArrayList<Lane>();
	}
	
	public static final class PeriodicDopplerRadarRecord extends ItsSensorRecord
	{
		public int a_avg;
		public double sd_avg;
		
		public int a_bq;
		public double sd_bq;
		
		public int a_tq;
		public double sd_tq;
		
		public int a_ct;
		public double sd_ct;
	}
	
	/**
	 * A traffic-service (HERE/TomTom) route summary: averages (a_*) and standard deviations (sd_*)
	 * of the speed, travel time and distance, and the free-flow (base) speed and time.
	 */
	public static final class PeriodicTrafficServiceRecord extends ItsSensorRecord
	{
		public double a_averageSpeed;
		public double sd_averageSpeed;

		public double a_trafficTime;
		public double sd_trafficTime;

		public double a_distance;
		public double sd_distance;

		public double a_baseSpeed;
		public double sd_baseSpeed;

		public double a_baseTime;
		public double sd_baseTime;
	}
	
	@Indexed
	@Property("t")
	public long timestamp;
	public int n;
}
