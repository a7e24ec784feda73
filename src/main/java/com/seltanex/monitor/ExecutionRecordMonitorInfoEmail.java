package com.seltanex.monitor;

import com.seltanex.its.ExecutionRecord;

import java.util.Date;

/**
 * Info email sent when an execution-record alert clears; it uses the same tokens as the alert
 * email.
 */
public class ExecutionRecordMonitorInfoEmail extends SmartzoneMonitorEmail {
	private SmartzoneMonitorCondition ermc;
	private String scenarioID;
	private ExecutionRecord.ExecutionError er;

	/**
	 * Subject starts with Clear where the alert starts with Alert, so the two can be told apart.
	 * Replacement is literal and needs non-null values.
	 */
	private final static String BASE_SUBJECT = "Clear: %ORGANIZATION_NAME% [%ERROR_SUBJECT%] - \"%ERROR%\"";
	private final String BASE_BODY = "Hello %FULL_NAME%,\n"
			+ "This is an Execution-Record info message providing the details of an alert that is no longer active.\n\n"
			+ "The following Execution-Record Error has been resolved:\n"
			+ "	-> Error Type:			%ERROR_TYPE%\n"
			+ "	-> Organization Name:		%ORGANIZATION_NAME%\n"
			+ "	-> Scenario Name:		%SCENARIO_NAME%\n"
			+ "	-> Scenario ID:			%SCENARIO_ID%\n"
			+ "	-> Source Name:			%SOURCE_NAME%\n"
			+ "	-> Source ID:			%SOURCE_ID%\n"
			+ "	-> Execution-Record Error:	%ERROR%\n"
			+ "	-> Last Time-Stamp:		%TIME_STAMP%\n\n" + "Thank you,\n" + "The Brightwave Team.";

	/***
	 * ExecutionRecordMonitorInfoEmail(String fullName, String email, SmartzoneMonitorCondition ermc, String scenarioID,
	 * ExecutionRecord.ExecutionError er) Constructor that extends the SmartzoneMonitorEmail class. Additional fields are
	 * used to populate the values of constant string body message template BASE_BODY.
	 * 
	 * @param fullName - the full name of the user receiving the alert info email.
	 * @param email - the email address of the user that will receive the email.
	 * @param ermc - the SmartzoneMonitorCondition holding the condition text, the organization and scenario
	 * 			names and the time-stamps.
	 * @param scenarioID - the ID of the scenario that the execution record error occurred in.
	 * @param er - the ExecutionRecord.ExecutionError holding the details of the error.
	 */
	public ExecutionRecordMonitorInfoEmail(String fullName, String email, 
			SmartzoneMonitorCondition ermc, String scenarioID, 
			ExecutionRecord.ExecutionError er) {
		// The recipient name and address are kept by the superclass.
		super(fullName, email);
		this.ermc = ermc;
		this.scenarioID = scenarioID;
		this.er = er;
	}

	/**
	 * Composes the subject line of the email message by replacing key words in the BASE_SUBJECT with values contained in
	 * other objects.
	 */
	@Override
	protected void composeSubject() {
		// Same order as the alert subject: organization, subject, then error text. A null value
		// throws.
		this.emailSubject = BASE_SUBJECT.replace("%ORGANIZATION_NAME%", ermc.organizationName)
				.replace("%ERROR_SUBJECT%", ermc.errorSubject).replace("%ERROR%", er.error);
	}

	/**
	 * Composes the message body line of the email message by replacing key words in the BASE_BODY with values contained
	 * in other objects.
	 */
	@Override
	protected void composeMessageBody() {
		// The epoch milliseconds are printed in the server's default zone. A reset value of 0
		// shows the epoch.
		Date date = new Date(ermc.lastTimestamp);
		this.emailMessage = BASE_BODY.replace("%FULL_NAME%", this.fullName).replace("%ERROR_TYPE%", ermc.conditionText)
				.replace("%ORGANIZATION_NAME%", ermc.organizationName).replace("%SCENARIO_NAME%", ermc.scenarioName)
				.replace("%SCENARIO_ID%", scenarioID).replace("%SOURCE_NAME%", er.sourceName)
				.replace("%SOURCE_ID%", er.sourceID).replace("%ERROR%", er.error)
				.replace("%TIME_STAMP%", date.toString());
	}
}
