/*
 * Stores one line of a debug log as its own document, linked to the parent log by logID, ordered
 * by index and dated for expiry. getLogLines reads a log's lines in order, and reapOldLogLines
 * deletes those 90 days old or older.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.Query;

@Entity( noClassnameStored = true )
@Indexes ({
    // The compound index on logID and index serves getLogLines, which filters on the first field
    // and sorts on the second.
    @Index(fields = {
        @Field("logID"), @Field("index")
    })
})
public final class SolarNetDebugLogLine
{
	private static final String LOG_ID = "SolarNetDebugLogLine";
	
	@Id public ObjectId id;
	
	@Indexed public ObjectId logID;
	
	public String text;
	
	public int index;
	
	@Indexed public long date;

	public SolarNetDebugLogLine()
	{
		
	}
	
	// The id argument is the parent log's id, not this line's own id, which saving assigns.
	public SolarNetDebugLogLine(ObjectId id, String text, int index)
	{
		this.logID = id;
		this.text = text;
		this.index = index;
		this.date = System.currentTimeMillis();
	}

	public static List<SolarNetDebugLogLine> getLogLines( ObjectId targetLogID )
	{
		Query<SolarNetDebugLogLine> query = SolarNetServer.getMorphiaDS().createQuery( SolarNetDebugLogLine.class ).
			filter("logID =", targetLogID);
		// Reads from the primary so that lines just saved with a single acknowledgement are
		// included.
		query.queryPrimaryOnly();
		query.order( "index" );
		return query.asList();
	}
	
	public static void reapOldLogLines()
	{
		Log.info(LOG_ID, "Deleting old SolarNetDebugLogLines...");
		// The cutoff is 90 days in milliseconds and inclusive, and each line is judged by its own
		// date, apart from its parent header.
		Query<SolarNetDebugLogLine> q = SolarNetServer.getMorphiaDS().createQuery(SolarNetDebugLogLine.class).
			filter("date <=", System.currentTimeMillis() - 7776000000l);
		
		SolarNetServer.getMorphiaDS().delete(q);
		Log.info(LOG_ID, "done deleting old debug log lines.");
	}
}
