package com.seltanex.util;

import java.util.ArrayList;

/**
 * A small map kept as two parallel lists and searched linearly. Keys are compared by identity,
 * which suits the few frame-to-frame entries it holds.
 */
public class ArrayMap<K, V> {

	private final ArrayList<K> keys = new ArrayList<K>();
	private final ArrayList<V> values = new ArrayList<V>();

	public synchronized V get(K key) {
		for (int i = 0; i < keys.size(); i++)
			if (keys.get(i) == key)
				return values.get(i);
		return null;
	}

	public synchronized V put(K key, V value) {
		for (int i = 0; i < keys.size(); i++)
			if (keys.get(i) == key)
				return values.set(i, value);
		keys.add(key);
		values.add(value);
		return null;
	}

	public synchronized void clear() {
		keys.clear();
		values.clear();
	}
}
