/*
 * Groups callers waiting on replies from a message board, with one list of WaitLock objects per
 * query kind plus string-keyed lists made on demand. A caller registers with newLock or
 * newTaggedLock and waits on the returned lock. When the reply arrives, finish calls finish on
 * every lock in the list with a success flag and empties it, so the next request starts a new
 * batch. Each fixed list is guarded by its own monitor, and all tagged lists share the single map
 * monitor.
 */
package com.seltanex.solarnet;

import com.seltanex.util.WaitLock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class holds the wait locks for all of the message board queries in Solarnet.
 *
 */
public class MessageBoardLocks
{
	/**
	 * Maps each tag to its waiters; a list stays in the map once created and is only emptied,
	 * never removed.
	 */
	private final HashMap<String, ArrayList<WaitLock>> taggedLocks = new HashMap<>();

	public ArrayList<WaitLock> pixelFailureReport = new ArrayList<>();
	public ArrayList<WaitLock> fontList = new ArrayList<>();
	public ArrayList<WaitLock> photocellLimits = new ArrayList<>();
	public ArrayList<WaitLock> photocellReading = new ArrayList<>();
	public ArrayList<WaitLock> batteryHistory = new ArrayList<>();
	public ArrayList<WaitLock> batteryVoltage = new ArrayList<>();
	public ArrayList<WaitLock> temperature = new ArrayList<>();
	public ArrayList<WaitLock> projectedRuntime = new ArrayList<>();
	public ArrayList<WaitLock> operationalStatus = new ArrayList<>();
	public ArrayList<WaitLock> flashingBeacons = new ArrayList<>();
	public ArrayList<WaitLock> fontsDigest = new ArrayList<>();
	public ArrayList<WaitLock> fontsDescription = new ArrayList<>();
	public ArrayList<WaitLock> overrideMessage = new ArrayList<>();
	public ArrayList<WaitLock> currentlyPlaying = new ArrayList<>();
	public ArrayList<WaitLock> defaultMessage = new ArrayList<>();
	public ArrayList<WaitLock> ntcipStatus = new ArrayList<>();
	public ArrayList<WaitLock> libraryListLock = new ArrayList<>();
	public ArrayList<WaitLock> uptime = new ArrayList<>();
	public ArrayList<WaitLock> runtime = new ArrayList<>();
	public ArrayList<WaitLock> lifetimeRuntime = new ArrayList<>();
	public ArrayList<WaitLock> sensorLogs = new ArrayList<>();
	public ArrayList<WaitLock> scheduleList = new ArrayList<>();
	public ArrayList<WaitLock> sourcesList = new ArrayList<>();
	public ArrayList<WaitLock> mbtypeList = new ArrayList<>();
	
	
	// ==== Utility methods for managing locks. ====
	
	public void add(ArrayList<WaitLock> lockList, WaitLock lock)
	{
		// Locking the list itself keeps an add from racing with a finish that is iterating over
		// and clearing the same list.
		synchronized (lockList) {
			lockList.add(lock);
		}
	}
	
	public WaitLock newLock(ArrayList<WaitLock> lockList)
	{
		WaitLock lock = new WaitLock();
		synchronized (lockList) {
			lockList.add(lock);
		}
		return lock;
	}
	
	/**
	 * With success false, every waiter in this batch is finished as failed; the one-argument form
	 * does the same with true.
	 */
	public void finish(ArrayList<WaitLock> lockList, boolean success)
	{
		synchronized (lockList) {
			for (WaitLock lock : lockList) {lock.finish(success);}
			lockList.clear();
		}
	}

	public void finish(ArrayList<WaitLock> lockList)
	{
		synchronized (lockList) {
			for (WaitLock lock : lockList) {lock.finish(true);}
			lockList.clear();
		}
	}

	// For tagged locks, we don't need to synchronize the list since we synchronize the map, which protects all the lists.
	
	public void finish(String key)
	{
		synchronized (taggedLocks) {
			ArrayList<WaitLock> list = taggedLocks.get(key);
			// A key that never had a lock gives null here, and the call does nothing.
			if (list != null) {
				for (WaitLock lock : list) {lock.finish(true);}
				list.clear();
			}
		}
	}
	
	public void finish(String key, boolean success)
	{
		synchronized (taggedLocks) {
			ArrayList<WaitLock> list = taggedLocks.get(key);
			if (list != null) {
				for (WaitLock lock : list) {lock.finish(success);}
				list.clear();
			}
		}
	}
	
	public WaitLock newTaggedLock(String key)
	{
		synchronized (taggedLocks) {
			ArrayList<WaitLock> list = taggedLocks.get(key);
			// The first use of a key creates its list, so any string can serve as a tag without
			// setup.
			if (list == null) {
				list = new ArrayList<>();
				taggedLocks.put(key, list);
			}
			WaitLock lock = new WaitLock();
			list.add(lock);
			return lock;
		}
	}
	
	public boolean isntEmpty(ArrayList<WaitLock> list)
	{
		synchronized (list) {
			return !list.isEmpty();
		}
	}
}
