package com.seltanex.util;

/**
 * A multi-thread-safe work queue. Work items submitted with the same token are run serially with
 * respect to each other.
 */
public interface KeyedWorkQueue<T> {

	public void submit(T token, Runnable runnable);

}
