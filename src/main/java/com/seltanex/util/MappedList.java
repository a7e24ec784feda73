/*
 * Groups values into per-key lists held in a HashMap and also registers each list that has
 * received a value in the lists array, which the values iterators and size() walk in registration
 * order. put registers a key's list on first use, remove unregisters it once it empties, and
 * values under one key are kept free of equal duplicates.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MappedList<K, V> {
	HashMap<K, ArrayList<V>> map;
	/**
	 * Registered lists sit packed at the front of this array; the first null slot marks the end,
	 * which the values iterators rely on.
	 */
	ArrayList<V> lists[];
	
	public MappedList() {
		map = new HashMap<K, ArrayList<V>>();
		lists = new ArrayList[8];
	}
	
	public MappedList(int initialCapacity) {
		map = new HashMap<K, ArrayList<V>>(initialCapacity);
		lists = new ArrayList[initialCapacity];
	}
	
	public MappedList(int initialCapacity, float loadFactor) {
		map = new HashMap<K, ArrayList<V>>(initialCapacity, loadFactor);
		lists = new ArrayList[initialCapacity];
	}
	
	public void put(K key, V value) {
		ArrayList<V> list;
		if (!map.containsKey(key) || !isInLists(map.get(key))) {
			list = map.containsKey(key) ? map.get(key) : new ArrayList<V>();
			map.put(key, list);
			// append to lists
			boolean needToGrow = true;
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == null) {
					needToGrow = false;
					break;
				}
			}
			// Only when every slot is taken does the array double; with 8 full slots it becomes 16
			// and the new list goes to index 8.
			if (needToGrow) {
				ArrayList<V> n[]  = new ArrayList[2 * lists.length];
				System.arraycopy(lists, 0, n, 0, lists.length);
				lists = n;
			}
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == null) {
					lists[i] = list;
					break;
				}
			}
		} else {
			list = map.get(key);
		}
		
		// Duplicates are found with equals, so adding an equal value twice leaves one copy.
		if (!list.contains(value)) {
			list.add(value);
		}
	}
	
	private boolean isInLists(ArrayList<V> list) {
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == list) return true;
		}
		return false;
	}
	
	public Iterator<K> keyIterator() {
		return map.keySet().iterator();
	}
	
	/**
	 * Asking for a key that is absent creates an empty list in the map. That list is added to
	 * lists only when put is next called for the key; until then it is not counted by size() or
	 * walked by the values iterators.
	 */
	public Iterator<V> iterator(K key) {
		ArrayList<V> list;
		
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}
		
		return list.iterator();
	}
	
	public ArrayList<V> getArrayList(K key) {
		ArrayList<V> list;
		
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}
		
		return list;
	}

	/**
	 * One shared iterator is reset on each call, so a second call restarts any walk still using
	 * the one returned before.
	 */
	public Iterator<V> reusableValuesIterator() {
		reusableIterator.reset();
		return reusableIterator;
	}

	private final ValuesIterator reusableIterator = new ValuesIterator();

	public Iterator<V> valuesIterator() {
		return new ValuesIterator();
	}
	
	class ValuesIterator implements Iterator<V> {
		int count;
		int i;
		int j;
		public ValuesIterator() {
			reset();
		}
		public void reset() {
			i = 0;
			j = 0;
			count = 0;
			if (lists != null && lists[0] != null) count = lists[0].size();
		}
		@Override
		public boolean hasNext() {
			return ( j < count ) || ( i < lists.length - 1 && lists[i +1] != null );
		}
		@Override
		public V next() {
			if (j < count) {
				return lists[i].get(j++);
			} else {
				i++;
				j = 0;
				count = lists[i].size();	
				return lists[i].get(j++);
			}
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public void remove(K key, V o) {
		ArrayList<V> list;
		
		if (!map.containsKey(key)) {
			list = new ArrayList<V>();
			map.put(key, list);
		} else {
			list = map.get(key);
		}
		
		list.remove(o);
		
		if (list.size() == 0) {
			map.remove(key);
			int index = -1;
			for (int i = 0; i < lists.length; i++) {
				if (lists[i] == list) {
					index = i;
					break;
				}
			}
			if (index == -1) return;
			
			
			// Shifting later lists down one slot keeps the array packed; removing the list at
			// index 1 of three moves index 2 to 1 and nulls the last slot.
			for (int i = index; i < lists.length-1; i++) {
				lists[i] = lists[i+1];
			}
			lists[lists.length-1] = null;
		}
	}

	public int size() {
		int size = 0;
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] != null) size += lists[i].size();
		}
		return size;
	}
	
}
