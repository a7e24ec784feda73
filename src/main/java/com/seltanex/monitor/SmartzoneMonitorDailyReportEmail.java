/*
 * Fills a fixed plain-text template with one recipient's name and the counts from a statistics
 * snapshot. The base class's send calls composeSubject and then composeMessageBody before mailing.
 * Both methods therefore only set the protected emailSubject and emailMessage fields. The
 * statistics are read when the body is composed, not at construction.
 */
package com.seltanex.monitor;

/**************************************************************************************************************************
 * Composes the daily report email of the monitor.
 * 
 *
 **************************************************************************************************************************/
public class SmartzoneMonitorDailyReportEmail extends SmartzoneMonitorEmail
{
	/**
	 * Held by reference and read only inside composeMessageBody.
	 */
	private SmartzoneMonitorStatistics statistics;
	
	/**
	 * Each token is replaced literally by String.replace, at every place it occurs in the
	 * template.
	 */
	private final static String FULL_NAME_PLACEHOLDER 		= "%FULL_NAME%";
	private final static String UPTIME_PLACEHOLDER 			= "%UPTIME%";
	private final static String RECORDS_PLACEHOLDER 		= "%RECORDS%";
	private final static String ORGANIZATIONS_PLACEHOLDER 	= "%ORGANIZATIONS%";
	private final static String SCENARIOS_PLACEHOLDER 		= "%SCENARIOS%";
	private final static String ALERTS_SENT_PLACEHOLDER 	= "%ALERTS_SENT%";
	private final static String ALERTS_IGNORED_PLACEHOLDER 	= "%ALERTS_IGNORED%";
	
	private final static String BASE_SUBJECT = "Smartzone Monitor daily report";
	private final String BASE_BODY = "Hello " + FULL_NAME_PLACEHOLDER + ",\n"+
	                                 "This is the Smartzone Monitor daily report.\n" +
	                                 "These counts are for the last 24 hours of this runtime.\n" +
	                                 "\t-> Uptime: " + UPTIME_PLACEHOLDER + "\n" +
	                                 "\t-> Execution records: " + RECORDS_PLACEHOLDER + "\n" +
	                                 "\t-> Organizations: " + ORGANIZATIONS_PLACEHOLDER + "\n" +
	                                 "\t-> Scenarios: " + SCENARIOS_PLACEHOLDER + "\n" +
	                                 "\t-> Alerts sent: " + ALERTS_SENT_PLACEHOLDER + "\n" +
	                                 "\t-> Alerts ignored: " + ALERTS_IGNORED_PLACEHOLDER + "\n\n" +
	                                 "Thank you,\n" +
	                                 "The Monitoring Team.";
		
	public SmartzoneMonitorDailyReportEmail(String fullName, String email, SmartzoneMonitorStatistics statistics )
	{
		super( fullName, email );
		this.statistics = statistics;
	}
	
	/**
	 * Populates the property 'emailSubject'.
	 */
	@Override
	protected void composeSubject()
	{
		// The subject is fixed, so it is the same for every recipient and every day.
		this.emailSubject = BASE_SUBJECT;
	}

	/**
	 * Populates the property 'emailMessage'.
	 */
	@Override
	protected void composeMessageBody() {
		// Each count becomes plain decimal text, so an organizationIDs count of 42 appears as
		// "42".
		String organizationsString = String.valueOf(this.statistics.organizationIDs);
		String scenariosString = String.valueOf(this.statistics.scenarioIDs);
		String executionRecordsString = String.valueOf(this.statistics.executionRecords);
		String alertsSentString = String.valueOf(this.statistics.alertsSent);
		String alertsIgnoredString = String.valueOf(this.statistics.alertsIgnored);

		// String.replace throws NullPointerException if a replacement is null, for example a null
		// fullName or uptimeString. The exception propagates into send, which catches it, logs it
		// and returns false without mailing.
		this.emailMessage = 
		BASE_BODY
			.replace(FULL_NAME_PLACEHOLDER, this.fullName)
			.replace(UPTIME_PLACEHOLDER, this.statistics.uptimeString)
			.replace(ORGANIZATIONS_PLACEHOLDER, organizationsString)
			.replace(SCENARIOS_PLACEHOLDER, scenariosString)
			.replace(RECORDS_PLACEHOLDER, executionRecordsString)
			.replace(ALERTS_SENT_PLACEHOLDER, alertsSentString)
			.replace(ALERTS_IGNORED_PLACEHOLDER, alertsIgnoredString);
	}
}
