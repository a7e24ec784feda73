package com.seltanex.util;

/**
 * Something that holds data in memory which must be written to persistent storage, for example
 * before the unit loses power. The watchdog runs every registered Saveable.
 */
public interface Saveable {

	public void saveData();

}
