/*
 * Holds two Swing list models, one for events and one for data sources, each a list of
 * EventsPacket kept in the order of the packets' own comparison. Each packet handler finds its
 * slot with Collections.binarySearch, then replaces a matching entry, inserts at the insertion
 * point, or removes on an unavailable packet. Each change fires the matching ListDataEvent so
 * attached views update.
 */
package com.seltanex.gui;

import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;

public class DataSourcesListModel {
	
	protected SourceProtocol sourceDaemon;
	protected DirectConnectionManager connectionManager;
	
	public final SourceListModel eventListModel = new SourceListModel();
	public final SourceListModel dataListModel = new SourceListModel();
	
	
	public class SourceListModel extends AbstractListModel<EventsPacket> {
	    
		private static final long serialVersionUID = 1L;
		/**
		 * Kept sorted; every insertion goes through a binarySearch insertion point, which
		 * binarySearch itself depends on.
		 */
		private final ArrayList<EventsPacket> sources = new ArrayList<EventsPacket>();
	    
	    @Override
	    public synchronized EventsPacket getElementAt(int i) 
	    {
	    	return sources.get(i);
	    }

	    
	    /**
	     * Linear scan that returns the last element whose equals accepts eventId, or null if none
	     * does.
	     */
	    public synchronized EventsPacket getElement(String eventId) 
	    {
			int index = -1;
			for(int i = 0; i < sources.size(); i++)
			{
				if(sources.get(i).equals(eventId))
					index = i;
			}
			
			if(index > -1)
				return sources.get(index);
			
			return null;
	    }

	    
	    @Override
	    public synchronized int getSize()
	    {
		return sources.size();
	    }

	    
	    /**
	     * Same value as getSize.
	     */
	    public synchronized int size()
	    {
		return sources.size();
	    }
	    
	    
	    public void descriptionPacket(EventsEventDescriptionPacket descriptionPacket)
	    {
		// A match is replaced in place, so the size stays the same and only that row is reported
		// changed.
		int index = Collections.binarySearch(sources, descriptionPacket);
		if(index >= 0)
		{
		    sources.set(index, descriptionPacket);
		    fireContentsChanged(this, index, index);
		}
		else
		{
		    // Decodes the insertion point: a result of -3 means the packet belongs at index 2.
		    index = -(index+1);
		    sources.add(index, descriptionPacket);
		    fireIntervalAdded(this, index, index);
		}
	    }
	    
	    /**
	     * Listeners are fired while this model's lock is held, on the calling thread.
	     */
	    public synchronized void textSourceInformationPacket(EventsTextSourceInformationPacket sourcePacket)
	    {
		int index = Collections.binarySearch(sources, sourcePacket);
		if(index >= 0)
		{
		    sources.set(index, sourcePacket);
		    fireContentsChanged(this, index, index);
		}
		else
		{
		    index = -(index+1);
		    sources.add(index, sourcePacket);
		    fireIntervalAdded(this, index, index);
		}
	    }

	    public synchronized void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket sourcePacket)
	    {
		    int index = Collections.binarySearch(sources, sourcePacket);
		    if(index >= 0)
		    {
			sources.set(index, sourcePacket);
			fireContentsChanged(this, index, index);
		    }
		    else
		    {
			index = -(index+1);
			sources.add(index, sourcePacket);
			fireIntervalAdded(this, index, index);
		    }
	    }
	    
	    public synchronized void sourceUnavailablePacket(EventsSourceUnavailablePacket unavailablePacket)
	    {
			// Sources that are not in the list are ignored, and no event is fired.
			int index = Collections.binarySearch(sources, unavailablePacket);
			if(index>=0) {
				sources.remove(index);
				fireIntervalRemoved(this, index, index);
			}
	    }
	}
	
}
