/*
 * Keeps LongTermStorage values in memory, with one map for each value type. Every entry is keyed
 * by the caller class's canonical name joined with the key. Each retrieve returns the stored
 * value, or the given default when none is stored. The same key stored as different types gives
 * separate entries, and clear removes the key from all five maps.
 */
package com.seltanex.util;

import java.util.HashMap;

/**
 * In-memory LongTermStorage for testing.
 *
 */
public class TestingLongTermStorage extends LongTermStorage {

	HashMap<String, Boolean>	bool		= new HashMap<>();
	HashMap<String, Integer>	integer		= new HashMap<>();
	HashMap<String, Long>		long_int	= new HashMap<>();
	HashMap<String, Double>		floating	= new HashMap<>();
	HashMap<String, String>		text		= new HashMap<>();

	/**
	 * Example: class com.x.Foo with key "speed" gives "com.x.Foo::::speed". getCanonicalName is
	 * null for anonymous and local classes, and String.valueOf turns that into "null", so all such
	 * classes share one id for the same key.
	 */
	private String calculateId(Class<?> callerClass, String key) {
		return new StringBuilder(String.valueOf(callerClass.getCanonicalName())).append("::::").append(key).toString();
	}

	@Override
	public boolean retrieve(Class<?> callerClass, String key, boolean defaultValue) {
		String id = this.calculateId(callerClass, key);
		
		// Checking containsKey first means a missing id returns the default instead of unboxing a
		// null.
		if (bool.containsKey(id)) {
			return bool.get(id).booleanValue();
		}

		return defaultValue;
	}

	@Override
	public int retrieve(Class<?> callerClass, String key, int defaultValue) {
		String id = this.calculateId(callerClass, key);
		
		if (integer.containsKey(id)) {
			return integer.get(id).intValue();
		}

		return defaultValue;
	}

	@Override
	public long retrieve(Class<?> callerClass, String key, long defaultValue) {
		String id = this.calculateId(callerClass, key);
		
		if (long_int.containsKey(id)) {
			return long_int.get(id).longValue();
		}

		return defaultValue;
	}

	@Override
	public double retrieve(Class<?> callerClass, String key, double defaultValue) {
		String id = this.calculateId(callerClass, key);
		
		if (floating.containsKey(id)) {
			return floating.get(id).doubleValue();
		}

		return defaultValue;
	}

	@Override
	public String retrieve(Class<?> callerClass, String key, String defaultValue) {
		String id = this.calculateId(callerClass, key);
		
		// A stored null is returned as null, not replaced by the default, because containsKey is
		// still true for it.
		if (text.containsKey(id)) {
			return text.get(id);
		}

		return defaultValue;
	}

	@Override
	public void store(Class<?> callerClass, String key, boolean data) {
		String id = this.calculateId(callerClass, key);
		bool.put(id, data);
	}

	@Override
	public void store(Class<?> callerClass, String key, int data) {
		String id = this.calculateId(callerClass, key);
		integer.put(id, data);
	}

	@Override
	public void store(Class<?> callerClass, String key, long data) {
		String id = this.calculateId(callerClass, key);
		long_int.put(id, data);
	}

	@Override
	public void store(Class<?> callerClass, String key, double data) {
		String id = this.calculateId(callerClass, key);
		floating.put(id, data);
	}

	@Override
	public void store(Class<?> callerClass, String key, String data) {
		String id = this.calculateId(callerClass, key);
		text.put(id, data);
	}

	@Override
	public void clear(Class<?> callerClass, String key) {
		// One id is used across all maps, so a single call clears the key whatever type it was
		// stored as.
		String id = this.calculateId(callerClass, key);
		bool.remove(id);
		integer.remove(id);
		long_int.remove(id);
		floating.remove(id);
		text.remove(id);
	}
}
