/*
 * Runs keyed tasks on a pool of worker threads so that tasks sharing a key run one at a time, in
 * the order they were submitted. submit picks a queue while holding the instance lock: a key that
 * still has pending work goes back onto the worker recorded in threadMap; otherwise it goes to an
 * idle worker, then to a new worker up to the maximum, then to the shallowest queue. keyCount
 * counts the pending tasks for each key. workCompleted lowers that count after each task runs and
 * drops the mapping at zero, so the key's next task may go to any worker.
 */
package com.seltanex.util;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

public class SerializingWorkQueue<T> implements KeyedWorkQueue<T> {
	public static final String		LOG_ID				= "SerializingWorkQueue";

	final int						minThreadCount;
	final int						maxThreadCount;
	final int						queueCapacity;
	/**
	 * Maps each key to the worker that holds its pending tasks. Entries are added and removed
	 * together with keyCount, under the same lock.
	 */
	final HashMap<T, WorkerThread>	threadMap			= new HashMap<>();
	final HashMap<T, Integer>		keyCount			= new HashMap<>();
	final ArrayList<WorkerThread>	threads				= new ArrayList<>();

	public SerializingWorkQueue(int min, int max, int queueDepth) {
		minThreadCount = min;
		maxThreadCount = max;
		queueCapacity = queueDepth;
	}

	@Override
	public void submit(T token, Runnable runnable) {
		synchronized (this) {
			Integer ck = keyCount.get(token);
			// The key has no pending work, so it is free to go on any worker.
			if (ck == null || ck <= 0) {
				WorkerThread thread = null;
				for (WorkerThread t : threads) {
					// An empty queue does not mean the worker is idle: it may still be running a
					// task it has already taken.
					if (t.queue.isEmpty()) {
						thread = t;
						break;
					}
				}

				if (thread == null) {
					if (threads.size() < maxThreadCount) {
						thread = new WorkerThread(queueCapacity);
						threads.add(thread);
						thread.start();
					}
				}

				// Worked example: with queue depths 3, 1 and 2, the second worker is picked; on a
				// tie the earliest worker is kept.
				if (thread == null) {
					// there were no empty queues and we're not allowed to make new ones.
					// so just enqueue on the shallowest.
					thread = threads.get(0);
					int current_queue_depth = thread.queue.size();
					for (int i = 1; i < threads.size(); i++) {
						if (threads.get(i).queue.size() < current_queue_depth) {
							thread = threads.get(i);
							current_queue_depth = thread.queue.size();
						}
					}
				}

				// offer does not block; it returns false when the chosen queue is at capacity.
				if (thread.queue.offer(new Pair(token, runnable))) {
					keyCount.put(token, 1);
					threadMap.put(token, thread);
					return;
				}

				throw new RejectedExecutionException("No empty queue available.");
			}

			// stuff can still be queued for this key. put worker on the same queue.
			if (threadMap.get(token).queue.offer(new Pair(token, runnable))) {
				// The count grows only after the queue has accepted the task, so a rejected submit
				// leaves the key's state unchanged.
				keyCount.put(token, ck + 1);
				return;
			}

			throw new RejectedExecutionException("Queue is full.");
		}
	}

	private void workCompleted(Pair p) {
		synchronized (this) {
			// Called on the worker thread after the task has run, so the key stays pinned to this
			// worker while its task is still executing.
			int count = keyCount.get(p.key) - 1;
			if (count <= 0) {
				keyCount.remove(p.key);
				threadMap.remove(p.key);
			} else {
				keyCount.put(p.key, count);
			}
		}
	}

	final class Pair {
		public final T			key;
		public final Runnable	runnable;

		public Pair(T k, Runnable r) {
			key = k;
			runnable = r;
		}
	}

	class WorkerThread extends Thread {
		boolean							running	= true;
		final ArrayBlockingQueue<Pair>	queue;

		public WorkerThread(int queueCapacity) {
			queue = new ArrayBlockingQueue<>(queueCapacity);
		}

		public void run() {
			while (running) {
				try {
					// take blocks until a task is queued.
					Pair p = queue.take();
					p.runnable.run();
					workCompleted(p);
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				} //catch
			} //while
		}//run
	}

	public static void main(String[] args) {

	}

}
