package com.seltanex.util;

/**
 * A task that decides for itself when it next runs.
 */
public interface Schedulable {

	/** @return the absolute time, in milliseconds since the epoch, of the next run. */
	public long nextRunTime();

}
