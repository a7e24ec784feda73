/*
 * A tree node that holds one data object and an ordered map of keyed child nodes. The map is
 * created on the first addChild. Keys use natural ordering, so they must be mutually comparable.
 */
package com.seltanex.util;

import java.util.TreeMap;

public class DataTree
{
	private Object data;
	private TreeMap children;

	public DataTree(Object o)
	{
		data = o;
	}

	public Object getData()
	{
		return data;
	}

	public void setData(Object o)
	{
		data = o;
	}

	public boolean hasChild(Object key)
	{
		if (children != null) return children.containsKey(key);
		else return false;
	}

	public void addChild(Object key, DataTree child)
	{
		if (children == null) children = new TreeMap();
		// Adding under an existing key replaces the previous child.
		children.put(key, child);
	}

	public DataTree getChild(Object key)
	{
		if (children != null) return (DataTree)children.get(key);
		else return null;
	}

	public DataTree firstChild()
	{
		// Returns null when there are no children, including when removeChild has emptied the map.
		if (children != null && !children.isEmpty()) return (DataTree)children.get(children.firstKey());
		else return null;
	}

	public void removeChild(Object key)
	{
		if (children != null) children.remove(key);
	}

	public int getChildPosition(Object key)
	{
		// Counts the keys strictly less than the given one, which need not be present; for
		// example, keys a, c, e and key d give 2.
		if (children != null) return children.headMap(key).size();
		else return 0;
	}
}
