/*
 * Plain snapshot of the totals that getAndClear returns and the daily report email renders.
 */
package com.seltanex.monitor;

class SmartzoneMonitorStatistics
{
	public String uptimeString;
	public int organizationIDs;
	public int scenarioIDs;
	
	public int executionRecords;
	
	public int alertsSent;	
	public int alertsIgnored;
}
