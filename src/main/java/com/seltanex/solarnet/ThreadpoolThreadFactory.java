/*
 * Names each new thread after the pool plus a counter starting at 0, such as pool-0 and then
 * pool-1. The atomic counter keeps the numbers distinct when threads are created concurrently.
 */
package com.seltanex.solarnet;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadpoolThreadFactory implements ThreadFactory {

	String poolName;
	AtomicLong count = new AtomicLong(0);
	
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
