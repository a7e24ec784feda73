/*
 * A Swing combo-box model that shows display names, each paired with a hidden string value at the
 * same array index. Selection is kept as an item plus a cached index. Selecting by index fills
 * both. Selecting through the combo box stores only the item and leaves the index lookup to
 * getSelectedValue. Listeners registered here are told of selection changes made through
 * setSelectedItem.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ComboBoxNamedStringModel implements ComboBoxModel
{
	/**
	 * Parallel to values: the name at index i is shown for the value at index i.
	 */
	private String[] names;
	private String[] values;
	
	private Object selectedItem;
	
	private ArrayList<ListDataListener> dataListeners = new ArrayList<>();

	private int selectedIndex;
	

	public ComboBoxNamedStringModel(String[] names, String[] values)
	{

		// A length mismatch is rejected. A pair of empty arrays fails at names[0] below.
		if (names.length != values.length)
			throw new IllegalArgumentException("There must be exactly as many names as values.");

		this.names = names;
		this.values = values;

		selectedIndex = 0;
		this.selectedItem = names[0];
	}


	public int getSize()
	{
		return names.length;
	}


	public Object getElementAt(int index)
	{
		return names[index];
	}
	
	public String getValueAt(int index)
	{
		return values[index];
	}


	public Object getSelectedItem()
	{
		return selectedItem;
	}


	public String getSelectedValue()
	{
		if (selectedItem == null)
			return null;
		
		// The index is resolved lazily by matching the item's text against names, and then cached.
		// For example, with names {"Low","High"} and values {"1","2"}, after
		// setSelectedItem("High") this finds 1 and returns "2".
		if (selectedIndex == -1) // a set outside the combo box
		{
			for (int i = 0; i < names.length; ++i)
			{
				if (names[i].equals(selectedItem.toString()))
				{
					selectedIndex = i;
					break;
				}
			}
		}

		
		if (selectedIndex == -1)
			return null;

		return values[selectedIndex];
	}

	public String getLastItem()
	{
		return names.length > 0 ? names[names.length - 1] : "";
	}
	
	public String getLastValue()
	{
		return values.length > 0 ? values[values.length - 1] : "";
	}

	public String getName(String value)
	{

		int index = -1;

		for(int i = 0; i < values.length; ++i)
		{
			if (values[i].equals(value))
			{
				index = i;
				break;
			}
		}

		return (index != -1)?names[index]:null;
	}

	public String getValue(String name)
	{
		int index = -1;

		for(int i = 0; i < names.length; ++i)
		{
			if (names[i].equals(name))
			{
				index = i;
				break;
			}
		}

		return (index != -1)?values[index]:null;
	}
	
	/**
	 * Unlike setSelectedItem, this sends no contentsChanged event.
	 */
	public void setSelectedIndex(int index)
	{
		selectedItem = names[index];
		selectedIndex = index;
	}

	public void setSelectedItem(Object item)
	{
		// Marking the index unknown makes getSelectedValue look the item up again. Indices -1,-1
		// signal a change of selection rather than an edit of the list.
		selectedIndex = -1;
		selectedItem = item;

		ListDataEvent ev = new ListDataEvent(this, 0, -1, -1);

		for (Iterator<ListDataListener> i = dataListeners.iterator(); i.hasNext();)
		{
			(i.next()).contentsChanged(ev);
		}
	}


	public void addListDataListener(ListDataListener l)
	{
		// Null listeners are ignored, and adding a listener twice keeps a single entry.
		if (l == null) return;

		// We don't currently associate any data with the listeners, so...
		if (! dataListeners.contains(l))
			dataListeners.add(l);
	}


	public void removeListDataListener(ListDataListener l)
	{
		int index = dataListeners.indexOf(l);

		if (index >= 0)
			dataListeners.remove(index);
	}
}
