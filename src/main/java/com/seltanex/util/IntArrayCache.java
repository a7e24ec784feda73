package com.seltanex.util;

/**
 * Caches a configurable number of int arrays, one per length, as an alternative to allocating a
 * new array each time (see ByteArrayCache). In alternate mode calls switch between two caches, so
 * two back-to-back requests for one length get different arrays.
 */
public class IntArrayCache {

	final int[][] cache;
	final int[][] cache2;
	int count = 0;
	int count2 = 0;
	final int capacity;
	final boolean alternate;
	int which = 0;

	public IntArrayCache(int size) {
		this(size, false);
	}

	public IntArrayCache(int size, boolean alternate) {
		capacity = size;
		cache = new int[size][];
		cache2 = alternate ? new int[size][] : null;
		this.alternate = alternate;
	}

	/**
	 * Returns a shared array of exactly this length when one is cached; its contents are whatever
	 * the last user left.
	 */
	public int[] get(int size) {
		if (alternate && which == 1) {
			which = 0;
			for (int i = 0; i < count2; i++)
				if (cache2[i].length == size)
					return cache2[i];
			if (count2 < capacity)
				return (cache2[count2++] = new int[size]);
			return new int[size];
		}
		if (alternate)
			which = 1;
		for (int i = 0; i < count; i++)
			if (cache[i].length == size)
				return cache[i];
		if (count < capacity)
			return (cache[count++] = new int[size]);
		return new int[size];
	}
}
