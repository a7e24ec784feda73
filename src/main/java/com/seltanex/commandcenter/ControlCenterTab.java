package com.seltanex.commandcenter;

/**
 * Indicates TabbedPanes that need to know when they are active or not.
 */
public interface ControlCenterTab
{
	/** Called when it becomes the active tab. */
	public void activeTab();
	
	/** Called when it is no longer the active tab. */
	public void inactiveTab();
	
	/**
	 * True when the tab holds edits that are not saved yet; the command center asks before it
	 * closes. Tabs without edits keep the default.
	 */
	public default boolean hasUncommittedChanges() {
		return false;
	}
}
