package com.seltanex.util;

import com.seltanex.info.Log;

/** This class runs SchedulerProcess elements at the times they declare.
 * Newly scheduled SchedulerProcess elements are added to the heap and the
 * interface allows scheduled elements to be removed or reset.
 */

public class ProcessScheduler {
	
	private static final String LOG_ID = "PROCESS";
	
	private volatile Heap<SchedulerProcess> heap;
	private volatile boolean recalculate;
	private SchedulerProcess running;
	private boolean runningRemoved;
	
	
	/** Default Constructor.
	 */
	public ProcessScheduler() {
		heap = new Heap<SchedulerProcess>();
		recalculate = false;
	}
	
	
	/** Add a new SchedulerProcess to the heap.
	 * It is run according to the rate declared in the SchedulerProcess.
	 */
	public synchronized void addProcess(SchedulerProcess p) {
		p.calculateNextTime(System.currentTimeMillis());
		heap.insert(p);
		recalculateSleep();
	}
	
	
	/** Remove a SchedulerProcess from the heap.
	 */
	public synchronized void removeProcess(SchedulerProcess sp) {
		if (sp == running) {
			runningRemoved = true;
		}
		if (sp.inHeap()) {
			heap.remove(sp);
			recalculateSleep();
		} else if (sp != running) {
			System.out.println("ProcessScheduler: error! removeProcess called on a process which is not in the heap ("+sp+")");
		}
	}
	
	
	/** Reset a SchedulerProcess so that its next execution will be
	 * calculated according to its current state. If the SchedulerProcess
	 * was not in the heap, it is added.
	 */
	public synchronized void resetProcess(SchedulerProcess sp) {
		if (sp.inHeap()) {
			heap.remove(sp);
		} else if (sp != running) {
			System.out.println("ProcessScheduler: error! resetProcess called on a process which is not in the heap ("+sp+")");
		}
		sp.calculateNextTime(System.currentTimeMillis());
		heap.insert(sp);
		recalculateSleep();
	}
	
	
	/** Main running operation for the class. Invoke a new thread to this Runnable
	 * to run the managed scheduler.
	 */
	public void run() {
		long then = System.currentTimeMillis();
				
		while(true) {
			do {
				if (!recalculate) {
					SchedulerProcess sp;
					synchronized(this) {
						// popMinimum runs without a time check, so a head entry due within 10 ms
						// runs immediately.
						sp = heap.popMinimum();
						running = sp;
						runningRemoved = false;
					}
					if (sp != null) {
						long st = System.currentTimeMillis();
						try
						{
							// The target runs outside the lock, so other threads can add or remove
							// processes while it runs.
							sp.target.run();
						}
						catch( Exception ex )
						{
							Log.error(LOG_ID, "Error while running " + sp + ":");
							ex.printStackTrace();
						}
						long et = (System.currentTimeMillis()-st);
						if (et > 200) {
							Log.info(LOG_ID, sp+" took "+et+"ms to run.");
						}
						synchronized(this) {
							if(sp.repeat && !runningRemoved && !sp.inHeap()) {
								sp.calculateNextTime(System.currentTimeMillis());
								heap.insert(sp);
							}
							running = null;
						}
					}
				} else {
					recalculate = false;
				}
			} while(false);
			
			long now = System.currentTimeMillis();
			
			if (now < then) {
				timeMovedBackwards();
			}
			
			then = now;
			
			SchedulerProcess sp;
			synchronized(this) {
				sp = heap.getMinimum();
			}
			if (sp != null) {
				long next = sp.nextRunTime;
				
				// The sleep is skipped when the head is due within 10 ms, which avoids tiny waits.
				if (next > now + 10) {
					sleeep(next-now);
				}
			} else {
				// With an empty heap the thread waits 60 s, or until recalculateSleep calls
				// notify.
				sleeep(60000);
			}
		}
	}
	
	
	/** Internal method to wake the scheduler so that it recalculates how
	 * long to sleep after the heap has changed.
	 */
	private synchronized void recalculateSleep() {
		recalculate = true;
		notify();
	}
	
	
	/** A hook to handle the case of time moving backwards. Currently it
	 * only logs a warning.
	 */
	private void timeMovedBackwards() {
		Log.warn(LOG_ID, "ProcessScheduler.timeMovedBackwards: !");
	}
	
	
	/** An internal method for sleeeping the calling thread. This method
	 * prevents deadlock by allowing other processes to successfully add
	 * elements to the heap while the scheduler is sleeping.
	 * @param ms The number of milliseconds to sleep.
	 */
	private synchronized void sleeep(long ms) {
		try {
			wait(ms);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/** An internal method for sleeeping the calling thread. This method
	 * prevents deadlock by allowing other processes to successfully add
	 * elements to the heap while the scheduler is sleeping.
	 * @param ms The number of milliseconds to sleep.
	 */
	private synchronized void sleeep(int ms) {
		try {
			wait(ms);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
