package com.seltanex.monitor;

/**************************************************************************************************************************
 * Interface for the different types of ways that the monitor components use to describe which monitor conditions to use.
 * 
 * @see <i>com.seltanex.monitor.SmartzoneMonitorConditionFactory</i><br><i>ExecutionRecordMonitor</i>
 * 
 *
 **************************************************************************************************************************/
public interface SmartzoneMonitorConditionType
{
	/**
	 * Must return one of the constants below for SmartzoneMonitorConditionFactory to build a
	 * condition; any other text yields null.
	 */
	public abstract String getValue();
	
	/**
	 * These texts are the switch keys in the factory, so editing one changes which values are
	 * recognised.
	 */
	public final static String FIVE_CONTINUOUS 						= "5 times in a row";
	public final static String TEN_IN_THIRTY 							= "10 times within a 30 minutes time-frame";
	public final static String UNIT_DECREASE_WITHOUT_RESTART 			= "connected active units decreased in absence of restart";
	public final static String LOW_HEAP 								= "low available heap";
	public final static String MONGO_TIME_HIGH							= "mongo-time value above 10 seconds";
}
