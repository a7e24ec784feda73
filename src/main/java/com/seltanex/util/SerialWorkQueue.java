package com.seltanex.util;

import com.seltanex.info.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

/**
 * SerialWorkQueue - A simple multi-thread-safe work queue. It just provides
 * methods to enqueue work items. Which thread is assigned to which work item is
 * left up to the implementation. However, each implementation WILL conform to
 * the standard which is that work items submitted with the same token will be
 * done serially with respect to each other.
 */
public class SerialWorkQueue<T> implements KeyedWorkQueue<T> {
	public static final String			LOG_ID		= "SerialWorkQueue";

	private final WorkerThread			thread;

	/**
	 * A single worker thread backs the queue, so every submitted item runs in submission order no
	 * matter which token it carries.
	 */
	public SerialWorkQueue(int queueDepth) {
		thread = new WorkerThread(queueDepth);
		thread.start();
	}

	@Override
	public void submit(T token, Runnable runnable) {
		// offer never blocks; once queueDepth items are waiting, the caller gets an exception
		// instead of waiting.
		if (thread.queue.offer(runnable) == false) {
			// TODO Figure out what to do when there is too much work.
			throw new RejectedExecutionException("The queue is full");
		}
	}

	private class WorkerThread extends Thread {
		ArrayBlockingQueue<Runnable>	queue;
		public boolean					running	= true;

		public WorkerThread(int queueCapacity) {
			queue = new ArrayBlockingQueue<>(queueCapacity);
		}

		public void run() {
			while (running) {
				try {
					queue.take().run();
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
				} //catch
			} //while
		}//run
	}//WorkerThread

	public static void main(String[] args) {
		new SerialWorkQueue<Long>(1024);
	}
}
