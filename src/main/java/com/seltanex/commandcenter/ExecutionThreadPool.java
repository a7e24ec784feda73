package com.seltanex.commandcenter;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListModel;

/**
 * Eight daemonless worker threads repeatedly run every queued action until each one's processUnit
 * returns false.
 */
public class ExecutionThreadPool
{
	private static final int	THREAD_COUNT	= 8;
	public static final String	LOG_ID			= "ACTION_EXECUTION";

	private final ExecutionThread[]	threads		= new ExecutionThread[THREAD_COUNT];
	private final ArrayList<MessageBoardAction> queue = new ArrayList<MessageBoardAction>();
	private final ArrayList<MessageBoardAction> finished = new ArrayList<MessageBoardAction>();

	// Lists every action that has been queued.
	DefaultListModel<MessageBoardAction> listModel = new DefaultListModel<MessageBoardAction>();

	/**
	 * This starts at THREAD_COUNT because each thread decrements it before its first wait; it
	 * reaches 0 only when every thread is idle.
	 */
	private volatile int workingCount = THREAD_COUNT;
	private final Object workingCountLock = new Object();
	private final Object waitLock = new Object();

	public ExecutionThreadPool()
	{
		for (int i = 0; i < THREAD_COUNT; i++)
		{
			this.threads[i] = new ExecutionThread();
			this.threads[i].start();
		}
	}

	public DefaultListModel<MessageBoardAction> getListModel()
	{
		return this.listModel;
	}

	public void queueAction(MessageBoardAction action)
	{
		// The queue is an unsynchronized ArrayList that is read by the worker threads.
		this.queue.add(action);
		synchronized (this.waitLock)
		{
			this.waitLock.notifyAll();
		}

		this.listModel.addElement(action);
	}

	/**
	 * Only when every thread is idle are finished actions moved from the queue to the finished
	 * list.
	 */
	private void moveFinishedActionsIfIdle()
	{
		synchronized (this.workingCountLock)
		{
			if (this.workingCount == 0)
			{
				Iterator<MessageBoardAction> i = this.queue.iterator();
				while (i.hasNext())
				{
				    MessageBoardAction action = i.next();
					if (action.processingIsDone())
					{
						this.finished.add(action);
						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Runs over all of the queued tasks.
	 */
	private class ExecutionThread extends Thread
	{
		public boolean working = false;

		@Override
		public void run()
		{
			ArrayList<MessageBoardAction> queueCopy = new ArrayList<MessageBoardAction>();
			while (true)
			{
				try
				{
					synchronized (workingCountLock)
					{
						// This thread is currently not up to the task.
						workingCount--;
					}

					moveFinishedActionsIfIdle();

					synchronized (waitLock)
					{
						// A thread sleeps until the queue's contents differ from the snapshot it
						// last processed, so an unchanged queue is never rerun.
						while (queueCopy.equals(queue))
						{
	                                               try
	                                               {
	                                                  waitLock.wait();
	                                               }
	                                               catch(Exception ex)
	                                               {
	                                                  
	                                               }
						}
					}

					// This thread is back in the saddle!
					synchronized (workingCountLock)
					{
						workingCount++;
					}

					queueCopy.clear();
					queueCopy.addAll(queue);
					// Each action is called repeatedly until it returns false, and the actions are
					// handled one at a time in queue order.
					for (MessageBoardAction action : queueCopy)
						while (action.processUnit());
				}
				catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}
	}
}
