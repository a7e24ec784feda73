package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.query.Query;

/**
 * The audit log: what which user did to which unit of an organization, stored as LogEntry
 * documents and read back by the clients (MsgGetLogs).
 */
public class SolarNetLog
{
	private static final String LOG_ID = "SOLARNET_LOG";

	/** Records an action on a unit (unit may be null). The message is a format string. */
	public static void log(Organization org, UserAccount account, Asset unit, String tag, String format, Object... args)
	{
		LogEntry e = new LogEntry();
		e.date = System.currentTimeMillis();
		e.organization = org != null ? org.id : null;
		e.account = account != null ? account.id : null;
		e.accountID = account != null && account.id != null ? account.id.toString() : null;
		e.unit = unit != null ? unit.getMongoID() : null;
		e.tag = tag;
		try
		{
			e.message = args == null || args.length == 0 ? format : String.format(format, args);
		}
		catch(Exception ex)
		{
			e.message = format;
		}
		try
		{
			SolarNetServer.getMorphiaDS().save(e);
		}
		catch(Exception | Error ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	/** Records something a unit did by itself (no user involved), under the unit's organization. */
	public static void log(Asset unit, String tag, String format, Object... args)
	{
		log(unit.organization, null, unit, tag, format, args);
	}

	/** Records an action that concerns no unit. */
	public static void log(Organization org, UserAccount account, String tag, String format, Object... args)
	{
		log(org, account, (Asset) null, tag, format, args);
	}

	/**
	 * The organization's entries from start to stop (stop &lt; 0: until now), newest first; account,
	 * unit and tag narrow the result when not null.
	 */
	public static List<LogEntry> queryLogs(Organization org, UserAccount account, Asset unit, String tag, long start, long stop)
	{
		Query<LogEntry> q = SolarNetServer.getMorphiaDS().createQuery(LogEntry.class);
		q.useReadPreference(ReadPreference.nearest());
		q.filter("organization", org.id);
		if(account != null)
			q.filter("account", account.id);
		if(unit != null)
			q.filter("unit", unit.getMongoID());
		if(tag != null && !"".equals(tag))
			q.filter("tag", tag);
		q.filter("date >=", start);
		if(stop >= 0)
			q.filter("date <=", stop);
		q.order("-date");
		return q.asList();
	}
}
