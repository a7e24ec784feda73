/*
 * Spaces callers out in time: each call reserves a slot 2500 ms after the last reserved one, then
 * sleeps outside the lock until that slot.
 */
package com.seltanex.events;

public class SpiDesynchronizer
{
  static long nextAccessTime = 0;
  private final static int ACCESS_DELAY = 2500; //MS
  
  static Object lock = new Object();
  
  public static void getAccessAuthority()
  {
    long myTime;

    synchronized(lock)
    {
      long now = System.currentTimeMillis();

      myTime = Math.max(now,nextAccessTime);
      nextAccessTime = myTime + ACCESS_DELAY;
    }
    
    long sleepTime = myTime - System.currentTimeMillis();
    
    try
    {
      // An interrupt just ends the wait early.
      if ( sleepTime > 0 )
        Thread.sleep(sleepTime);
    }
    catch (InterruptedException ex)
    {
    }
  }
  
}
