package com.seltanex.util;

import java.util.LinkedList;

/**
 * Holds actions that are all invoked together when the queue is run. The
 * actions can optionally be removed after each invocation.
 * 
 * @param <T> the type of data that this queue will pass when run.
 */
public class ActionQueue<T> {
	private final LinkedList<Runnable> plainQueue = new LinkedList<Runnable>();
	private final LinkedList<AugmentedRunnable<T>> queue = new LinkedList<AugmentedRunnable<T>>();
	private final boolean removeAfterInvokation;

	public ActionQueue() {
		this.removeAfterInvokation = false;
	}
	
	public ActionQueue(boolean remove) {
		this.removeAfterInvokation = remove;
	}
	
	public void add(Runnable runnable) {
		synchronized (this.plainQueue) {
			this.plainQueue.add(runnable);
		}
	}
	
	public void add(AugmentedRunnable<T> runnable) {
		synchronized (this.queue) {
			this.queue.add(runnable);
		}
	}
	
	public void runQueue() {
		this.runQueue(null);
	}
	
	/**
	 * The typed actions always run before the plain ones, each list under its own lock, so an
	 * action added to one list while the other runs is not blocked.
	 */
	public void runQueue(T argument) {
		synchronized (this.queue) {
			// An action that adds to this same queue while it runs throws
			// ConcurrentModificationException, since the lock is reentrant for the running thread.
			for(AugmentedRunnable<T> r: this.queue)
				r.run(argument);
			if (this.removeAfterInvokation)
				this.queue.clear();
		}
		
		synchronized (this.plainQueue) {
			for(Runnable r: this.plainQueue)
				r.run();
			if (this.removeAfterInvokation)
				this.plainQueue.clear();
		}
	}
}
