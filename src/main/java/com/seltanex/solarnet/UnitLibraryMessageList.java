package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The list of messages in one library of a unit.
 * Only mapped at start-up (SolarNetServer.makeDatabaseConnection); no code reads or writes it yet.
 */
@Entity(noClassnameStored = true)
public class UnitLibraryMessageList
{
	@Id
	public ObjectId id;
}
