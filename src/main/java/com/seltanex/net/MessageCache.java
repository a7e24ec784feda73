/*
 * Declares the storage contract for a unit's cached library names, per-library message name lists
 * and message sequences, plus hooks for checking the unit ID and a revision ID; all behavior,
 * including when contents get dropped, lives in subclasses.
 */
package com.seltanex.net;

import com.seltanex.formats.Sequence;

abstract public class MessageCache 
{
	public abstract void checkUnitID(long unitID);
	
	
	
	public abstract void invalidateCache();

	/**
	 * checkRevision takes a revision to compare against, while setRevision records one.
	 */
	public abstract void checkRevision(long revisionID);

	public abstract void setRevision(long revisionID);
	
	public abstract Sequence getMessage(String library, String messageName);

	public abstract void setLibraryList(String libraryList[]);
	
	public abstract String[] getLibraryList();
	/** If no such library exists, it is added. */
	public abstract void setMessageList(String library, String messageList[]);
	
	public abstract String[] getMessageList(String library);

	public abstract void addLibrary(String libraryName);

	public abstract void removeLibrary(String libraryName);
	
	public abstract void putMessage(String library, String messageName, Sequence message);

	public abstract void removeMessage(String library, String messageName);
}
