package com.seltanex.util;

/**
 * Told how far a long transfer has got.
 */
public interface ProgressListener
{
	/**
	 * @param done	units (bytes) done so far
	 * @param total	units in the whole transfer
	 */
	public void progress(int done, int total);
}
