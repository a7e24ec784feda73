/*
 * Persists travel-time readings keyed by a pair id. Each reading holds a speed in KPH, a travel
 * time and a route flag, and is stored in the smartzone Morphia datastore. The per-pair lookups
 * return the latest reading, a date range or an oldest-first cursor, and each first rewrites a
 * demo pair id to its 18-character base id, so demo sensors share the base sensor's data. getRange
 * without a pair id spans all pairs, getCSVData formats one pair's range in a time zone, and
 * reapOldData deletes readings older than two weeks.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.bson.types.ObjectId;
import org.mongodb.morphia.DeleteOptions;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.MorphiaIterator;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

/**
 * The compound index on pairID plus descending date matches the per-pair lookups that sort newest
 * first. The date-only index matches the all-pairs range query and the reap delete, which filters
 * on date alone.
 */
@Entity(noClassnameStored = true)
@Indexes({
	// This index is used when getting the most recent tt reading or getting a
	// date range for a tt pair.
	@Index(fields = {@Field("pairID"), @Field(value = "date", type = IndexType.DESC)})
,	@Index(fields = @Field(value = "date", type = IndexType.DESC))
})
public class TransientTravelTimeReading extends ItsSensorReading
{
	private final static String LOG_ID = "TravelTimeReading";

	// Typed zero-length template for List.toArray; an empty query result becomes an empty array.
	private final static TransientTravelTimeReading[] NULL_ARRAY = new TransientTravelTimeReading[0];

	public TransientTravelTimeReading()
	{
	}

	@Id
	ObjectId id;

	public String pairID;

	// Readings that never have these fields assigned keep these defaults, so a speedKPH or
	// travelTime of -1 can appear in CSV output and in toString.
	public boolean isRouteOfPairs = false;
	public int speedKPH = -1;
	public double travelTime = -1;

	// Only code 0x05 is recognized, and it returns travelTime. Every other code yields the fixed
	// sentinel, and speedKPH is never returned through this method.
	@Override
	public double getValue(int readingType)
	{
		switch (readingType)
		{
			case 0x05: return travelTime;
			default:   return -2.290229E07;
		}
	}


	public void save()
	{
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}


	// Returns the newest reading for the pair, or null when there is none. A null pairID throws
	// NullPointerException, because startsWith is called before any query.
	public static TransientTravelTimeReading getMostRecentReading(String pairID)
	{
		// If we are looking for readings from a demo sensor, use the base id.
		if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18)
		{
			// The prefix is 13 characters, so only ids with more than five characters after it are
			// rewritten. For example, a 20-character id keeps only its first 18 characters.
			pairID = getReadingForDemoSensor(pairID);
		}

		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		query.filter("pairID =", pairID);
		query.order("-date");

		FindOptions options = new FindOptions();
		options.limit(1);

		return query.get(options);
	}

	
	// Spans every pair, with both bounds inclusive, newest first, and all results loaded into
	// memory. This method and the per-pair range both use the datastore's default read preference
	// rather than nearest.
	public static TransientTravelTimeReading[] getRange(long startDate, long stopDate)
	{
		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");

		return query.asList().toArray(NULL_ARRAY);
	}

	
	// Applies the same demo-id rewrite as getMostRecentReading, then returns that pair's readings
	// with both bounds inclusive, newest first.
	public static TransientTravelTimeReading[] getRange(String pairID, long startDate, long stopDate)
	{
		// See getMostRecentReading() for an explanation of getReadingForDemoSensor().
		if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18)
		{
			pairID = getReadingForDemoSensor(pairID);
		}

		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		query.filter("pairID =", pairID);
		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");

		return query.asList().toArray(NULL_ARRAY);
	}
	
	
	public static MorphiaIterator<TransientTravelTimeReading, TransientTravelTimeReading> getTransientIteratorOldestToNewest(String pairID, long startTimeInMillis)
	{
		// See getMostRecentReading() for an explanation of getReadingForDemoSensor().
		if (pairID.startsWith("BlueTOAD-FTE-") && pairID.length() > 18)
		{
			pairID = getReadingForDemoSensor(pairID);
		}

		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		// A filter condition without an operator is treated by Morphia as equality, the same as
		// the "pairID =" form used elsewhere.
		query.filter("pairID", pairID);
		query.filter("date >=", startTimeInMillis);
		query.order("date");
		
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		// The cursor delivers readings oldest first from startTimeInMillis inclusive and stays
		// open on the server until it is exhausted or closed.
		return query.fetch(options);
	}
	// Callers check the length first; an id shorter than 18 characters would make substring throw
	// StringIndexOutOfBoundsException.
	private static String getReadingForDemoSensor (String pairID)
	{
		// The base id is the first 18 characters of the demo sensor id.
		return pairID.substring(0, 18);
	}

	
	/**
	 * Deletes readings older than two weeks.
	 */
	public static void reapOldData()
	{
		// Two weeks is 1,209,600,000 ms, which still fits in int arithmetic, so the product needs
		// no long literal before it is subtracted from the long currentTimeMillis.
		long reap_date = System.currentTimeMillis() - (2 /* weeks */ * 7 /* days */ * 24 /* hours */ * 60 /* mins */ * 60 /* secs */ * 1000 /* ms */);
		
		Log.info(LOG_ID, "Reaping travel time reading data older than %tc", reap_date);
		
		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		query.filter("date <", reap_date);

		DeleteOptions options = new DeleteOptions();
		// W1 makes delete wait for acknowledgement from one member, the primary, before it
		// returns.
		options.writeConcern(WriteConcern.W1);
		SolarNetServer.getSmartzoneMorphiaDS().delete(query, options);

		Log.info(LOG_ID, "Done reaping travel time reading data.");
	}


	/**
	 * The toString() method is useful when debugging.
	 */
	@Override
	public String toString()
	{
		// speedKPH is formatted as an integer and travelTime to two decimals. For example, pair P
		// at 55 KPH with a travel time of 3.456 prints as "{ P: (date-time) 55/3.46 }".
		return String.format("{ %s: (%tc) %d/%.2f }", pairID, date, speedKPH, travelTime);
	}



	// Exports one pair's readings in the inclusive range, newest first, as a header plus one line
	// per reading. The pairID is queried exactly as given.
	public static ArrayList<String> getCSVData(String pairID, long startDate, long stopDate, TimeZone timezone)
	{
		ArrayList<String> lines = new ArrayList<String>();
		// One Calendar in the caller's time zone is reused; each row sets its time from the
		// reading before any field is read.
		Calendar c = Calendar.getInstance(timezone);
		
		lines.add("Date,Time,Speed (KPH),TravelTime (Minutes)");
		
		Query<TransientTravelTimeReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTravelTimeReading.class);

		query.filter("pairID =", pairID);
		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		for (TransientTravelTimeReading r : query.fetch(options))
		{
			StringBuilder b = new StringBuilder();
			
			c.setTimeInMillis(r.date);

			// MONTH is zero-based, so 0 becomes 1. Hour and minute are not padded, so 8:03 is
			// written as 8:3.
			b.append(c.get(Calendar.MONTH) + 1);
			b.append("/");
			b.append(c.get(Calendar.DAY_OF_MONTH));
			b.append("/");
			b.append(c.get(Calendar.YEAR));
			b.append(",");
			b.append(c.get(Calendar.HOUR_OF_DAY));
			b.append(":");
			b.append(c.get(Calendar.MINUTE));
			b.append(",");
			b.append(r.speedKPH);
			b.append(",");
			b.append(r.travelTime);
			
			lines.add(b.toString());
		}

		return lines;
	}


}
