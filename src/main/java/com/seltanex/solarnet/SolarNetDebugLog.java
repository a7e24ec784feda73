/*
 * Records one user's debug session in the database: the header document holds who, from where and
 * when, and each logged message becomes a separate SolarNetDebugLogLine tied to it by the header's
 * id and a running index. The constructor saves the header and a first line, and log then stamps
 * the finish time and queues both saves on the debug log thread pool. Static helpers list recent
 * headers and delete old ones.
 */
package com.seltanex.solarnet;

import com.mongodb.WriteConcern;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;

import java.net.InetAddress;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public final class SolarNetDebugLog
{
	private static final String LOG_ID = "SolarNetDebugLog";
	
	@Id public ObjectId id;
	
	public ObjectId orgID;
	
	public ObjectId accountID;
	
	public String orgName;
	
	public String username;
	
	public String fullName;
	
	@Indexed public long dateStarted;
	
	public long dateFinished;
	
	/**
	 * Next line index; the constructor's first line takes 0, so logged messages start at 1.
	 */
	public volatile int lineCount = 0;
	
	public InetAddress clientAddress;
	
	public SolarNetDebugLog()
	{
		
	}
	
	public SolarNetDebugLog( UserAccount account, InetAddress inetAddress ) {
		if ( account == null )
		{
			throw new IllegalArgumentException("account may not be null");
		}
		
		this.accountID = account.id;
		this.orgID = account.organization.id;
		this.orgName = account.organization.name;
		this.username = account.username;
		this.fullName = account.fullname;
		this.clientAddress = inetAddress;
		
		dateStarted = System.currentTimeMillis();
		dateFinished = System.currentTimeMillis();
		
		// The header is saved first because saving assigns its ObjectId, which the first line
		// needs as its logID; the header waits for two acknowledgements, the line for one.
		SolarNetServer.getMorphiaDS().save(this, WriteConcern.W2);
		SolarNetServer.getMorphiaDS().save(new SolarNetDebugLogLine(id, "Starting up.", lineCount++), WriteConcern.W1);
	}
	
	// saves happen asynchronously on the debug log thread pool; this method is not synchronized
	public void log( String message )
	{
		dateFinished = System.currentTimeMillis();
		// The index is taken on the calling thread, so each line keeps its place even if pooled
		// saves run out of order; the header is saved again each time to persist the new
		// dateFinished and lineCount.
		int index = lineCount++;
		
		SolarNetServer.debugLogThreadPool.execute( () -> {
			SolarNetServer.getMorphiaDS().save(this, WriteConcern.W1);
			SolarNetServer.getMorphiaDS().save(new SolarNetDebugLogLine(id, message, index), WriteConcern.W1);
		});
	}
	
	public MsgDebugLog.LogDescription toLogDescription()
	{
		MsgDebugLog.LogDescription l = new MsgDebugLog.LogDescription();
		
		l.organization = orgName;
		l.username = username;
		l.id = id.toString();
		l.startDate = dateStarted;
		l.endDate = dateFinished;
		l.clientAddress = clientAddress != null ? clientAddress.getHostAddress() : null;
		
		return l;
	}

	public static List<SolarNetDebugLog> getLogList(long window)
	{
		// window is in milliseconds: 3,600,000 returns the logs started in the last hour, oldest
		// first.
		Query<SolarNetDebugLog> query = SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLog.class).
			filter("dateStarted >=", System.currentTimeMillis() - window);
		query.order("dateStarted");
		return query.asList();
	}
	
	public String getLogsAsString() {
		Log.info( LOG_ID , "getting logs for %s", id);
		StringBuilder b = new StringBuilder();
		// Lines come back sorted by index, each followed by a newline, so the result ends with
		// one, and a log with no lines gives an empty string.
		for ( SolarNetDebugLogLine l : SolarNetDebugLogLine.getLogLines( id ) )
		{
			b.append( l.text );
			b.append( "\n" );
		}
		return b.toString();
		
	}
	
	public static void reapOldLogs()
	{
		Log.info(LOG_ID,  "Deleting old SolarNetDebugLogs...");
		// 7,776,000,000 ms is 90 days; only headers are deleted here, while lines are reaped by
		// their own date in SolarNetDebugLogLine.reapOldLogLines.
		Query<SolarNetDebugLog> q = SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLog.class).
			filter("dateStarted <", System.currentTimeMillis() - 7776000000l);
		
		SolarNetServer.getMorphiaDS().delete(q);
		Log.info(LOG_ID, "done deleting old debug logs.");
	}
}
