package com.seltanex.util;

/**
 * Receives progress of a long job: a count as it goes, then the end.
 */
public interface Notifiable {

	public void notify(int count);

	public void notifyFinished();

}
