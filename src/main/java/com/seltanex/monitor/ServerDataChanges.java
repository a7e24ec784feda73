package com.seltanex.monitor;

import java.text.DecimalFormat;

/*******
 * class ServerDataChanges
 * 
 * Holds all the server data values for which changes are needed to be
 * evaluated. Provides static methods for each which compares two 
 * values. Also provides a static method getServerDataChanges() that 
 * compares the values of two full ServerDataToCompare objects.
 *
 */
public class ServerDataChanges {
	/**
	 * The literal "%%" leaves one '%' after "%PERCENT_VALUE%" is replaced, giving for example "5s
	 * (12.50%)".
	 */
	private static final String TIME_VALUE = "%VALUE% (%PERCENT_VALUE%%)";
	private static final String HEAP_VALUE = "%VALUE%G (%PERCENT_VALUE%%)";
	private static final String MONGO_TIME_VALUE = "%VALUE%ms (%PERCENT_VALUE%%)";
	private static final String UNITS_VALUE = "%VALUE% (%PERCENT_VALUE%%)";
	/**
	 * DecimalFormat is not thread-safe, and this static instance is shared by every call.
	 */
	private static DecimalFormat df = new DecimalFormat("0.00");

	public String timeSinceStart;
	public String availableHeap;
	public String mongoQueryTime;
	public String mongoSaveTime;
	public String activeAssignedUnits;
	public String connectedAssignedUnits;
	public String activeServer;
	
	ServerDataChanges() {
		this.timeSinceStart = "";
		this.availableHeap = "";
		this.mongoQueryTime = "";
		this.mongoSaveTime = "";
		this.activeAssignedUnits = "";
		this.connectedAssignedUnits = "";
		this.activeServer = "";
	}

	/***
	 * static public ServerDataChanges getServerDataChanges(ServerDataToCompare newData, ServerDataToCompare oldData)
	 * 
	 * Static method that compares the values of two ServerDataToCompare objects and returns the ServerDataChanges
	 * object with the stored values.
	 * 
	 * @param newData - the newest / active ServerDataToCompare object.
	 * @param oldData - the older / previous ServerDataToCompare object.
	 * @return ServerDataChanges - the fully populated ServerDataChanges object holding the comparison values.
	 */
	static public ServerDataChanges getServerDataChanges(ServerDataToCompare newData, ServerDataToCompare oldData) {
		ServerDataChanges returnData = new ServerDataChanges();

		// A null newData gives all fields as empty strings. A null oldData compares against zero
		// or false.
		if (newData != null) {
			returnData.timeSinceStart = getTimeSinceStart(newData.timeSinceStart,
					(oldData != null) ? oldData.timeSinceStart : 0);
			returnData.availableHeap = getAvailableHeap(newData.availableHeap,
					(oldData != null) ? oldData.availableHeap : 0);
			returnData.mongoQueryTime = getMongoTime(newData.mongoQueryTime,
					(oldData != null) ? oldData.mongoQueryTime : 0);
			returnData.mongoSaveTime = getMongoTime(newData.mongoSaveTime,
					(oldData != null) ? oldData.mongoSaveTime : 0);
			returnData.activeAssignedUnits = getUnits(newData.activeAssignedUnits,
					(oldData != null) ? oldData.activeAssignedUnits : 0);
			returnData.connectedAssignedUnits = getUnits(newData.connectedAssignedUnits,
					(oldData != null) ? oldData.connectedAssignedUnits : 0);
			returnData.activeServer = getActiveServer(newData.activeServer,
					(oldData != null) ? oldData.activeServer : false);
		}

		return returnData;
	}
	
	/***
	 * static private String convertTimeSinceStartChange(long timeValue)
	 * 
	 * Converts the bare millisecond value of timeValue into a string like 'D day H:M:S.MILLISs'
	 * 
	 * @param timeValue - the long value to convert.
	 * @return String - the formatted time string value, or null for a value of 0.
	 */
	private static String convertTimeSinceStartChange(long timeValue) throws NumberFormatException {
		// Breaks down in order: ms to s (1000), s to min (60), min to h (60), h to days (24). The
		// remainder goes into the days slot.
		int[] divisors = new int[] {1000, 60, 60, 24};
		long[] timeValues = new long[divisors.length + 1];
		String returnValue = null;
		long tempValue = timeValue;
		int index = -1;

		// A negative input gives negative parts, because Java's % keeps the sign. An input of 0
		// leaves index at -1, and the method returns null.
		while (tempValue != 0) {
			index++;

			if (index < divisors.length) {
				timeValues[index] = tempValue % divisors[index];
				tempValue = tempValue / divisors[index];
			} else {
				timeValues[index] = tempValue;
				tempValue = 0;
			}
		}

		if (index > -1) {
			returnValue = "";
		}

		// The string is built from the right, so the millisecond part comes first. For example,
		// 90061001 ms gives "1 day 1:1:1.001s". Zero minutes or hours are left out only when no larger
		// part follows, so 3605000 ms gives "1:0:5.000s"; there is no padding.
		for (int i = 0; i <= index; i++) {
			switch (i) {
			case 0:
				returnValue = String.format("%03d", Math.abs(timeValues[i])) + "s" + returnValue;
				if (index == 0) {
					returnValue = ((timeValues[i] < 0) ? "-0." : "0.") + returnValue;
				}
				break;
			case 1:
				returnValue = Long.toString(timeValues[i]) + "." + returnValue;
				break;
			case 2:
			case 3:
				if (timeValues[i] != 0 || i < index) {
					returnValue = Long.toString(timeValues[i]) + ":" + returnValue;
				}
				break;
			case 4:
			    if (timeValues[i] != 0) {
			        returnValue = Long.toString(timeValues[i]) +
			                (timeValues[i] > 1 ? " days " : " day ") +
			                returnValue;
			    }
			    break;
			default:
				break;
			}
		}

		return returnValue;
	}
	
	/***
	 * static public String getTimeSinceStart(long newValue, long oldValue)
	 * 
	 * Gets the difference of the two values and then populates value and percent difference into final string. Value
	 * string is formatted by convertTimeSinceStartChange().
	 * 
	 * @param newValue - the new and active value of the time-since-start long integer.
	 * @param oldValue - the older and previous value of the time-since-start long integer;
	 * @return String - the time-since-start comparison string.
	 */
	public static String getTimeSinceStart(long newValue, long oldValue) {
		String returnValue = null;
		long diffValue = newValue - oldValue;
		// With oldValue 0 the change is divided by itself, giving 100%, or NaN when both values
		// are 0.
		double percentDiffValue = ((diffValue / ((oldValue != 0) ? (1.0 * oldValue) : (1.0 * diffValue))) * 100.0);
		String tempValue = convertTimeSinceStartChange(diffValue);

		returnValue = TIME_VALUE.replace("%VALUE%", ((tempValue != null) ? tempValue : "0.0s"))
				.replace("%PERCENT_VALUE%", df.format(percentDiffValue));

		return returnValue;
	}
	
	/***
	 * static public String getAvailableHeap(double newValue, double oldValue)
	 * 
	 * Gets the difference of the two values and then populates value and percent difference into final string. Value
	 * string is formatted as 'VALUEG (PERCENT%)'.
	 * 
	 * @param newValue - the new and active value of the available-heap double.
	 * @param oldValue - the older and previous value of the available-heap double;
	 * @return String - the available-heap comparison string.
	 */
	public static String getAvailableHeap(double newValue, double oldValue) {
		String returnValue = null;
		double diffValue = newValue - oldValue;
		// With oldValue 0 the result is 100%, or NaN when both are 0, which df prints as NaN.
		double percentDiffValue = ((diffValue / ((oldValue != 0) ? oldValue : diffValue)) * 100.0);

		returnValue = HEAP_VALUE.replace("%VALUE%", df.format(diffValue)).replace("%PERCENT_VALUE%",
				df.format(percentDiffValue));

		return returnValue;
	}

	/***
	 * static public String getMongoTime(double newValue, double oldValue)
	 * 
	 * Gets the difference of the two values and then populates value and percent difference into final string. Value
	 * string is formatted as 'VALUEms (PERCENT%)'.
	 * 
	 * @param newValue - the new and active value of the mongo time double.
	 * @param oldValue - the older and previous value of the mongo time double;
	 * @return String - the mongo comparison string.
	 */
	public static String getMongoTime(double newValue, double oldValue) {
		String returnValue = null;
		double diffValue = newValue - oldValue;
		// Same as for heap: with no old value the change reads as 100%, or NaN when both are 0.
		double percentDiffValue = ((diffValue / ((oldValue != 0) ? oldValue : diffValue)) * 100.0);

		returnValue = MONGO_TIME_VALUE.replace("%VALUE%", df.format(diffValue)).replace("%PERCENT_VALUE%",
				df.format(percentDiffValue));

		return returnValue;
	}

	/***
	 * static public String getUnits(int newValue, int oldValue)
	 * 
	 * Gets the difference of the two values and then populates value and percent difference into final string. Value
	 * string is formatted as 'VALUE (PERCENT%)'.
	 * 
	 * @param newValue - the new and active value of the units integer.
	 * @param oldValue - the older and previous value of the units integer;
	 * @return String - the units comparison string.
	 */
	public static String getUnits(int newValue, int oldValue) {
		String returnValue = null;
		// An int difference can overflow for extreme inputs. The percent uses double division, so
		// there is no integer truncation.
		int diffValue = newValue - oldValue;
		double percentDiffValue = ((diffValue / ((oldValue != 0) ? (1.0 * oldValue) : (1.0 * diffValue))) * 100.0);

		returnValue = UNITS_VALUE.replace("%VALUE%", Integer.toString(diffValue)).replace("%PERCENT_VALUE%",
				df.format(percentDiffValue));

		return returnValue;
	}
	
	/***
	 * static public String getActiveServer(boolean newValue, boolean oldValue)
	 * 
	 * Checked if the passed in values are the same. If they are than no change has occurred, else there is a change
	 * and technically the value has flipped from then older.
	 * 
	 * @param newValue - the new and active value of the flipped active-server boolean.
	 * @param oldValue - the older and previous value of the flipped active-server boolean;
	 * @return String - the active-server comparison string.
	 */
	public static String getActiveServer(boolean newValue, boolean oldValue) {
		String returnValue = null;

		// Reports the flip as "old -> new", otherwise "No Change".
		returnValue = (newValue != oldValue) ? oldValue + " -> " + Boolean.toString(newValue) : "No Change";
		
		return returnValue;
	}
}
