/*
 * Holds deferred actions in named queues, a HashMap from a String key to a list of Runnable or
 * AugmentedRunnable objects, and runs them later by key, all at once, or through a Runnable from
 * getInvokeableQueueRunner. Every run path ends in the private runQueue, which holds the list's
 * lock while the actions execute.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MappedActionQueue<T> {
	
	private final HashMap<String, LinkedList<Object>> map;
	/**
	 * When true, each run drains its queue first, so an action runs once per add; when false,
	 * queued actions repeat on every run until removed.
	 */
	private final boolean clearOnRun;
	
	public MappedActionQueue() {
		map = new HashMap<>();
		this.clearOnRun = true;
	}
	
	public MappedActionQueue(int capacity, float load) {
		map = new HashMap<>(capacity, load);
		this.clearOnRun = true;
	}
	
	public MappedActionQueue(boolean clearOnRun) {
		this.clearOnRun = clearOnRun;
		map = new HashMap<>();
	}
	
	public boolean contains(String key) {
		return map.containsKey(key);
	}
	
	/**
	 * Unlike contains and hasActions(String), this is false for a key whose queue exists but is
	 * empty, as after a run with clearOnRun set.
	 */
	public boolean areActionsQueued(String key) {
		List<Object> l = map.get(key);
		if ( l != null && l.size() != 0) return true;
		return false;
	}
	
	public void add(String key, Runnable runnable) {
		if ( !map.containsKey(key)) map.put(key, new LinkedList<Object>());
		LinkedList<Object> queue = map.get(key);
		synchronized(queue) {
			queue.add(runnable);
		}
	}
	
	public void add(String key, AugmentedRunnable<T> runnable) {
		if ( !map.containsKey(key)) {
			synchronized(map) {
				map.put(key, new LinkedList<Object>());
			}
		}
		
		LinkedList<Object> queue;
		synchronized(map) {
			queue = map.get(key);
		}
		synchronized(queue) {
			queue.add(runnable);
		}
	}
	
	public void remove(String key, Runnable runnable) {
		LinkedList<Object> queue;
		synchronized(map) {
			queue = map.get(key);
		}
		if (queue != null) {
			synchronized(queue) {
				queue.remove(runnable);
			}
		}
	}
	
	public void remove(String key, AugmentedRunnable<T> runnable) {
		if ( map.containsKey(key) ) {
			LinkedList<Object> queue = map.get(key);
			synchronized(queue) {
				queue.remove(runnable);
			}
		}
	}
	
	public void runQueue(String key) {
		runQueue(key, null);
	}
	
	public void runQueue(String key, T argument) {
		if ( map.containsKey(key) ) {
			runQueue(map.get(key), argument);
		}
	}
	
	public void runAll() {
		runAll(null);
	}
	
	public void runAll(T argument) {
		for ( LinkedList<Object> queue : map.values() ) {
			runQueue(queue, argument);
		}
	}
	
	public boolean hasActions(String key) {
		return map.containsKey(key);
	}
	
	public boolean hasActions() {
		for ( LinkedList<Object> queue : map.values() ) {
			if (queue.size() > 0) return true;
		}
		return false;
	}
	
	public Runnable getInvokeableQueueRunner(String key) {
		return getInvokeableQueueRunner(key, null);
	}
	
	private static final NullRunner NULL_RUNNER = new NullRunner();
	/**
	 * The runner keeps a reference to the list itself, so it runs whatever that list holds when
	 * its run() is called, not what it held at creation.
	 */
	public Runnable getInvokeableQueueRunner(String key, T argument) {
		if ( map.containsKey(key) ) {
			LinkedList<Object> queue = map.get(key);
			return new InvokedLater(argument, queue);
		} else {
			return NULL_RUNNER;
		}
	}
	
	final class InvokedLater implements Runnable {
		T argument;
		LinkedList<Object> queue;
		public InvokedLater(T o, LinkedList<Object> q) {
			this.argument = o;
			this.queue = q;
		}
		@Override
		public void run() {
			runQueue(queue, argument);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void runQueue(LinkedList<Object> queue, T argument) {
		synchronized(queue) {
			if (clearOnRun) {
				// Draining into a copy before running means an action that adds to its own key,
				// re-entering this lock on the same thread, lands in the emptied queue and waits
				// for the next run.
				ArrayList<Object> copy = new ArrayList<>();
				while ( queue.size() > 0) {
					copy.add(queue.removeFirst());
				}

				for ( Object toRun : copy ) {
					if ( toRun instanceof Runnable ) ((Runnable)toRun).run();
					if ( toRun instanceof AugmentedRunnable<?> ) ((AugmentedRunnable<T>)toRun).run(argument);
				}
			} else {
				// Iterating a snapshot lets an action add to or remove from this queue during the
				// run without disturbing the loop; such changes apply from the next run.
				for ( Object toRun : new ArrayList<>(queue) ) {
					if ( toRun instanceof Runnable ) ((Runnable)toRun).run();
					if ( toRun instanceof AugmentedRunnable<?> ) ((AugmentedRunnable<T>)toRun).run(argument);
				}
			}
		}
	}

	public void clear() {
		map.clear();
	}
}
