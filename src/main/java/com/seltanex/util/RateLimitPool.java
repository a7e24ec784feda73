/*
 * Rate-limits attempts with a credit pool in nanoseconds: each allowed attempt costs one refill
 * period, credit grows with elapsed time up to maxTries periods, and attempts closer than the
 * minimum gap are refused.
 */
package com.seltanex.util;

public class RateLimitPool
{
    final long rate;                                       // nanoseconds needed to refill one try
    final int maxTries;                                    // maximum number of tries the pool can hold
    final long minTimeBetweenTries;                        // nanoseconds
    
    long pool;                                             // available credit in nanoseconds
    
    private long lastAttemptTime;
    
    /**
     * All time arguments are milliseconds scaled by 1,000,000; initialTries 3 with refillRate 1000
     * starts the pool at 3,000,000,000 ns.
     */
    public RateLimitPool( int initialTries, long refillRate, int maximumTriesInPool, long minTimeBetweenTries )
    {
        pool = initialTries * refillRate * 1000000;
        maxTries = maximumTriesInPool;
        rate = refillRate * 1000000;
        this.minTimeBetweenTries = minTimeBetweenTries * 1000000;
        
        lastAttemptTime = System.nanoTime();
    }

    public synchronized boolean consumeAttempt( )
    {
        long elapsed_time = System.nanoTime() - lastAttemptTime;
        
        // The pool may go negative: from 0 credit, an attempt 0.4 s later with a 1 s rate passes
        // and leaves -0.6 s, so the next needs 0.6 s more.
        if( elapsed_time + pool >= 0 && elapsed_time >= minTimeBetweenTries )
        {
            lastAttemptTime = System.nanoTime();
            pool = Math.min( pool + elapsed_time - rate, maxTries * rate );
            return true;
        }
        
        return false;
    }
    
    public synchronized void addTries( double count )
    {
        pool = Math.min( pool + (long)(count * rate), maxTries * rate );
    }
}
