package com.seltanex.net;

import com.seltanex.formats.Sequence;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A MessageCache held in memory for as long as its communicator: the unit's libraries, their
 * message lists and the messages received. A change of the unit ID or of the library revision
 * empties it.
 */
public class MemoryMessageCache extends MessageCache
{
	private final LinkedHashMap<String, String[]> messageLists = new LinkedHashMap<String, String[]>();
	private final HashMap<String, HashMap<String, Sequence>> messages = new HashMap<String, HashMap<String, Sequence>>();
	private long unitID = -1;
	private long revisionID = -1;

	@Override
	public synchronized void checkUnitID(long unitID)
	{
		if(unitID != this.unitID)
			invalidateCache();
		this.unitID = unitID;
	}

	@Override
	public synchronized void invalidateCache()
	{
		messageLists.clear();
		messages.clear();
		revisionID = -1;
	}

	@Override
	public synchronized void checkRevision(long revisionID)
	{
		if(revisionID != this.revisionID)
			invalidateCache();
		this.revisionID = revisionID;
	}

	@Override
	public synchronized void setRevision(long revisionID)
	{
		this.revisionID = revisionID;
	}

	@Override
	public synchronized Sequence getMessage(String library, String messageName)
	{
		HashMap<String, Sequence> m = messages.get(library);
		return m == null ? null : m.get(messageName);
	}

	@Override
	public synchronized void setLibraryList(String[] libraryList)
	{
		messageLists.keySet().retainAll(java.util.Arrays.asList(libraryList));
		for(String library : libraryList)
			addLibrary(library);
	}

	@Override
	public synchronized String[] getLibraryList()
	{
		return messageLists.keySet().toArray(new String[0]);
	}

	@Override
	public synchronized void setMessageList(String library, String[] messageList)
	{
		messageLists.put(library, messageList.clone());
	}

	@Override
	public synchronized String[] getMessageList(String library)
	{
		String[] l = messageLists.get(library);
		return l == null ? null : l.clone();
	}

	@Override
	public synchronized void addLibrary(String libraryName)
	{
		messageLists.putIfAbsent(libraryName, new String[0]);
	}

	@Override
	public synchronized void removeLibrary(String libraryName)
	{
		messageLists.remove(libraryName);
		messages.remove(libraryName);
	}

	@Override
	public synchronized void putMessage(String library, String messageName, Sequence message)
	{
		messages.computeIfAbsent(library, k -> new HashMap<String, Sequence>()).put(messageName, message);
	}

	@Override
	public synchronized void removeMessage(String library, String messageName)
	{
		HashMap<String, Sequence> m = messages.get(library);
		if(m != null)
			m.remove(messageName);
	}
}
