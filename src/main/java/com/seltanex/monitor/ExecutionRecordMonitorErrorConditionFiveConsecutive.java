package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;

/***
 * Extension of the ExecutionRecordMonitorErrorCondition used for the
 * condition of the error occurring five times in a row. This class 
 * triggers an email alert, later clears it and then resets any 
 * necessary flags.
 */
public class ExecutionRecordMonitorErrorConditionFiveConsecutive extends ExecutionRecordMonitorErrorCondition {
		
	/**
	 * Uses the FIVE_CONTINUOUS label as its condition text.
	 */
	public ExecutionRecordMonitorErrorConditionFiveConsecutive() {
		super(ExecutionRecordMonitorConditionType.FIVE_CONTINUOUS.getValue(), "Continuous Data Outage");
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
		// A count of 0 marks a new run (fresh or after a reset), so the time window starts over
		// here.
		if (this.errorOccurence.count == 0) {
			setInitialTimeStamps(timeStamp);
		}
		
		this.errorOccurence.count++;
		this.errorOccurence.continuous = continuous;
		this.lastTimestamp = timeStamp;
		
		// Needs the tracker to still report continuous, plus at least 5 counted errors. For
		// example, errors 1 to 4 send nothing, error 5 sends, and error 6 sends nothing because
		// msgSent is already set.
		if ((msgSent==false) && (this.errorOccurence.continuous) && (this.errorOccurence.count >= 5)) {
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
		// Clears only an alert that was sent, as soon as either the passed flag or the stored flag
		// shows the run is broken. The count argument is not used.
		if ((msgSent==true) && (!continuous || !this.errorOccurence.continuous)) {
			sendNotification(scenarioID, er, SmartzoneMonitorEmailType.ALERT_CLEARED);
			resetAllErrorConditionFlags();
		}
	}

}
