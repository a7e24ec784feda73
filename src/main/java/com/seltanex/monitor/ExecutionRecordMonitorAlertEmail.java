package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;

import java.util.Date;

/**
 * Alert email for an execution-record error condition; the subject and body come from the
 * templates below by plain token replacement.
 */
public class ExecutionRecordMonitorAlertEmail extends SmartzoneMonitorEmail {
	private SmartzoneMonitorCondition ermc;
	private String scenarioID;
	private ExecutionRecord.ExecutionError er;

	/**
	 * Each %TOKEN% is replaced literally by String.replace, so a value that itself holds a token
	 * text could be replaced again by a later replace in the chain.
	 */
	private final static String BASE_SUBJECT = "Alert: %ORGANIZATION_NAME% [%ERROR_SUBJECT%] - \"%ERROR%\"";
	/**
	 * The body is an instance field, unlike the static subject, so every email instance holds its
	 * own copy of the same text.
	 */
	private final String BASE_BODY = "Hello %FULL_NAME%,\n"
			+ "This is an Execution-Record alert message.\n\n" 
			+ "The following Execution-Record Error occured:\n"
			+ "	-> Error Type:			%ERROR_TYPE%\n"
			+ "	-> Organization Name:		%ORGANIZATION_NAME%\n"
			+ "	-> Scenario Name:		%SCENARIO_NAME%\n"
			+ "	-> Scenario ID:			%SCENARIO_ID%\n"
			+ "	-> Source Name:			%SOURCE_NAME%\n"
			+ "	-> Source ID:			%SOURCE_ID%\n"
			+ "	-> Execution-Record Error:	%ERROR%\n"
			+ "	-> Last Time-Stamp:		%TIME_STAMP%\n\n" + "Thank you,\n" + "The Brightwave Team.";

	/***
	 * public ExecutionRecordMonitorAlertEmail(String fullName, String email,
	 * SmartzoneMonitorCondition ermc, String scenarioID, ExecutionRecord.ExecutionError er)
	 * 
	 * Constructor that extends the SmartzoneMonitorEmail class.
	 * 
	 * @param fullName - the name of the user receiving the email.
	 * @param email - the email address of the user receiving the email.
	 * @param ermc - the SmartzoneMonitorCondition that holds the data on the
	 *			users being emailed, the time-stamps and the type of error 
	 *			that occurred.
	 * @param scenarioID - the ID of the scenario that the execution record 
	 * 		error occurred in.
	 * @param er - the ExecutionRecord.ExecutionError that holds details pertaining to
	 * 		the execution record error that occurred.	
	 */
	public ExecutionRecordMonitorAlertEmail(String fullName, String email, 
			SmartzoneMonitorCondition ermc, String scenarioID, 
			ExecutionRecord.ExecutionError er) {
		// The recipient name and address are kept by SmartzoneMonitorEmail; this class only adds
		// the fields the templates need.
		super(fullName, email);
		this.ermc = ermc;
		this.scenarioID = scenarioID;
		this.er = er;
	}

	/***
	 * void composeSubject()
	 * 
	 * Composes the subject line of the email message by replacing key
	 * words in the BASE_SUBJECT with values contained in other objects.
	 */
	@Override
	protected void composeSubject() {
		// %ERROR% is replaced last, so the error text is not scanned for the other two tokens.
		// String.replace throws on a null replacement, so organizationName, errorSubject and
		// er.error must be set.
		this.emailSubject = BASE_SUBJECT.replace("%ORGANIZATION_NAME%", ermc.organizationName)
				.replace("%ERROR_SUBJECT%", ermc.errorSubject)
				.replace("%ERROR%", er.error);
	}

	/***
	 * void composeMessageBody()
	 * 
	 * Composes the message body line of the email message by replacing
	 * key words in the BASE_BODY with values contained in other objects.
	 */
	@Override
	protected void composeMessageBody() {
		// lastTimestamp is read as epoch milliseconds and printed with Date.toString in the
		// server's default time zone. A value of 0, as after a reset, prints the epoch.
		Date date = new Date(ermc.lastTimestamp);
		this.emailMessage = BASE_BODY.replace("%FULL_NAME%", this.fullName)
									 .replace("%ERROR_TYPE%", ermc.conditionText)
				                	 .replace("%ORGANIZATION_NAME%", ermc.organizationName)
				                 	 .replace("%SCENARIO_NAME%", ermc.scenarioName)
				                 	 .replace("%SCENARIO_ID%", scenarioID)
				                 	 .replace("%SOURCE_NAME%", er.sourceName)
				                 	 .replace("%SOURCE_ID%", er.sourceID)
				                 	 .replace("%ERROR%", er.error)
				                 	 .replace("%TIME_STAMP%", date.toString());
	}
}
