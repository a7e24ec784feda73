package com.seltanex.util;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Waits until every item of a collection has been reported completed (by other threads), or a
 * time limit passes.
 */
public class Fence
{
	private final IdentityHashMap<Object, Boolean> pending = new IdentityHashMap<>();

	public Fence(Collection<?> items)
	{
		for(Object o : items)
			pending.put(o, Boolean.TRUE);
	}

	/** Marks one item completed. */
	public synchronized void completed(Object item)
	{
		pending.remove(item);
		if(pending.isEmpty())
			notifyAll();
	}

	/** True if all items completed within maxWait milliseconds. */
	public synchronized boolean waitForCompletion(long maxWait)
	{
		long deadline = System.currentTimeMillis() + maxWait;
		while(!pending.isEmpty())
		{
			long left = deadline - System.currentTimeMillis();
			if(left <= 0)
				return false;
			try
			{
				wait(left);
			}
			catch(InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return pending.isEmpty();
			}
		}
		return true;
	}
}
