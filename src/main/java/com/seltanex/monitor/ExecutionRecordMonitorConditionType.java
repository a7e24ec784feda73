package com.seltanex.monitor;

/*************
 * Enum ExecutionRecordMonitorConditionType contains the values of the 
 * string labels for the type of Execution-Record error conditions that 
 * can occur and for which an alert should be sent out. 
 * 
 *************/
public enum ExecutionRecordMonitorConditionType implements SmartzoneMonitorConditionType{
	/**
	 * The label is put into the emails as the error type, through the condition's conditionText.
	 */
	FIVE_CONTINUOUS ("5 times in a row"),
	TEN_IN_THIRTY ("10 times within a 30 minutes time-frame");
	
	/**
	 * Each label is fixed once per constant and is the value that getValue returns.
	 */
	public final String label;

	/***
	 * ExecutionRecordMonitorConditionType(String label)
	 * 
	 * Constructor that assigns each enum value its respective string label.
	 * 
	 * @param label - a placeholder for the string value associated with
	 * 			the execution-record error condition.
	 */
	private ExecutionRecordMonitorConditionType(String label) {
	    this.label = label;
	 }
	
	/***
	 * String getValue()
	 * 
	 * Returns the string value associated with the execution record 
	 * check flag.
	 * 
	 * @return String - a string label for the execution record warning or 
	 * 			alert condition.
	 */
	@Override
	public String getValue(){
		return label;
	}
}
