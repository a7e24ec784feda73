package com.seltanex.util;

/**
 * Boxed Integers for the small values that are used as map keys over and over, so that hot code
 * does not allocate a new Integer for each lookup.
 */
public final class IntegerCache {

	private static final int SIZE = 65536;

	private static final Integer[] CACHE = new Integer[SIZE];

	static {
		for (int i = 0; i < SIZE; i++)
			CACHE[i] = Integer.valueOf(i);
	}

	private IntegerCache() {
	}

	public static Integer get(int value) {
		if (value >= 0 && value < SIZE)
			return CACHE[value];
		return Integer.valueOf(value);
	}
}
