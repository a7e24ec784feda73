/*
 * Persists typed values in MongoDB through Morphia, with one document per caller class and key.
 * The id joins the caller's canonical class name and the key with "::::", so different classes can
 * use the same key without clashing. Reads go to the primary and return the caller's default when
 * no document exists. Each store replaces the whole document with only one typed field set, and
 * writes and deletes wait for one acknowledgment.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.seltanex.util.LongTermStorage;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Property;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
final class ServerLongTermStorage extends LongTermStorage
{
	/**
	 * One stored value, kept in the "long_term_storage" collection under one-letter field names;
	 * only the field matching the last store call holds a meaningful value.
	 */
	@Entity(value = "long_term_storage", noClassnameStored = true)
	public final static class Data
	{
		@Id
		String id;
		@Property("b")
		boolean booleanValue;
		@Property("i")
		int intValue;
		@Property("l")
		long longValue;
		@Property("d")
		double doubleValue;
		@Property("s")
		String stringValue;
	}

	private String calculateId(Class<?> callerClass, String key)
	{
		// For example, class com.seltanex.solarnet.Foo with key "k" gives
		// "com.seltanex.solarnet.Foo::::k"; store, retrieve and clear must all build the id this
		// way to reach the same document.
		return callerClass.getCanonicalName() + "::::" + key;
	}

	private Data getData(Class<?> callerClass, String key)
	{
		Query<Data> query = SolarNetServer.getMorphiaDS().createQuery(Data.class);
		// Reading from the primary means a value saved just before is seen rather than a possibly
		// lagging replica's copy.
		query.useReadPreference(ReadPreference.primary());
		String id = calculateId(callerClass, key);
		query.filter("_id =", id);

		Data result = query.get();

		return result;
	}

	@Override
	public boolean retrieve(Class<?> callerClass, String key, boolean defaultValue)
	{
		Data d = getData(callerClass, key);
		// A missing document yields the default, but a document stored under another type yields
		// this field's zero value, not the default.
		if (d == null)
		{
			return defaultValue;
		}
		else
		{
			return d.booleanValue;
		}
	}

	@Override
	public int retrieve(Class<?> callerClass, String key, int defaultValue)
	{
		Data d = getData(callerClass, key);
		if (d == null)
		{
			return defaultValue;
		}
		else
		{
			return d.intValue;
		}
	}

	@Override
	public long retrieve(Class<?> callerClass, String key, long defaultValue)
	{
		Data d = getData(callerClass, key);
		if (d == null)
		{
			return defaultValue;
		}
		else
		{
			return d.longValue;
		}
	}

	@Override
	public double retrieve(Class<?> callerClass, String key, double defaultValue)
	{
		Data d = getData(callerClass, key);
		if (d == null)
		{
			return defaultValue;
		}
		else
		{
			return d.doubleValue;
		}
	}

	@Override
	public String retrieve(Class<?> callerClass, String key, String defaultValue)
	{
		Data d = getData(callerClass, key);
		if (d == null)
		{
			return defaultValue;
		}
		else
		{
			return d.stringValue;
		}
	}

	@Override
	public void store(Class<?> callerClass, String key, boolean data)
	{
		// A fresh Data replaces any existing document with this id, so values of other types saved
		// under the same key are lost.
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		d.booleanValue = data;
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.W1);
	}

	@Override
	public void store(Class<?> callerClass, String key, int data)
	{
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		d.intValue = data;
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.W1);
	}

	@Override
	public void store(Class<?> callerClass, String key, long data)
	{
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		d.longValue = data;
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.W1);
	}

	@Override
	public void store(Class<?> callerClass, String key, double data)
	{
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		d.doubleValue = data;
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.W1);
	}

	@Override
	public void store(Class<?> callerClass, String key, String data)
	{
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		d.stringValue = data;
		SolarNetServer.getMorphiaDS().save(d, WriteConcern.W1);
	}

	@Override
	public void clear(Class<?> callerClass, String key)
	{
		// Delete matches on the id alone, so only the id needs to be set.
		Data d = new Data();
		d.id = calculateId(callerClass, key);
		SolarNetServer.getMorphiaDS().delete(d, WriteConcern.W1);
	}

}
