package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class handles all of the variables and methods that are needed for any specific error we're looking for.
 * This handles all of the variables and methods that are needed to assess and manipulate the timestamps, occurrence counts, sending of notifications, and setting data.
 * It also has variables for keeping track of the error occurrence information, which notifications have been sent, and any data that we need to compare between occurrences.
 * This base class mostly just holds the definition of methods we may override.
 */
public abstract class SmartzoneMonitorCondition {

	/**
	 * Whether or not a message has been sent for the current occurrence of this condition.
	 */
	public boolean msgSent;

	/**
	 * This is the text that will be displayed to the user in the Email/Notification Window.
	 */
	public String conditionText;

	/**
	 * Timestamp of the first occurrence of the specific error that's being tracked.
	 * The default is 0 so that we know that there haven't been any errors recorded yet.
	 */
	public long firstTimestamp;

	/**
	 * Timestamp of the last found occurrence of this condition.
	 */
	public long lastTimestamp;

	/** Organization ID in which this condition was found. */
	public String organizationID;

	/** Organization Name in which this condition was found. */
	public String organizationName;

	/** Scenario name in which this condition was found. */
	public String scenarioName;

	/** The data about the numerical and consecutive occurences of the condition. */
	public SmartzoneMonitorOccurence errorOccurence = new SmartzoneMonitorOccurence();

	/**
	 * This is the list of users to send email notifications/warnings to.
	 */
	protected ArrayList<MsgUserAccount> usersToAlert = new ArrayList<MsgUserAccount>();

	/**
	 * This is the subject of the email that we give the user.
	 */
	public String errorSubject;

	/**
	 * This variable refers to the main data of the error so that we can tell what it is of interest.
	 */
	public String errorValue;

	/** Hashmap of data used to report diagnostic info for various kinds of error conditions. */
	public HashMap<String, HashMap<String, String>> diagnosticConnectionData;

	/**
	 * This is the list of device connections/disconnections between executions of this condition.
	 */
	public HashMap<String, HashMap<String, String>> lastDiagnosticConnectionData;

	/** This helps to determine if the data has changed and how. */
	public ServerDataChanges dataDifferences;

	/**
	 * Used to set the users to alert before an email notification is sent to everyone included in usersToAlert.
	 * 
	 * @param users The ArrayList of user accounts. This object will include all of the users from SmartzoneMonitor.
	 */
	public void populateUsers(ArrayList<MsgUserAccount> users){
		// The list is copied, not shared, so later changes to the caller's list have no effect
		// until this is called again.
		usersToAlert.clear();
		usersToAlert.addAll(users);
	}

	public String getText(){
		return this.conditionText;
	}

	/**
	 * Overridden by conditions to check whether the warning condition is met at the given timestamp.
	 * 
	 * @param timeStamp The current timestamp that we want to check in relation to the first timestamp of this particular error.
	 */
	public void checkWarningCondition(long timeStamp) throws NumberFormatException{
	}

	/**
	 * Overridden by conditions to detect whether an error has been resolved.
	 */
	public void checkConditionsNeedReset() throws NumberFormatException {
	}

	/**
	 * This method holds the generic framework for checking whether the conditions for the warning are being met.
	 * Various condition types should implement a better version of this so that specific details can be checked.
	 *
	 * @param continuous Whether or not the error count has been continuous thus far.
	 */
	public void checkWarningConditions(boolean continuous, long timestamp, String scenarioID, ExecutionRecord.ExecutionError er) {
	}

	/**
	 * This method holds the generic framework for resetting the condition once it is no longer occurring.
	 * Various condition types should implement a better version of this so that specific details can be checked for.
	 *
	 * @param continuous Whether or not the error count has been continuous thus far.
	 */
	public void checkConditionsNeedReset(int count, boolean continuous, long timestamp, String scenarioID, ExecutionRecord.ExecutionError er) {
	}


	/**
	 * The base version does nothing; conditions that report per server override it.
	 */
	public void sendNotification(SmartzoneMonitorEmailType emailType, String serverName) {
	}

	/**
	 * Overridden by conditions to send the warning message to the users.
	 */
	public void sendNotification(String scenarioID, ExecutionRecord.ExecutionError er, SmartzoneMonitorEmailType emailType) {
	}

	/**
	 * This method is responsible for resetting all of the error condition flags back to their dormant values.
	 * It is used when an error is done resolving.
	 */
	public void resetAllErrorConditionFlags() {
		// Count 0 with continuous set to true is the resting state; a condition that is cleared
		// this way can report again on its next occurrence because msgSent is false.
		errorOccurence.count = 0;
		errorOccurence.continuous = true;
		// A firstTimestamp of 0 marks that no occurrence has been recorded since the last reset.
		firstTimestamp = 0L;
		lastTimestamp = 0L;
		msgSent = false;
		errorValue = null;
		// Clearing dataDifferences means the next comparison starts with no earlier difference.
		dataDifferences = null;
	}

	/**
	 * This method allows inheritors to initialize internal data relating to the
	 * initial creation of the condition.
	 */
	public void setInitialTimeStamps(long timestamp) {
	}

	/**
	 * Does nothing here; conditions that keep diagnostic connection data override it to save the
	 * current data for the next comparison.
	 */
	public void setLastDiagnosticConnectionData() {
	}
}
