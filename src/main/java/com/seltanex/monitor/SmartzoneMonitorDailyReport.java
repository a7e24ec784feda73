/*
 * Sends the collected statistics once a day. The constructor schedules the next 9:00 run, and each
 * poll checks whether that time has passed. When it has, poll drains the collector with
 * getAndClear and emails every user last given to populateUsers. Nothing here runs on its own
 * timer, so poll has to be called repeatedly from outside.
 */
package com.seltanex.monitor;

import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

/**************************************************************************************************************************
 * Sends the collected statistics by email to the users once a day, at 9:00 am.
 * 
 *
 **************************************************************************************************************************/
class SmartzoneMonitorDailyReport
{
	private ArrayList<MsgUserAccount>	usersToAlert;
	private ZonedDateTime				nextRunTime;
	
	public SmartzoneMonitorDailyReport()
	{
		this.usersToAlert = new ArrayList<>();
		
		ZonedDateTime now = ZonedDateTime.now();
		// Example: created at 14:20, today's 9:00 is already past, so the first run moves to
		// tomorrow at 9:00. Created at 8:10, it runs today at 9:00.
		this.nextRunTime = now
					.withHour(9)						// 9:XX am
					.truncatedTo(ChronoUnit.HOURS);		// 9:00 am
		
		if (this.nextRunTime.isBefore(now))
		{
			this.nextRunTime = this.nextRunTime.plusDays(1); 	// Tomorrow at 9:00 am
		}
	}
	
	public void poll(SmartzoneMonitorStatisticsCollector statisticsCollector) {
		ZonedDateTime now = ZonedDateTime.now();
		// The next run advances one day from the scheduled time, not from now. If polling stalls
		// for several days, each later poll fires again with freshly emptied counts until the
		// schedule catches up.
		if (now.isAfter(this.nextRunTime)) {
			SmartzoneMonitorStatistics statistics = statisticsCollector.getAndClear();
			this.send(statistics);
			
			this.nextRunTime = this.nextRunTime.plusDays(1); 	// Tomorrow at 9:00 am
		}
	}
	
	public void populateUsers( ArrayList<MsgUserAccount> users )
	{
		// The contents are replaced rather than merged, and the caller's list object is not kept.
		this.usersToAlert.clear();
		this.usersToAlert.addAll( users );
	}
	
	private void send(SmartzoneMonitorStatistics statistics) {
	    for ( MsgUserAccount user : this.usersToAlert )
	    {
	    	// Every recipient gets its own email built from the same statistics snapshot.
	    	SmartzoneMonitorEmail email = new SmartzoneMonitorDailyReportEmail(
                user.fullName,
                user.email,
                statistics
            );
	    	
	    	email.send();
	    }
	}
}
