package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;
import org.mongodb.morphia.query.UpdateOperations;

/**
 * A single document in "counters" with id "unit_id" holds the last issued unit id.
 */
@Entity("counters")
public class UniqueUnitIDGenerator
{
	private static final String ID = "unit_id";
	
	@Id
	String id = ID;
	
	/**
	 * Only the starting value, used when ensureDatabaseIsReady creates the document.
	 */
	long counter = 1;
	
	
	
	static Query<UniqueUnitIDGenerator> updateQuery = null; 
	static UpdateOperations<UniqueUnitIDGenerator> updateOperations = null;
	
	/**
	 * Lets ensure we have our entry.  If we don't have it, we'll create a new one.
	 */
	public static void ensureDatabaseIsReady()
	{
		UniqueUnitIDGenerator generator = SolarNetServer.getMorphiaDS().get(UniqueUnitIDGenerator.class, ID);
		
		if (generator == null)
		{
			generator = new UniqueUnitIDGenerator();
			
		}
		
		// Saves even when the document already exists, writing back the loaded counter unchanged.
		SolarNetServer.getMorphiaDS().save(generator);
	}
	

	/**
	 * Gets a new unique id suitable for creating a new unit.
	 * 
	 * @return The incremented counter value.
	 */
	public static long getNewUniqueId()
	{
		if (updateQuery == null)
		{
			// Built once on first use and then reused; the check is not synchronized.
			updateQuery = SolarNetServer.getMorphiaDS().createQuery(UniqueUnitIDGenerator.class).field("_id").equal(ID);
		}
		
		if (updateOperations == null)
		{
			updateOperations = SolarNetServer.getMorphiaDS().createUpdateOperations(UniqueUnitIDGenerator.class).inc("counter");
		}
		
		// findAndModify increments atomically on the server, so concurrent callers get distinct
		// ids. It returns the document after the increment, so the first id issued is 2 when the
		// counter starts at 1.
		UniqueUnitIDGenerator generator = SolarNetServer.getMorphiaDS().findAndModify(updateQuery, updateOperations);
		
		return generator.counter;
	}
}
