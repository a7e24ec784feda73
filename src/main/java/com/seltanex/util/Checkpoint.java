package com.seltanex.util;

/**
 * This concurrent programming primitive allows a thread to put on hold execution
 * flow until all required asynchronous events are completed or until a timeout expires.
 * 
 * Usage:
 *   final Checkpoint done = new Checkpoint(10000);
 *   
 *   new Thread(() -> {
 *     // some asynchronous events...
 *     ...
 *     done.mightBeDone();
 *   })
 *   
 *   new Thread(() -> {
 *   	 // some other asynchronous events...
 *   	 ...
 *   	 done.mightBeDone();
 *   })
 *   ....
 *   // blocks the thread for at most 10000 milliseconds
 *   done.waitForCompletion();
 */
public class Checkpoint {
	long totalWait;
	long timeWaited = 0;
	long startTime  = 0;

		
	/**
	 * Creates a checkpoint without a timeout; waitForCompletion() blocks
	 * until mightBeDone() is called.
	 */
	public Checkpoint() {
		this.totalWait = 0;
	}
	
	/**
	 * Creates a checkpoint with a timeout.
	 * 
	 * @param ms is the number of milliseconds after which waitForCompletion()
	 *           returns.
	 */
	public Checkpoint(long ms) {
		this.totalWait  = ms;
		this.startTime  = System.currentTimeMillis();
	}
	
	/**
	 * Call this method when you think that all the required asynchronous events 
	 * are completed. This method does not garantee that the required asynchronous 
	 * events has completed.
	 */
	public void mightBeDone() {
		synchronized (this) {
			// notify wakes one waiter only; a call made before anyone waits is lost.
			this.notify();
		}
	}
	
	/**
	 * Will block the thread for at most total milliseconds or it returns sooner 
	 * if mightBeDone() is called again 
	 */
	public void waitForCompletion() {
		// Zero means no timeout, so the wait ends only on mightBeDone() or interruption.
		if (this.totalWait == 0) {
			synchronized (this) {
				try {
					this.wait();
				} catch (final InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			final long now = System.currentTimeMillis();
	
			// the clock went backwards
			if (now < this.startTime) {
				this.startTime = now;
			}
			
			// The timeout counts from construction, not from this call, so a late call can return
			// at once.
			if ((now - this.startTime) >= this.totalWait) {
				return;
			}
	
			synchronized (this) {
				try {
					// Wait for the rest of the window: with start 1000, total 10000 and now 4000
					// it waits 7000 ms.
					this.wait(this.startTime + this.totalWait - now);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Checks if the checkpoint reached the timeout value.
	 *   
	 * @return true if the timeout has elapsed
	 */
	public boolean expired() {
		final long now = System.currentTimeMillis();

		if (now < this.startTime) {
			this.startTime = now;
		}

		return (now - this.startTime) >= this.totalWait;
	}

}
