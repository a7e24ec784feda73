package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reports connection state over a window, either as raw reports per key or only as summary
 * buckets.
 */
public class MsgConnectednessHistory extends SolarNetControlMessage {

	public final static int ID = 44;
	
	public boolean 							query = false; 
	public boolean							summaryOnly = false;
	public long								window;
	public String 							unit = null;
	public String 							organization = null;
	public String[] 						units = null;

	/**
	 * simple asks for a unit's periods without connection (simpleReports) instead of the 5 minute
	 * buckets; globalQuery asks for all units of all organizations (sysadmins only). endDate, when
	 * not 0, ends the window; startDate is echoed back. reportQuery marks requests made for the
	 * performance report.
	 */
	public boolean							simple = false;
	public boolean							globalQuery = false;
	public boolean							reportQuery = false;
	public long								startDate;
	public long								endDate;
	
	/**
	 * Stays null until filled in, so readers must check for null.
	 */
	public HashMap<String, ConnectednessReport[]>	reports = null;
	public ArrayList<OverallReport> summaryReports = null;
	public ArrayList<SimpleReport> simpleReports = null;
	
	public static class ConnectednessReport {
		public long							time;
		public boolean 						connected;
		public int 							connectionType;
		public boolean						solarnet;
		public int							secondsSinceLastDataFromUnit;
		public double						temperature;
		public double 						signalStrength;
		public double						latitude;
		public double						longitude;
	}
	
	// Statistics over a time window
	// 1. How many boards connected of total
	// 2. Distribution of connectednessiness by strength in dbm signal
	// 3. Distribution of connectednesiness by temperature
	
	public static class OverallReport {
		public int 							unitCount;
		public long							time;
		public int 							connected;
		public int 							notConnected;
		/**
		 * There are 32 buckets over an 80 dBm span, so each bucket is about 2.5 dBm wide. For
		 * example, -100 goes into index 0.
		 */
		public int 							signalStrengths[] = new int[32];  // From -100 to -20
		public int 							connectionlessSignalStrengthsConnected[] = new int[32];  // From -100 to -20
		public int 							connectionlessSignalStrengthsUnconnected[] = new int[32];  // From -100 to -20
		public int 							secureProtocolSignalStrengthsConnected[] = new int[32];  // From -100 to -20
		public int 							secureProtocolSignalStrengthsUnconnected[] = new int[32];  // From -100 to -20
		/**
		 * There is one bucket per degree: index = temperature + 64, so -64 maps to 0 and 63 maps
		 * to 127.
		 */
		public int 							connectedByTemperature[] = new int[128];	// From -64 to 64 degrees
		public int 							notConnectedByTemperature[] = new int[128]; // From -64 to 64 degrees
	}
	
	/**
	 * One period without connection: when it began, how long it lasted, and whether the unit was
	 * connected again by the end of the window.
	 */
	public static class SimpleReport {
		public long							time;
		public long							disconnectLength;
		public boolean						connected;
	}

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.connectednessHistory(this);
	}

}
