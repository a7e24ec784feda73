package com.seltanex.util;

/**
 * A Runnable that does nothing.
 */
public class NullRunner implements Runnable {

	@Override
	public void run() {
	}

}
