/*
 * Records a unit's connection status at one moment as a MongoDB document with single-letter field
 * names. Each record holds the organization, connection type, temperature, signal strength,
 * position and seconds since the unit's last data. save writes each record with an acknowledged
 * write. The static queries filter by unit, organization or connection type plus a time range, and
 * return either fully loaded lists or lazy cursors. One query bypasses Morphia and returns raw
 * driver Documents from the same collection, and reapOldData deletes records older than 90 days.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.seltanex.info.Log;

import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.DeleteOptions;
import org.mongodb.morphia.InsertOptions;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.utils.IndexType;

@Entity(noClassnameStored = true)
@Indexes({
	// These compound indexes pair the unit id or the connection type with time, matching the
	// equality-plus-time-range filters in the unit and connection-type queries. The @Indexed
	// fields below add single-field indexes on the same stored names.
	@Index(fields = {@Field("u"), @Field(value="t", type=IndexType.ASC)}),
	@Index(fields = {@Field("p"), @Field(value="t", type=IndexType.ASC)})
})
public class UnitConnectednessRecord
{
	private static final String LOG_ID = "UnitConnectednessRecord";

	@Id
	ObjectId id;

	// Each field is stored under the short name given in @Property. Every query string in this
	// class and every raw document key uses these short names, so renaming one means changing
	// both.
	@Indexed @Property("u")
	public String unitID;
	
	@Indexed @Property("o")
	public String organizationID;
	
	@Indexed @Property("t")
	public long time;
	
	@Property("c")
	public boolean connected;

	@Indexed @Property("p")
	public int connectionType;

	@Property("v")
	public boolean solarnet;

	@Property("r")
	public double temperature;
	
	@Property("l")
	public int secondsSinceLastDataFromUnit;
	
	
	@Property("s")
	public double signalStrength;
	
	@Property("a")
	public double latitude;
	
	@Property("g")
	public double longitude;
	
	
	
	// These values are stored in connectionType and matched against p by the connection-type
	// queries. Changing a number would stop already stored records from matching.
	public final static int CONN_TYPE_SECURE     		  = 0;
	public final static int CONN_TYPE_CONNECTIONLESS 	  = 1;
	public final static int CONN_TYPE_NTCIP          	  = 2;
	public final static int CONN_TYPE_SOLARTECH_ARROWBOARD = 3;
	public final static int CONN_TYPE_INDIRECT			  = 4;
	
	
	// ACKNOWLEDGED makes save wait for the server to confirm the write, so a failed write surfaces
	// here as an exception.
	public void save()
	{
		InsertOptions io = new InsertOptions();
		io.writeConcern(WriteConcern.ACKNOWLEDGED);
		SolarNetServer.getMorphiaDS().save(this, io);
	}
	
	
	// Returns every record for the unit at or after date, loaded fully into a list with no sort
	// applied. The batch size of 8192 sets only how many documents each server round trip carries.
	public static List<UnitConnectednessRecord> getUnitConnectednessRecords(String id, long date)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitConnectednessRecord> query = ds.createQuery(UnitConnectednessRecord.class);
				
		query.filter("u =", id);
		query.filter("t >=", date);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		options.batchSize(8192);
		
		return query.asList(options);
	}
	
	
	// Same as the previous query but bounded above, with both ends inclusive.
	public static List<UnitConnectednessRecord> getUnitConnectednessRecordsWindow(String id, long startDate, long endDate)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitConnectednessRecord> query = ds.createQuery(UnitConnectednessRecord.class);
				
		query.filter("u =", id);
		query.filter("t >=", startDate);
		query.filter("t <=", endDate);
		
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		options.batchSize(8192);
		
		return query.asList(options);
	}
	
	
	/**
	 * Gets all unit connectedness records matching the specified connection type.
	 * 
	 * @param targetConnectionType  The target connection type for search.
	 */
	public static Iterable<UnitConnectednessRecord> getUnitsConnectednessRecordsWindow(int targetConnectionType, long startDate, long endDate, boolean sortByTime)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitConnectednessRecord> query = ds.createQuery(UnitConnectednessRecord.class);
				
		query.filter("p =", targetConnectionType);
		query.filter("t >=", startDate);
		query.filter("t <=", endDate);
		
		// Without sortByTime, records come in whatever order the server returns them. With it,
		// they come oldest first, an order the p and t compound index matches.
		if (sortByTime)
		{
			query.order("t");
		}
		
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());
		options.batchSize(8192);
		// fetch returns a lazy cursor, so records stream in batches of up to 8192 as the caller
		// iterates.
		return query.fetch(options);
	}
	
	/**
	 * Gets all unit connectedness records matching the specified connection type from start date onwards.
	 * 
	 * @param targetConnectionType  The target connection type for search.
	 */
	public static Iterable<Document> getUnitConnectednessRecordsDirect(int targetConnectionType, long startDate, boolean sortByTime)
	{
		// Uses the driver collection directly, so this name must match the Morphia entity's
		// collection, which defaults to the class name. Results are raw Documents keyed by short
		// names such as t and p.
		MongoCollection<Document> col = SolarNetServer.getMongoDB().getCollection("UnitConnectednessRecord").withReadPreference(ReadPreference.nearest());
		
		// Results are sorted oldest first by t, and startDate is inclusive.
		Iterable<Document> set = col.find(Filters.and(Filters.gte("t", startDate), Filters.eq("p", targetConnectionType))).sort(Sorts.ascending("t")).batchSize(8192);
		
		return set;
	}
	
	
	
	
	// Filters on the organization field o, which has only a single-field index. Results are fully
	// loaded with no sort.
	public static List<UnitConnectednessRecord> getOrganizationConnectednessRecords(String id, long date)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitConnectednessRecord> query = ds.createQuery(UnitConnectednessRecord.class);
				
		query.filter("o =", id);
		query.filter("t >=", date);

		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		return query.asList(options);
	}
	

	// Loads every record at or after date across all units into memory at once, with no batch size
	// or sort.
	public static List<UnitConnectednessRecord> getConnectednessRecords(long date)
	{
		Datastore ds = SolarNetServer.getMorphiaDS();
		Query<UnitConnectednessRecord> query = ds.createQuery(UnitConnectednessRecord.class);
				
		query.filter("t >=", date);
		
		FindOptions options = new FindOptions();
		options.readPreference(ReadPreference.nearest());

		return query.asList(options);
	}
	
	

	public static void reapOldData()
	{
		Log.info(LOG_ID, "Reaping old records.");

		// Any Exception or Error is logged and swallowed, so a failed reap never propagates to the
		// caller.
		try
		{
		    // The cutoff uses a long literal because 90 days is 7,776,000,000 ms, above the int
		    // maximum of 2,147,483,647, so int arithmetic would overflow.
		    Query<UnitConnectednessRecord> query = SolarNetServer.getMorphiaDS().createQuery(UnitConnectednessRecord.class);

		    // Remove all records older than 90 days.
		    query.filter("t <", System.currentTimeMillis() - (90l * 24 * 60 * 60 * 1000));

			DeleteOptions options = new DeleteOptions();
			options.writeConcern(WriteConcern.W1);
			WriteResult result = SolarNetServer.getMorphiaDS().delete(query, options);

			// getN reports how many documents the delete removed.
			Log.info(LOG_ID, "Reaped %d records.", result.getN());
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

}
