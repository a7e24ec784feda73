package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The server's cached copy of a message a unit holds.
 * Only mapped at start-up (SolarNetServer.makeDatabaseConnection); no code reads or writes it yet.
 */
@Entity(noClassnameStored = true)
public class UnitMessageCacheRecord
{
	@Id
	public ObjectId id;
}
