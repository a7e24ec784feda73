package com.seltanex.util;

import com.seltanex.info.Log;

/**
 * A WaitLock is a simple object that can cause a thread to wait until another
 * thread finishes some process.
 *
 * When an executor wishes to wait for a potentially long running action to
 * finish, it first creates a wait lock, and then issues a command to an
 * execution worker. When the worker finishes processing the action, it
 * calls finish on the lock. If the command executor needs to wait for a
 * result, it calls successful.
 */

public class WaitLock
{
	private static final String LOG_ID = "WaitLock";
	
	private boolean finished = false;
	/**
	 * Starts true, so finish() without an argument reports success.
	 */
	private boolean success = true;
	
	public synchronized void waitUntilFinished()
	{
		while( !finished )
		{
			try
			{
				// An interrupt is printed and waiting resumes, so this only returns once finish is
				// called.
				wait();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	public synchronized void waitUntilFinished(long maxWait)
	{
		long start = System.nanoTime();
		// Elapsed time uses nanoTime so clock changes do not alter the wait; maxWait is in
		// milliseconds.
		while( !finished && (System.nanoTime() - start) / 1000000 < maxWait )
		{
			try
			{
				// The remaining wait is kept at least 1, since the deadline may pass after the loop
				// check; wait(0) would mean waiting forever.
				wait(Math.max(1, maxWait - (System.nanoTime() - start) / 1000000));
			}
			catch(Exception | Error  ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	/**
	 * Marks the action as finished and wakes up all waiting threads.
	 */
	
	public synchronized void finish()
	{
		finished = true;
		notifyAll();
	}
	
	/**
	 * Waits until the action is finished and reports whether it succeeded.
	 */
	
	public synchronized boolean successful()
	{
		while( !finished )
		{
			try
			{
				wait();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return success;
	}
	
	public synchronized boolean successful(long maxWait)
	{
		long now;
		long start_time = now = System.currentTimeMillis();
		long stop_time = start_time + maxWait;
		
		// With maxWait of zero or less the loop never runs and the result is false unless already
		// finished.
		while( !finished && now >= start_time && now < stop_time )
		{
			try
			{
				wait(stop_time-now);
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}
			
			if ( !finished )
			{
				now = System.currentTimeMillis();
			}
			
			/* If time goes backwards, restart the wait from the new time. Time
			 * shouldn't go backwards, but if it does the wait still ends after
			 * maxWait instead of going on forever. */
			 
			if ( now < start_time )
			{
				start_time = now;
				stop_time = start_time + maxWait;
			}
		}
		
		/* If we have a result, report it. If we were forced to exit the function
		 * due to a timeout, report a failure. */
		 
		return finished && success;
	}
	
	public synchronized void finish(boolean success)
	{
		this.success = success;
		finished = true;
		notifyAll();
	}
	
	public synchronized boolean isFinished() { return finished; }
	
	/**
	 * Not synchronized and not waiting; before finish it returns the initial true.
	 */
	public boolean wasSuccessful() { return success; }
}
