package com.seltanex.net;

import java.io.IOException;

/**
 * A fixed set of protocol threads that serve incoming connections, one connection per thread.
 * The owner creates the threads, puts them in with setThread and starts them; assignThread
 * gives a new connection to an idle thread.
 */
public class ThreadPool
{
	private final ThreadPoolThread[] threads;
	private final boolean[] busy;

	public ThreadPool(int size)
	{
		threads = new ThreadPoolThread[size];
		busy = new boolean[size];
	}

	/**
	 * Puts a thread in slot i; it is idle until a connection is assigned to it.
	 */
	public synchronized void setThread(int i, ThreadPoolThread t)
	{
		threads[i] = t;
		busy[i] = false;
		t.setThreadPool(this);
	}

	/**
	 * The number of threads that have no connection.
	 */
	public synchronized int availableThreadCount()
	{
		int count = 0;
		for(int i = 0; i < threads.length; i++)
		{
			if(threads[i] != null && !busy[i]) count++;
		}
		return count;
	}

	/**
	 * Gives the connection to an idle thread.
	 * @throws IOException when every thread is busy
	 */
	public void assignThread(Connection c) throws IOException
	{
		ThreadPoolThread t = null;
		synchronized(this)
		{
			for(int i = 0; i < threads.length; i++)
			{
				if(threads[i] != null && !busy[i])
				{
					busy[i] = true;
					t = threads[i];
					break;
				}
			}
		}
		if(t == null) throw new IOException("No thread is available for the connection.");
		t.connect(c);
	}

	/**
	 * Called by a thread when its connection has ended; the thread is idle again.
	 */
	public synchronized void connectionFinished(ThreadPoolThread t)
	{
		for(int i = 0; i < threads.length; i++)
		{
			if(threads[i] == t) busy[i] = false;
		}
	}
}
