package com.seltanex.util;

/** This data structure contains enough information to run a program task at
 * a scheduled time. The class supports non-recurring scheduling also.
 */

public class SchedulerProcess extends HeapElement implements Comparable<SchedulerProcess> {
	
	private static int last_serial_number = 0;
	private static Object serial_lock = new Object();
	
	// This is the Runnable which will be executed.
	public Runnable target;
	
	// This is the next time the Runnable will be run.
	public long nextRunTime;
	
	// This is a flag to determine if the SchedulerProcess should be removed.
	public boolean repeat;
	public int priority;
	
	private int serialNumber;
	
	private final String name;
	private final int period;
	private final int alignment;
	private final Schedulable schedulableTask;
	
	/** Create a new SchedulerProcess where an optional aligned starting point
	 * in time can be set.
	 * @param period The frequency which this SchedulerProcess should be run.
	 * @param alignment If positive, run times are rounded down to a multiple
	 * of this many milliseconds.
	 * @param target The Runnable to run at the next increment of alignment.
	 * @param name The debug name of the SchedulerProcess.
	 */
	public SchedulerProcess(int period, int alignment, Runnable target,
			String name) {
		this.period = period;
		this.alignment = alignment;
		
		repeat = true;
		schedulableTask = null;
		
		this.target = target;
		this.name = name;
		
		long now = System.currentTimeMillis();
		nextRunTime = now + period;
		if (alignment > 0) {
			long offset = nextRunTime % alignment;
			nextRunTime -= offset;
		}
		
		sortValue = nextRunTime;
		
		synchronized(serial_lock) {
			serialNumber = last_serial_number++;
		}
	}
	
	
	/** Create a new SchedulerProcess where an optional aligned starting point
	 * in time can be set.
	 * @param period The frequency which this SchedulerProcess should be run.
	 * @param alignment If positive, run times are rounded down to a multiple
	 * of this many milliseconds.
	 * @param repeat Controls if the SchedulerProcess is removed from the
	 * schedule.
	 * @param target The Runnable to run at the next increment of alignment.
	 * @param name The debug name of the SchedulerProcess.
	 */
	public SchedulerProcess(int period, int alignment, boolean repeat,
			Runnable target, String name) {
		this.period = period;
		this.alignment = alignment;
		
		this.repeat = repeat;
		schedulableTask = null;
		
		this.target = target;
		this.name = name;
		
		long now = System.currentTimeMillis();
		nextRunTime = now + period;
		if (alignment > 0) {
			long offset = nextRunTime % alignment;
			nextRunTime -= offset;
		}
		
		sortValue = nextRunTime;
		
		synchronized(serial_lock) {
			serialNumber = last_serial_number++;
		}
	}
	
	
	/** Allow custom user scheduling by specifying a Schedulable to be used to
	 * add tasks to the schedule according to their next run time.
	 * @param s A Schedulable task implementation which defines the next run
	 * time of the Runnable.
	 * @param name The debug name of the SchedulerProcess.
	 */
	public SchedulerProcess(Schedulable s, Runnable target, String name) {
		period = -1;
		alignment = -1;
		repeat = true;
		
		schedulableTask = s;
		
		this.target = target;
		this.name = name;
		
		// A Schedulable supplies absolute times, and this form never uses period or alignment.
		nextRunTime = schedulableTask.nextRunTime();
		
		sortValue = nextRunTime;
		
		synchronized(serial_lock) {
			serialNumber = last_serial_number++;
		}
	}
	
	
	/** When called, the execution time following invocation of the registered
	 * Runnable is calculated and inserted into the SchedulerProcess.
	 */
	public void calculateNextTime(long now) {
		if(schedulableTask != null) {
			nextRunTime = schedulableTask.nextRunTime();
		} else {
			nextRunTime = now + period;
			if (alignment > 0) {
				long offset = nextRunTime % alignment;
				nextRunTime -= offset;
			}
		}
		sortValue = nextRunTime;
	}
	
	
	/** Check to see if the SchedulerProcess is registered into a valid Heap.
	 * @return True if a SchedulerProcess is in a Heap.
	 */
	public boolean inHeap() {
		return (heapIndex != -1);
	}
	
	
	/** This method supports distinguishing processes which execute at the same
	 * time. Note that logically most schedules will still run processes in the
	 * order in which they are added to the schedule.
	 */
	@Override
	public int compareTo(SchedulerProcess s) {
		// Equal serial numbers make two processes the same entry, which is consistent with equals.
		// Otherwise entries are ordered by run time, with the earlier-created one winning ties.
		if(serialNumber == s.serialNumber) {
			return 0;
		}
		long ldiff = nextRunTime-s.nextRunTime;
		if(ldiff != 0) {
			return (ldiff > 0)?1:-1;
		}
		return serialNumber-s.serialNumber;
	}
	
	
	/** This method allows two SchedulerProcess elements to be distinguished.
	 * This method will return True if the two SchedulerProcess are the same.
	 */
	@Override
	public boolean equals(Object o) {
		if((o == null) || !(o instanceof SchedulerProcess)) {
			return false;
		}
		return (serialNumber == ((SchedulerProcess)o).serialNumber);
	}
	
	
	/** This method returns the debugName used when creating the SchedulerProcess.
	 * @return The SchedulerProcess's debug name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
