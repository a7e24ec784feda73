/*
 * Turns the string returned by a condition type's getValue() into a new monitor condition object,
 * one per call. The switch matches that string against the constants declared on
 * SmartzoneMonitorConditionType, so an implementation has to return one of those exact strings.
 * Any other value is logged and the method returns null, which callers must handle.
 */
package com.seltanex.monitor;

import com.seltanex.info.Log;

/**************************************************************************************************************************
 * Builds the monitor condition that matches the value of a SmartzoneMonitorConditionType.
 * 
 * @see <i>com.seltanex.monitor.SmartzoneMonitorConditionType</i><br><i>ExecutionRecordMonitor</i>
 * 
 *
 **************************************************************************************************************************/
public abstract class SmartzoneMonitorConditionFactory
{
	private  static final String LOG_ID = "SMARTZONE_MONITOR_CONDITION_FACTORY";
	
	public static SmartzoneMonitorCondition buildMonitorCondition( SmartzoneMonitorConditionType monitorCondType )
	{
		SmartzoneMonitorCondition monitorCond = null;
		
		// A switch on a String compares with equals, so a null monitorCondType or a null
		// getValue() throws NullPointerException instead of reaching the default branch.
		switch( monitorCondType.getValue() )
		{
			case SmartzoneMonitorConditionType.FIVE_CONTINUOUS:
			{
				monitorCond = new ExecutionRecordMonitorErrorConditionFiveConsecutive();
				break;
			}
			case SmartzoneMonitorConditionType.TEN_IN_THIRTY:
			{
				monitorCond = new ExecutionRecordMonitorErrorConditionTenInThirty();
				break;
			}
			case SmartzoneMonitorConditionType.UNIT_DECREASE_WITHOUT_RESTART:
			{
				monitorCond = new ServersDataMonitorErrorConditionUnitsLow();
				break;
			}
			case SmartzoneMonitorConditionType.LOW_HEAP:
			{
				monitorCond = new ServersDataMonitorErrorConditionHeapLow();
				break;
			}
			case SmartzoneMonitorConditionType.MONGO_TIME_HIGH:
			{
				monitorCond = new ServersDataMonitorErrorConditionMongoTimeHigh();
				break;
			}
			// monitorCond stays null here, so the error is logged and null is returned.
			default:
			{
				Log.error(LOG_ID, "There was an type-related error while trying to instantiate an SmartzoneMonitorCondition.");
			}
		}
		
		return monitorCond;
	}
}
