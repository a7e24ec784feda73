/*
 * Picks the concrete email class for an email type and passes on only the arguments that class
 * takes. The execution-record alert and cleared emails receive scenarioID and er, and the
 * server-data emails receive serverName; the other arguments are ignored for that type. Each call
 * returns a new, unsent email, and the caller calls send().
 */
package com.seltanex.monitor;

import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;

/**************************************************************************************************************************
 * Builds the monitor email that matches a SmartzoneMonitorEmailType.
 * 
 * @see <i>com.seltanex.monitor.SmartzoneMonitorEmailType</i><br><i>ExecutionRecordMonitor</i>
 * 
 *
 **************************************************************************************************************************/
public abstract class SmartzoneMonitorEmailFactory
{
	/**
	 * This is the same log id the condition factory uses, so errors from both factories appear
	 * under one name.
	 */
	private  static final String LOG_ID = "SMARTZONE_MONITOR_CONDITION_FACTORY";
	
	public static SmartzoneMonitorEmail buildEmail( SmartzoneMonitorEmailType monitorCondType, String fullName, String email,
			SmartzoneMonitorCondition ermc, String scenarioID, ExecutionRecord.ExecutionError er, String serverName )
	{
		SmartzoneMonitorEmail monitorEmail = null;
		
		// Switching on a null enum throws NullPointerException. All four current constants have
		// cases, so the default branch, which returns null, is reached only if a constant is added
		// without a case.
		switch ( monitorCondType )
		{
			case ALERT:
			{
				monitorEmail = new ExecutionRecordMonitorAlertEmail( fullName, email, ermc, scenarioID, er );
				break;
			}
			case ALERT_CLEARED:
			{
				monitorEmail = new ExecutionRecordMonitorInfoEmail( fullName, email, ermc, scenarioID, er );
				break;
			}
			case SERVER_DATA_ALERT:
			{
				monitorEmail = new ServersDataMonitorAlertEmail( fullName, email, ermc, serverName);
				break;
			}
			case SERVER_DATA_ALERT_CLEARED:
			{
				monitorEmail = new ServersDataMonitorInfoEmail( fullName, email, ermc, serverName);
				break;
			}
			default:
			{
				Log.error(LOG_ID, "There was a type-related error while trying to instantiate an SmartzoneMonitorEmail.");
			}
		}
		
		return monitorEmail;
	}
}
