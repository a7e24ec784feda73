/*
 * Stores one reading per organization and sensor, holding distance, travel time, average speed,
 * base travel time and base average speed, as a MongoDB entity in the smartzone Morphia datastore.
 * Instances are written one at a time by save. The static methods query the same collection for
 * the newest reading of an organization and sensor pair, a date range newest first as an array or
 * as CSV lines, a lazy newest-first iterator over every reading, and a lazy oldest-first iterator
 * from a start time. Every query reads from the nearest replica-set member, so results can lag the
 * latest writes.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.bson.types.ObjectId;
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
 * The compound index matches the organizationId and sensorId equality filters followed by the
 * date-descending sort used by getMostRecentReading, getRange and getCSVData. The date-only index
 * matches ordering the whole collection by date.
 */
@Entity(noClassnameStored = true)
@Indexes({
	// This index is used when getting the most recent reading, or when getting a
	// range of readings.
	@Index(fields = {@Field("organizationId"), @Field("sensorId"), @Field(value = "date", type = IndexType.DESC)})
,	@Index(fields = @Field(value = "date", type = IndexType.DESC))
})
public class TransientTrafficAwareRouteServiceReading extends ItsSensorReading
{
	// Zero-length template passed to List.toArray so the result has this element type. toArray
	// allocates a new array sized to the list, so an empty result yields an empty array, not null.
	private static final TransientTrafficAwareRouteServiceReading[] NULL_ARRAY = new TransientTrafficAwareRouteServiceReading[0];

	private static final String LOG_ID = "TransientTrafficAwareRouteServiceReading";


	public TransientTrafficAwareRouteServiceReading()
	{
	}

	@Id
	ObjectId id;


	public String organizationId;
	public String sensorId;

	public double distance;
	public double travelTime;
	public double averageSpeed;
	public double baseTravelTime;
	public double baseAverageSpeed;

	
	// Maps a numeric reading-type code to one field: 0x10 is distance, 0x11 travel time, 0x12
	// average speed, 0x13 base travel time and 0x14 base average speed. Any other code returns a
	// fixed sentinel value instead of throwing, so an unsupported code is never reported as an
	// error.
	@Override
	public double getValue(int readingType)
	{
		switch (readingType)
		{
			case 0x10: return distance;
			case 0x11: return travelTime;
			case 0x12: return averageSpeed;
			case 0x13: return baseTravelTime;
			case 0x14: return baseAverageSpeed;
			default:   return -2.290229E07;
		}
	}


	// Inserts or replaces this document by its id; a new object with a null id is inserted and has
	// an id assigned by Morphia.
	public void save ()
	{
		SolarNetServer.getSmartzoneMorphiaDS().save(this);
	}
	

	/**
	 * Iterates over all readings, newest first.
	 */
	public static Iterator<TransientTrafficAwareRouteServiceReading> getAllByDescTimeIterator()
	{
		Query<TransientTrafficAwareRouteServiceReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTrafficAwareRouteServiceReading.class);

		query.order("-date");

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		// fetch returns a lazy cursor, so readings are pulled from the server in batches as the
		// iterator advances rather than loaded all at once.
		return query.fetch(options).iterator();
	}

	
	// Returns the newest reading for the pair, or null when none exists. Filtering on both ids,
	// sorting by date descending and limiting to one leaves only the latest document.
	public static TransientTrafficAwareRouteServiceReading getMostRecentReading (String organizationId, String sensorId)
	{
		Query<TransientTrafficAwareRouteServiceReading> query =
			SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTrafficAwareRouteServiceReading.class);
		
		query.filter("organizationId =", organizationId);
		query.filter("sensorId =", sensorId);
		query.order("-date");

		FindOptions options = new FindOptions();
		options.limit(1);
		options.readPreference(ReadPreference.nearest());

		return query.get(options);
	}

	
	// Both bounds are inclusive and use the same millisecond units as date, so a reading exactly
	// at stopDate is included. All matches are loaded into memory, newest first. If startDate is
	// after stopDate, the array is empty.
	public static TransientTrafficAwareRouteServiceReading[] getRange (String organizationId, String sensorId, long startDate, long stopDate)
	{
		Query<TransientTrafficAwareRouteServiceReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTrafficAwareRouteServiceReading.class);

		query.filter("organizationId =", organizationId);
		query.filter("sensorId =", sensorId);
		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		return query.asList(options).toArray(NULL_ARRAY);
	}


	// Filters only on sensorId, so readings from every organization using that sensor id are
	// returned, ascending by date from startTimeInMillis inclusive. The returned iterator holds an
	// open server cursor until it is exhausted or closed.
	public static MorphiaIterator<TransientTrafficAwareRouteServiceReading, TransientTrafficAwareRouteServiceReading> getTransientIteratorOldestToNewest(String sensorId, long startTimeInMillis)
	{
		Query<TransientTrafficAwareRouteServiceReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTrafficAwareRouteServiceReading.class);

		query.filter("sensorId =", sensorId);
		query.filter("date >=", startTimeInMillis);
		query.order("date");
		
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		return query.fetch(options);
	}


	/**
	 * The toString() method is useful when debugging.
	 */
	@Override
	public String toString()
	{
		// %tc renders date as a full date-time in the default locale and time zone; each value
		// field is printed with six decimals by %f.
		return String.format ("TAR{%s: (%tc) %f, %f, %f, %f, %f}", sensorId, date, distance, travelTime, averageSpeed, baseTravelTime, baseAverageSpeed);
	}



	// Builds a CSV export: a header line, then one line per reading in the inclusive date range,
	// newest first. Dates and times are rendered in the given time zone, so the same reading can
	// fall on a different calendar day for different callers.
	public static ArrayList<String> getCSVData(String organizationId, String sensorId, long startDate, long stopDate, TimeZone timezone)
	{
		ArrayList<String> lines = new ArrayList<String>();

		lines.add("Date,Time,Distance,Travel Time,Average Speed,Base Travel Time,Base Average Speed");
		
		Query<TransientTrafficAwareRouteServiceReading> query = SolarNetServer.getSmartzoneMorphiaDS().createQuery(TransientTrafficAwareRouteServiceReading.class);

		query.filter("organizationId =", organizationId);
		query.filter("sensorId =", sensorId);
		query.filter("date >=", startDate);
		query.filter("date <=", stopDate);
		query.order("-date");

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		
		Calendar c = Calendar.getInstance(timezone);

		for (TransientTrafficAwareRouteServiceReading r : query.fetch(options))
		{
			StringBuilder b = new StringBuilder();

			// One Calendar is reused for every row. Setting its time from each reading before
			// reading any field keeps each row's date and time correct.
			c.setTimeInMillis(r.date);

			// Calendar.MONTH is zero-based, so a value of 3 is written as 4. Day, hour and minute
			// are appended without zero padding, so 14:05 is written as 14:5.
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
			// Doubles are appended with Double.toString, so very large or very small values appear
			// in scientific notation, such as 1.0E7.
			b.append(r.distance);
			b.append(",");
			b.append(r.travelTime);
			b.append(",");
			b.append(r.averageSpeed);
			b.append(",");
			b.append(r.baseTravelTime);
			b.append(",");
			b.append(r.baseAverageSpeed);
			
			lines.add(b.toString());
		}

		return lines;
	}
	
	

}
