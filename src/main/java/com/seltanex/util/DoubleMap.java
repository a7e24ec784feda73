package com.seltanex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Two-level map from key to a HashMap of subKey to value, using raw types.
 */
public class DoubleMap {
	HashMap map;
	
	public DoubleMap() {
		map = new HashMap();
	}
	
	public DoubleMap(int initialCapacity) {
		map = new HashMap(initialCapacity);
	}
	
	public DoubleMap(int initialCapacity, float loadFactor) {
		map = new HashMap(initialCapacity, loadFactor);
	}
	
	public Object get(Object key, Object subKey) {
		if (map.containsKey(key)) {
			// A key always maps to a HashMap, so the cast is safe for any entry this class
			// created.
			return ((Map)map.get(key)).get(subKey);
		} else {
			return null;
		}
	}
	
	public void put(Object key, Object subKey, Object value) {
		HashMap smap;
		if (!map.containsKey(key)) {
			smap = new HashMap();
			map.put(key, smap);
		} else {
			smap = (HashMap)map.get(key);
		}
		
		smap.put(subKey, value);
	}
	
	/**
	 * Iterates only the top-level keys.
	 */
	public Iterator iterator() {
		return map.keySet().iterator();
	}
	
	/**
	 * A non-null key with no entry gets an empty sub map added, so even reading leaves that key in
	 * the map.
	 */
	public Iterator iterator(Object key) {
		if (key == null) {
			return map.keySet().iterator();
		} else {
			HashMap smap;
			if (!map.containsKey(key)) {
				smap = new HashMap();
				map.put(key, smap);
			} else {
				smap = (HashMap)map.get(key);
			}
			
			return smap.keySet().iterator();
		}
	}
	
	public Iterator valuesIterator() {
		return new ValuesIterator();
	}
	
	/**
	 * This allows you to iterate over the values stored under all key,subkey combinations.
	 * @see Iterator
	 */
	class ValuesIterator implements Iterator {
		Iterator values;
		Iterator i;
		
		public ValuesIterator() {
			values = map.values().iterator();
			// Starting on the values iterator itself when nothing is stored makes hasNext false
			// without a null check.
			if (values.hasNext()) {
				this.i = ((HashMap)values.next()).values().iterator();
			} else {
				this.i = values;
			}
		}
		
		public boolean hasNext() {
			while (!i.hasNext() && values.hasNext()) {
				i = ((HashMap)values.next()).values().iterator();
			}
			return i.hasNext();
		}
		
		public Object next() {
			// hasNext skips empty sub maps, such as ones added by iterator(key), so i holds the
			// next value whenever one remains.
			if (hasNext()) {
				return i.next();
			} else {
				// every sub map is exhausted, so values.next() throws NoSuchElementException
				i = ((HashMap)values.next()).values().iterator();
				return i.next();
			}
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	};
	
	/**
	 * Removing the last subKey also removes key, although a missing key is briefly added before
	 * being removed again.
	 */
	public void remove(Object key, Object subKey) {
		HashMap smap;
		if (!map.containsKey(key)) {
			smap = new HashMap();
			map.put(key, smap);
		} else {
			smap = (HashMap)map.get(key);
		}
		
		smap.remove(subKey);
		if (smap.size() == 0) {
			map.remove(key);
		}
	}
	
	public Set keySet() {
		return map.keySet();
	}
	
	/**
	 * Like iterator(key), this adds an empty sub map for an unknown key so the returned view stays
	 * live.
	 */
	public Set keySet(Object key) {
		HashMap smap;
		if (!map.containsKey(key)) {
			smap = new HashMap();
			map.put(key, smap);
		} else {
			smap = (HashMap)map.get(key);
		}
		return smap.keySet();
	}
	
	public Collection values(Object key) {
		HashMap smap;
		if (!map.containsKey(key)) {
			smap = new HashMap();
			map.put(key, smap);
		} else {
			smap = (HashMap)map.get(key);
		}
		return smap.values();
	}
	
	/**
	 * Sums the entries of every sub map; this is O(number of keys) per call.
	 */
	public int size() {
		int size = 0;
		Iterator i = map.values().iterator();
		while (i.hasNext()) {
			size += ((HashMap)i.next()).size();
		}
		return size;
	}
	
	/**
	 * Returns the number of subkeys for the given key or returns the number of top-level keys if null is passed
	 */
	public int size(Object key) {
		if (key == null) {
			return map.size(); 
		} else if (map.containsKey(key)) {
			return ((Map)map.get(key)).size();
		}
		return 0;
	}
}
