package com.seltanex.monitor;

import java.util.HashMap;

/**
 * Typed snapshot of one pull of server diagnostics, parsed from the raw key/value text.
 */
public class ServerDataToCompare {
	
	// CONSTANTS
	public static final int  SEC_TO_MS                      = 1000;
	public static final int  MIN_TO_SEC                     = 60;
	public static final int  HOUR_TO_MIN                    = 60;
	public static final int  DAY_TO_HOUR                    = 24;  
	public static final String TIME_SINCE_START_KEY         = "Time since start";
	public static final String CONNECTED_ASSIGNED_UNITS_KEY = "Connected Assigned Units";
	public static final String ACTIVE_ASSIGNED_UNITS_KEY    = "Active Assigned Units";
	public static final String MONGO_QUERY_TIME_KEY         = "Mongo Query Time";
	public static final String MONGO_SAVE_TIME_KEY          = "Mongo Save Time";
	public static final String AVAILABLE_HEAP_KEY           = "Available Heap";
	public static final String ACTIVE_SERVER_KEY            = "Active Server";

	
	// GLOBAL VARIABLES
	public long timeSinceStart   = 0;
	public int  connectedAssignedUnits  = 0; 
	public int  activeAssignedUnits     = 0; 
	public double availableHeap    = 0; 
	public double mongoQueryTime   = 0; 
	public double mongoSaveTime    = 0; 
	public boolean activeServer    = false;
	
	/***
	 * Builds an object containing all the data to compare with the previous pull.
	 * 
	 * @param dataSer - The HashMap object containing the Key:Value data from a fetch to the server. 
	 */
	ServerDataToCompare(  HashMap<String, String> dataSer  ) throws NumberFormatException
	{
		// A missing key gives -1 for numeric fields and false for activeServer. A malformed value
		// throws NumberFormatException, so no partly filled object is returned.
		this.timeSinceStart        = parseTimeSinceStart(    dataSer.get(  TIME_SINCE_START_KEY  ) );
		this.connectedAssignedUnits = parseNumberOfUnits(    dataSer.get(  CONNECTED_ASSIGNED_UNITS_KEY ) );
		this.activeAssignedUnits    = parseNumberOfUnits(    dataSer.get(  ACTIVE_ASSIGNED_UNITS_KEY ) );
		this.availableHeap         = parseAvailableHeap(     dataSer.get(  AVAILABLE_HEAP_KEY  ) );
		this.mongoQueryTime        = parseMongoTime(         dataSer.get(  MONGO_QUERY_TIME_KEY     ) );
		this.mongoSaveTime         = parseMongoTime(         dataSer.get(  MONGO_SAVE_TIME_KEY      ) );
		this.activeServer          = parseActiveServer(      dataSer.get(  ACTIVE_SERVER_KEY       ) );
	}

	/**
	 * Converts a string to an long type to qualify it.
	 * 
	 * @param strValue - The value of the Hash Map 
	 * 					 Ex: "Time since start" : "strValue"
	 * @return The long value in milliseconds
	 */
	private long parseTimeSinceStart( String strValue ) throws NumberFormatException
	{
		// -1 is returned only for a null input. Any non-null input yields a value of 0 or more in
		// milliseconds.
		long returnValue = -1;
		long dayValue    = -1, hourValue = -1, minValue = -1, secValue  = -1;
    	int  index       = -1;

		if (  strValue != null  )
		{
			String tempStr = strValue.trim();
			// First day
	    	index        = tempStr.indexOf("day");
	    	if (  index != -1  )
	    	{
	    		// The text before "day" must be a whole number. Anything else throws
	    		// NumberFormatException out of the constructor.
	    		dayValue = Long.parseLong(   tempStr.substring( 0, index ).trim()   );
	    		// "days" is one character longer than "day", so the suffix is cut by 4 characters
	    		// here or by 3 in the else branch.
	    		if (  tempStr.indexOf("days") != -1  )
	    		{
	    			tempStr   = tempStr.substring(  index + 4 ).trim(); // Eliminate "days" or "day"
	    		}
	    		else
	    		{
	    			tempStr  = tempStr.substring( index + 3 ).trim();
	    		}
	    	}
	    	
	    	// Then seconds
	    	index        = tempStr.lastIndexOf(  ":"  );
	    	if (  index != -1  ) // If string has typical structure "00:00:00"
	    	{
	    		// Seconds may be fractional, for example "05.7s". They are parsed as a double and
	    		// then truncated toward zero, so 5.7 becomes 5.
	    		secValue = ((Double) Double.parseDouble(   tempStr.substring( index + 1 ).replace("s","").trim()   )).longValue();
	    		
	    		tempStr   = tempStr.substring( 0, index ).trim();
	    		
	    		
	        	// Then minutes
	    		index        = tempStr.lastIndexOf(  ":"  );
	    		if (  index != -1  )
	    		{
	    			minValue = Long.parseLong(   tempStr.substring( index + 1 ).trim()  );
	    			tempStr   = tempStr.substring( 0, index ).trim();
	    			
		        	// Then hours
	    			if ( !(  tempStr.trim().isEmpty() )  )
	    			{
	    				hourValue = Long.parseLong(  tempStr.trim()  );
	    			}
	    			
	    		}
	    		else
	    		{
	    			// With only one colon ("MM:SS"), the part left before it is the minutes and no
	    			// hours are set.
	    			minValue = Long.parseLong(   tempStr.trim()  );
	    		}
	    	}
	    	else // Then the remaining string is just a number for seconds with an "s".
	    	{
	    		 // With no colon at all, the whole remainder is seconds. Every "s" is stripped, so
	    		 // "42s" gives 42.
	    		 secValue = ((Double) Double.parseDouble(   tempStr.replace( "s" , "" ).trim()   )).longValue();
	    	}
	    	
	    	// Calculate total number of ms
	    	returnValue   = (dayValue  != -1 ) ? dayValue  : 0;        //- day
	    	// Parts left at -1 count as 0. For example, "1 day 02:03:04" gives
	    	// ((1*24+2)*60+3)*60+4 = 93784 s, which becomes 93784000 ms.
	    	returnValue   = returnValue * DAY_TO_HOUR   + ((hourValue != -1 ) ? hourValue : 0);   //- hour
	    	returnValue   = returnValue * HOUR_TO_MIN   + ((minValue  != -1 ) ? minValue  : 0);   //- and minutes
	    	returnValue   = returnValue * MIN_TO_SEC    + ((secValue  != -1 ) ? secValue  : 0);   //- and seconds
	    	returnValue   = returnValue * SEC_TO_MS;               //- to convert into milliseconds
		}
	
    	return returnValue;
	}
	
	
	/***
	 * Converts a string to an int type to qualify it as an int.
	 * 
	 * @param strValue -  Ex1: 0
	 *                    Ex2: 10[with spaces around the number]
	 * @return The int value of the string.
	 */
	private int parseNumberOfUnits( String strValue ) throws NumberFormatException {
		int returnValue = -1;
		
		if (  strValue != null  )
		{
			returnValue = Integer.parseInt(   strValue.trim()   );
		}
		
		return returnValue;
	}
	
	/***
	 * Converts a string to an double type to qualify it as a double.
	 * Must receive the string value in form:
	 * 
	 * E.g. and expected parameter output
	 * param strValue 426.0G
	 * param returnValue 426.0
	 * 
	 * @param strValue
	 * @return double value of the string
	 */
	private double parseAvailableHeap( String strValue ) throws NumberFormatException
	{
		double returnValue = -1;
		
		if (  strValue != null  )
		{
			// Every "G" is removed, not just a trailing one. The number keeps the unit the server
			// reported it in.
			returnValue = Double.parseDouble(   strValue.trim().replace("G","")   );
		}
		
		return returnValue;  
	}
	
	
	
	/***
	 * Converts a string to an double type to qualify it as a double.
	 * Must receive the string value in form:
	 * 
	 * E.g. and expected parameter output
	 * param strValue 426.0ms
	 * param returnValue 426.0
	 * 
	 * @param strValue
	 * @return double value of the string.
	 */
	private double parseMongoTime( String strValue ) throws NumberFormatException
	{
		double returnValue = -1;
		
		if (  strValue != null  )
		{
			returnValue = Double.parseDouble(   strValue.trim().replace("ms","")   );
		}
		
		return returnValue;
	}

	
	/***
	 * Converts a string to boolean type to qualify it as a boolean.
	 * Must receive the string value as true or false
	 * 
	 * E.g. and expected parameter input/output
	 * param strValue "true"
	 * param returnValue true
	 * 
	 * param strValue "asdfsdgs"
	 * param returnValue false
	 * 
	 * param strValue "false"
	 * param returnValue false
	 * 
	 * @param strValue
	 * @return boolean value of the string
	 */
	private boolean parseActiveServer( String strValue )
	{
		boolean returnValue = false;
		
		if (  strValue != null  )
		{
			// Only the exact, case-sensitive text "true" (after trimming) counts as true. "True"
			// or "yes" give false.
			returnValue = (   "true".equals(   strValue.trim()   )   );
		}
		
		return returnValue;
	}

}
