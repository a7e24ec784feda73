package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * What the server knows about a unit's message libraries.
 * Only mapped at start-up (SolarNetServer.makeDatabaseConnection); no code reads or writes it yet.
 */
@Entity(noClassnameStored = true)
public class UnitLibrarianInformation
{
	@Id
	public ObjectId id;
}
