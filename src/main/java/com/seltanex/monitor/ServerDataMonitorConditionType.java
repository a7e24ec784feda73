package com.seltanex.monitor;

/*************
 * Enum ServerDataMonitorConditionType contains the values of the 
 * string labels for the type of server data conditions that 
 * can occur and for which an alert should be sent out. 
 * 
 *************/
public enum ServerDataMonitorConditionType implements SmartzoneMonitorConditionType{
	/**
	 * The labels are what getValue returns for use in alert text.
	 */
	UNIT_DECREASE_WITHOUT_RESTART ("connected active units decreased in absence of restart"),
	LOW_HEAP ("low available heap"),
	/**
	 * The 10 seconds in this label is only text; no threshold is set here.
	 */
	MONGO_TIME_HIGH ("mongo-time value above 10 seconds");
	
	/**
	 * Fixed once for each constant.
	 */
	public final String label;

	/***
	 * ServerDataMonitorConditionType(String label)
	 * 
	 * Constructor that assigns each enum value its respective string label.
	 * 
	 * @param label - a placeholder for the string value associated with
	 * 			the server data condition.
	 */
	private ServerDataMonitorConditionType(String label) {
	    this.label = label;
	 }
	
	/***
	 * String getValue()
	 * 
	 * Returns the string value associated with the server data 
	 * condition.
	 * 
	 * @return String - a string label for the server data alert 
	 * 			condition.
	 */
	@Override
	public String getValue(){
		return label;
	}
}
