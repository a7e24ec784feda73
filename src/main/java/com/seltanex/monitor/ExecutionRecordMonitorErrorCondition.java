package com.seltanex.monitor;

import com.seltanex.info.Log;
import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

/***
 * Class ExecutionRecordMonitorErrorCondition
 * 
 * Holds and tracks details related to the execution record error type
 * and determines when alerts should be triggered/cleared based on 
 * having met a condition as defined by the overriding subclasses.
 * When said condition is met an email will be sent to the users held
 * in the condition's list of users to alert.
 * 
 * Note - While it is not programmatically required for all trackers to 
 * 		  possess a complete list of all possible ExecutionRecordCondition
 * 		  types, it is design-wise to do so.
 */
public class ExecutionRecordMonitorErrorCondition extends SmartzoneMonitorCondition {

	//-----------------------------------------------------------------------------
	// ------------------------Executions Record Error Condition-------------------

	static final private String LOG_ID = "EXECUTION_RECORD_MONITOR_ERROR_CONDITION";

	//-----------------------------------------------------------------------------
	
	/***
	 * ExecutionRecordMonitorErrorCondition(String conditionText, String errorSubject)
	 * 
	 * Constructor. Assigns the condition text and error subject to be used
	 * in the email and sets the msgSent value to false.
	 * 
	 * @param conditionText - string representation of the condition that
	 * 			the class holds details for.
	 * @param errorSubject - a short string detailing the general category
	 * 			of the error condition held in the SmartzoneMonitorCondition.
	 */
	public ExecutionRecordMonitorErrorCondition(String conditionText, String errorSubject) {
		// The condition starts with no alert sent, so the first met condition can send.
		this.msgSent  = false;
		this.conditionText = conditionText;
		this.errorSubject = errorSubject;
	}
	
	/***
	 * void setInitialTimeStamps(long timeStamp)
	 * 
	 * Sets the initial timestamp values for both firstTimestamp and 
	 * lastTimestamp.
	 * 
	 * @param timeStamp - the timestamp of the first occurrence of
	 * 			the error.
	 */
	@Override
	public void setInitialTimeStamps(long timeStamp) {
		// Both ends start at the first occurrence, so the span between them is zero until a later
		// error moves lastTimestamp.
		firstTimestamp = timeStamp;
		lastTimestamp = timeStamp;
	}

	/***
	 * void checkWarningConditions(boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er)
	 * 
	 * Determines whether or not an email alert needs to be sent. Does
	 * nothing here; subclasses provide the actual check.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	@Override
	public void checkWarningConditions(boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er) {
		// This base check does nothing, so a plain instance of this class never raises an alert.
		return;
	}

	/***
	 * void checkConditionsNeedReset(int count, boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er)
	 * 
	 * Determines whether or not the alert needs to be cleared. Does
	 * nothing here; subclasses provide the actual check.
	 * 
	 * @param timeStamp - the current system timestamp.
	 */
	@Override
	public void checkConditionsNeedReset(int count, boolean continuous, long timeStamp, String scenarioID, ExecutionRecord.ExecutionError er) {
		return;
	}

	/***
	 * void sendNotification(String scenarioID, ExecutionRecord.ExecutionError er, SmartzoneMonitorEmailType emailType)
	 * 
	 * Necessary method that alerts the users of the conditions that 
	 * were met of the tracker and sends the email.
	 * 
	 * @param scenarioID - the ID of the scenario that the execution record 
	 * 		error occurred in.
	 * @param er - the ExecutionRecord.ExecutionError that holds details pertaining to
	 * 		the execution record error that occurred.	
	 * @param emailType - the identifier denoting what type of email 
	 * 			notification is required.
	 */
	@Override
	public void sendNotification(String scenarioID, ExecutionRecord.ExecutionError er, SmartzoneMonitorEmailType emailType) {

		// An alert is sent at most once until msgSent is cleared, but an ALERT_CLEARED email
		// always goes out.
		if ((msgSent==false) || (emailType == SmartzoneMonitorEmailType.ALERT_CLEARED)) {
			boolean allEmailsSent = true;
			SmartzoneMonitorEmail alertEmail;
			
			// For an excluded organization no email is sent, yet msgSent is still set below, so
			// the alert counts as handled and a later clear can follow.
			if(!SmartzoneMonitor.isOrganizationExcluded(organizationName)) {
				for(MsgUserAccount user : usersToAlert) {
					alertEmail = SmartzoneMonitorEmailFactory.buildEmail(emailType,user.fullName, 
							user.email, this, scenarioID, er, null); 

					// Every user is mailed; the flag records whether any send failed.
					allEmailsSent = alertEmail.send() && allEmailsSent;
				}

				// One alert is counted per notification, not per recipient; an empty user list
				// still counts as sent.
				SmartzoneMonitor.getStatisticsCollector().countAlertSent();
			}
			else {
				SmartzoneMonitor.getStatisticsCollector().countAlertIgnored();
			}

			// Left unset when a send failed, so the alert is sent again on the next occurrence.
			msgSent = allEmailsSent;
			
			if(!allEmailsSent) {
				// er.toString() is called here, so er must not be null.
				Log.error(LOG_ID, "There was a problem while sending the aler email for [%s, %s] to one of the recepients.",
						er.toString(), conditionText);
			}
		}
	}
}
