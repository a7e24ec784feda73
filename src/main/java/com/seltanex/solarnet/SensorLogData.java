package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * Sensor log data fetched from a unit.
 * Only mapped at start-up (SolarNetServer.makeDatabaseConnection); no code reads or writes it yet.
 */
@Entity(noClassnameStored = true)
public class SensorLogData
{
	@Id
	public ObjectId id;
}
