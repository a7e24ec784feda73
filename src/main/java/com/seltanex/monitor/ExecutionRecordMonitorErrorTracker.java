package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.util.ArrayList;

/***
 * public class ExecutionRecordMonitorErrorTracker
 * 
 * Holds and tracks details related to the type of execution record 
 * error that occurred and provides a way for the system to know when
 * the various warning conditions of each possible execution record 
 * error has been met.
 */
public class ExecutionRecordMonitorErrorTracker {
	/**
	 * One tracker per execution error: each holds one condition per
	 * ExecutionRecordMonitorConditionType.
	 */
	public ExecutionRecord.ExecutionError er;
	private ArrayList<MsgUserAccount> usersToAlert;
	/**
	 * Tracker-level count of errors, compared with erCounter to work out continuity.
	 */
	public SmartzoneMonitorOccurence errorOccurence;			// overall holder for the total execution record errors;
	public long lastTimestamp;				//  the most recent timestamp of any error type;
	public int erCounter;
	public String scenarioID;
	public String scenarioName;
	public String organizationID;
	public String organizationName;
	
	public ArrayList<SmartzoneMonitorCondition> errorConditions;
	
	/***
	 * public ExecutionRecordMonitorErrorTracker(ExecutionRecord.ExecutionError exr, long timeStamp,
	 * String erScenarioId, String erScenarioName, String orgID, String orgName)
	 * 
	 * Constructor that assigns the ExecutionError to the public 
	 * ExecutionError field, stores the scenario and organization details
	 * and sets up all error conditions with the timeStamp parameter.
	 * 
	 * @param exr - the ExecutionError object that is to be held wrapped
	 * 			inside of the tracker.
	 * @param timeStamp - the initial time value for all error conditions.
	 */
	public ExecutionRecordMonitorErrorTracker(ExecutionRecord.ExecutionError exr, long timeStamp, String erScenarioId, String erScenarioName, String orgID, String orgName) {
		usersToAlert = new ArrayList<>();
		errorConditions = new ArrayList<>();
		errorOccurence = new SmartzoneMonitorOccurence();
		
		//set the ExecutionError;
		er = exr;
		// The count starts at 0 while erCounter starts at 1 just below, so the first
		// checkWarningConditions call brings the two into step.
		errorOccurence.count = 0;
		errorOccurence.continuous = true;
		erCounter = 0;
		this.erCounter++;
		
		//set scenario of execution record error occurance.
		scenarioID = erScenarioId;
		scenarioName = erScenarioName;
		organizationID = orgID;
		organizationName = orgName;

		//setup all error condition.
		setupAllErrorConditions(timeStamp);
		
		//get any users related to organization and/or scenario.
		populateUsers(usersToAlert);
	}
	
	/***
	 * void setupAllErrorConditions(long timeStamp)
	 * 
	 * Creates an error condition per possible execution record 
	 * condition type and adds it to the list.
	 * 
	 * @param timeStamp - the timestamp value at which to initially
	 * 			set all the ErrorCondition time stamp values.
	 */
	public void setupAllErrorConditions(long timeStamp) {
		SmartzoneMonitorCondition newEC;

		// Builds one condition for each enum constant, so adding a constant adds a tracked
		// condition, as long as the factory handles it.
		for(ExecutionRecordMonitorConditionType type : ExecutionRecordMonitorConditionType.values()) {
			newEC = SmartzoneMonitorConditionFactory.buildMonitorCondition(type);
			newEC.setInitialTimeStamps(timeStamp);
            newEC.organizationID = this.organizationID;
			newEC.organizationName = this.organizationName;
			newEC.scenarioName = this.scenarioName;
			this.errorConditions.add(newEC);
		}
	}
	
	/***
	 * void populateUsers(ArrayList<MsgUserAccount> users)
	 * 
	 * Copies all of the accounts in the provided list to each of the 
	 * error condition objects held in errorConditions list.
	 * 
	 * @param users - a list of the user accounts to alert.
	 */
	public void populateUsers(ArrayList<MsgUserAccount> users) {
		// A null or empty list leaves the conditions' users unchanged.
		if(users != null && users.size() > 0) {
			for (SmartzoneMonitorCondition ec : errorConditions) {
				ec.populateUsers(users);
			}
		}
	}
	
	/***
	 * void resetAllExecutionRecordMonitorErrorTrackerFlags()
	 * 
	 * Resets the overall count to 0, sets the continuous flag to true
	 * and resets the last timestamp and the error counter to 0.
	 * 
	 * Note - this should be done after all conditions have been checked
	 * since for each error condition type being continuous, setting
	 * everything to true again after the inspection of the first 
	 * condition would effectively remove the majority of the 
	 * functionality.
	 */
	public void resetAllExecutionRecordMonitorErrorTrackerFlags() {
		// Must run only after every condition has been checked. Setting continuous back to true
		// part-way through would hide breaks from the conditions still to be checked.
		this.errorOccurence.count = 0;
		this.errorOccurence.continuous = true;
		this.lastTimestamp = 0;
		this.erCounter = 0;
	}
	
	/***
	 * void checkWarningConditions(long timeStamp)
	 * 
	 * Increments the overall count, updates the continuous flag and then
	 * loops through each of the errorConditions and runs the
	 * checkWarningConditions() based on the current timestamp.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	public void checkWarningConditions(long timeStamp) {
		// lastTimestamp is set to timeStamp before updateContinuousFlag, so the timestamp
		// comparison there always matches and only the count decides.
		this.errorOccurence.count++;
		this.lastTimestamp = timeStamp;

		updateContinuousFlag(timeStamp);

		for (SmartzoneMonitorCondition errCond : this.errorConditions) {
			if(errCond != null) {
				errCond.checkWarningConditions(this.errorOccurence.continuous, timeStamp, this.scenarioID, this.er);
			}
		}
	}

	/***
	 * void checkConditionsNeedReset(long timeStamp)
	 * 
	 * Updates the continuous flag, then loops through each of the
	 * errorConditions and runs the checkConditionsNeedReset() based on
	 * the current timestamp. If no condition holds any state anymore,
	 * the tracker's own flags are reset.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	public void checkConditionsNeedReset(long timeStamp) {
		// The tracker is reset only if every condition is fully idle after its own reset check.
		boolean runFullReset = true;
		
		updateContinuousFlag(timeStamp);

		for (SmartzoneMonitorCondition errCond : this.errorConditions) {
			errCond.checkConditionsNeedReset(this.erCounter, this.errorOccurence.continuous, timeStamp, this.scenarioID, this.er);
			runFullReset = runFullReset 
					&& ((errCond.errorOccurence.count <= 0)
						&& (errCond.firstTimestamp <= 0) 
						&& (errCond.lastTimestamp <= 0)
						&& (!errCond.msgSent));
		}

		// Skips a reset that would change nothing, when the tracker is already zeroed.
		if (runFullReset && ((this.lastTimestamp != 0) || (this.erCounter != 0))) {
			resetAllExecutionRecordMonitorErrorTrackerFlags();
		}
	}

	/***
	 * void updateContinuousFlag(long timeStamp)
	 * 
	 * The continuous flag ends up true only if the list's counter is 
	 * equal to the overall errorCounter and the two timestamps are the
	 * same; otherwise it ends up false.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	public void updateContinuousFlag(long timeStamp) {
		// Continuous only if the count equals erCounter and the timestamps match. Any mismatch in
		// the second test forces the flag to false.
		if ((this.errorOccurence.count == this.erCounter) 
				|| (this.lastTimestamp == timeStamp)) {
			if (this.errorOccurence.continuous == false) {
				this.errorOccurence.continuous = true;
			}
		}
		if ((this.errorOccurence.count != this.erCounter) 
				|| (this.lastTimestamp != timeStamp)) {
			if (this.errorOccurence.continuous) {
				this.errorOccurence.continuous = false;
			}
		}
	}
}
