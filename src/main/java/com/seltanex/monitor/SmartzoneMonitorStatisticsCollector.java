/*
 * Accumulates counts between daily reports. The counting methods may run on different threads,
 * while getAndClear returns the totals and resets everything for the next period. Distinct
 * organization and scenario IDs are counted in sets guarded by the instance lock, and the plain
 * counters are atomics.
 */
package com.seltanex.monitor;

import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

class SmartzoneMonitorStatisticsCollector
{
	private static SmartzoneMonitorStatisticsCollector instance = null;
	
	private HashSet<String>		organizationIDs;
	private HashSet<String>		scenarioIDs;
	
	private AtomicInteger		executionRecords;

	private AtomicInteger		alertsSent;
	private AtomicInteger		alertsIgnored;
	
	public SmartzoneMonitorStatisticsCollector()
	{
		// The initial capacity of 2000 only presizes the set, which still grows beyond it.
		this.organizationIDs						= new HashSet<>( 2000 );
		this.scenarioIDs							= new HashSet<>( 2000 );
		
		this.executionRecords						= new AtomicInteger( 0 );
		
		this.alertsSent								= new AtomicInteger( 0 );
		this.alertsIgnored							= new AtomicInteger( 0 );
	}

	public void countExecutionRecord(MsgExecutionRecord msg) {
		String organizationID 					= msg.executionRecord.organizationID;
		String scenarioID						= msg.executionRecord.scenarioID;
		
		this.executionRecords.incrementAndGet();
		
		// HashSet is not thread-safe, so these adds and the size-and-clear in getAndClear share
		// one lock. A duplicate ID adds nothing, so size() is the distinct count, and a null ID
		// counts as one entry.
		synchronized (this) {
			this.organizationIDs.add(organizationID);
			this.scenarioIDs.add(scenarioID);
		}
	}
	
	public void countAlertSent()
	{
		this.alertsSent.incrementAndGet();
	}
	
	public void countAlertIgnored()
	{
		this.alertsIgnored.incrementAndGet();
	}
	
	private String getUptimeString()
	{
		RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
		long uptime = rb.getUptime();
		
		// Example: 90,061,000 ms gives days 1, hours 25 % 24 = 1 and minutes 1501 % 60 = 1, so the
		// text is "up 1 day, 01:01".
		int days = (int) (uptime / 86_400_000);
		int hours = (int) (uptime / 3_600_000 % 24);
		int minutes = (int) (uptime / 60_000 % 60);
		
		return String.format(
			"up %d day%s, %02d:%02d",
			days,
			(days == 1 ? "" : "s"),
			hours,
			minutes
		);
	}
	
	public SmartzoneMonitorStatistics getAndClear()
	{
		SmartzoneMonitorStatistics statistics = new SmartzoneMonitorStatistics();
		statistics.uptimeString = this.getUptimeString();
		
		synchronized (this)
		{
			statistics.organizationIDs = this.organizationIDs.size();
			this.organizationIDs.clear();
			
			statistics.scenarioIDs = this.scenarioIDs.size();
			this.scenarioIDs.clear();
		}
		
		// getAndSet reads and zeroes in one step, so an increment made at the same moment lands in
		// either this report or the next. The counters and the sets are reset at separate moments,
		// so one record's ID and its count can fall into different periods.
		statistics.alertsSent = this.alertsSent.getAndSet(0);
		statistics.alertsIgnored = this.alertsIgnored.getAndSet(0);
		statistics.executionRecords = this.executionRecords.getAndSet(0);
		
		return statistics;
	}
}
