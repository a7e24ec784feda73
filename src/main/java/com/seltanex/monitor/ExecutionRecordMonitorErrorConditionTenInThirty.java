package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;

import java.util.PriorityQueue;

/***
 * Extension of the ExecutionRecordMonitorErrorCondition used for the
 * condition of the error occurring ten times within thirty minutes. 
 * This class triggers an email alert, later clears it and then resets
 * any necessary flags.
 */
public class ExecutionRecordMonitorErrorConditionTenInThirty extends ExecutionRecordMonitorErrorCondition {
		
	/**
	 * 30 min × 60 s × 1000 ms = 1,800,000 ms.
	 */
	private final long THIRTY_MINUTE_IN_MILLIS = 1800000;
	/**
	 * A min-heap of up to the 10 latest timestamps; peek() returns the oldest kept.
	 */
	private PriorityQueue<Long> log;
	
	public ExecutionRecordMonitorErrorConditionTenInThirty() {
		super(ExecutionRecordMonitorConditionType.TEN_IN_THIRTY.getValue(), "Intermittent Data");
		this.log = new PriorityQueue<>();
	}
	
	/***
	 * void checkWarningConditions(boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er)
	 * 
	 * Determines whether or not the system will need to send an 
	 * "alert" email.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	@Override
	public void checkWarningConditions(boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er) {
		if (this.errorOccurence.count == 0) {
			setInitialTimeStamps(timeStamp);
		}
		
		this.errorOccurence.count++;
		this.errorOccurence.continuous = continuous;
		this.lastTimestamp = timeStamp;
		
		// Drops the smallest timestamp before adding, so at most 10 are held. With timestamps that
		// grow, that is the oldest one.
		if (this.log.size() >= 10) {
			this.log.remove();
		}
		
		this.log.add(timeStamp);
		
		// Ten errors whose oldest falls within 30 minutes of now. For example, entries at 0
		// through 1,800,000 ms trigger, while an oldest entry at -1 ms does not.
		if ((msgSent == false) 
				&& ((timeStamp - this.log.peek()) <= THIRTY_MINUTE_IN_MILLIS) 
				&& (this.log.size() >= 10)) {
			sendNotification(scenarioID, er, SmartzoneMonitorEmailType.ALERT);
		}
	}

	/***
	 * void checkConditionsNeedReset(int count, boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er)
	 * 
	 * Determines whether or not the system will need to send an 
	 * "alert cleared" email.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	@Override
	public void checkConditionsNeedReset(int count, boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er) {
		// peek() is safe here because msgSent can only be true after the log was filled to 10. The
		// alert clears once the oldest of the last ten is more than 30 minutes old.
		if ((msgSent == true)  
				&& ((timeStamp - this.log.peek()) > THIRTY_MINUTE_IN_MILLIS)
				&& (this.log.size() >= 10)) { 
			sendNotification(scenarioID, er, SmartzoneMonitorEmailType.ALERT_CLEARED);
			resetAllErrorConditionFlags();
		}
	}

}
