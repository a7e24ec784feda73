/*
 * Creates plain threads named after the pool with a running counter, such as "io-0", then "io-1".
 * The AtomicLong keeps the numbers unique across concurrent calls.
 */
package com.seltanex.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadpoolThreadFactory implements ThreadFactory {

	String			poolName;
	AtomicLong		count	= new AtomicLong(0);

	public ThreadpoolThreadFactory(String name) {
		poolName = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setName(poolName + "-" + count.getAndIncrement());
		return thread;
	}
}
