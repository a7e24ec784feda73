/*
 * Builds the alert email for one server from a monitor condition. The two overridden methods fill
 * the inherited emailSubject and emailMessage fields. The subject uses the condition's error
 * subject. The body is the BASE_BODY template with its placeholders replaced in three passes: the
 * values just pulled (diagnosticConnectionData), the values saved from the previous pull
 * (lastDiagnosticConnectionData) and the condition's computed dataDifferences. Both maps are keyed
 * by server name, so serverName selects which server's row of values goes into the table.
 */
package com.seltanex.monitor;

import com.seltanex.info.Log;

import java.util.Date;
import java.util.HashMap;

public class ServersDataMonitorAlertEmail extends SmartzoneMonitorEmail {
	
	/**
	 * Condition whose texts, timestamp, data maps and differences are read only when the subject
	 * and body are composed, so the email reflects the condition's state at that moment, not at
	 * construction.
	 */
	private SmartzoneMonitorCondition ermc;
	/**
	 * Key into the condition's per-server data maps and the value shown for %SERVER%.
	 */
	private String serverName;
	
	private static final String  LOG_ID   = "SMARTZONE_MONITOR_ALERT_EMAIL";
	/**
	 * %ERROR_SUBJECT% is replaced by the condition's errorSubject, or by "undefined" when that is
	 * null.
	 */
	private static final String  BASE_SUBJECT                     = "Alert: Server [%ERROR_SUBJECT%]";
	/**
	 * Each table cell placeholder sits between a single space on each side, and is filled with a
	 * value padded to 23 characters, which makes 25 characters in all and matches the width of the
	 * header columns.
	 */
	private final        String  BASE_BODY                        = "Hello %FULL_NAME%,\nThis is an Server-Data alert message.\n\n" + 
		                                                            "The following Server-Data Error occured:\n" + 
		                                                            "\t-> Error Type: %ERROR_TYPE%\n" +
		                                                            "\t-> Parameter of Interest for this notification: %ERROR_SUBJECT%\n" + 
		                                                            "\t-> Parameter of Interest's change that triggered this notification: %ERROR_VALUE%\n" + 
		                                                            "\t-> Most Recent Data Pulled On: %TIME_STAMP%\n\n" + 
		                                                            "\t Server: %SERVER%\n" + 
		                                                            "\t ____________________________________________________________________________________________________________\n"  +
		                                                            "\t | Data-Point                 | Last Pulled Data        | Previous Saved Data     | Data-Variation (value)  |\n" +
		                                                            "\t |____________________________|_________________________|_________________________|_________________________|\n"  +
		                                                            
		                                                            "\t | Time Since Start           | %LAST_TIME_SINCE_START% | %PREV_TIME_SINCE_START% | %CHANGE_TIME_SINCE_START% |\n" +
		                                                            "\t | Available Heap             | %LAST_AVAILABLE_HEAP% | %PREV_AVAILABLE_HEAP% | %CHANGE_AVAILABLE_HEAP% |\n" +
		                                                            "\t | Mongo Query Time           | %LAST_MONGO_QUERY_TIME% | %PREV_MONGO_QUERY_TIME% | %CHANGE_MONGO_QUERY_TIME% |\n" +
		                                                            "\t | Mongo Save Time            | %LAST_MONGO_SAVE_TIME% | %PREV_MONGO_SAVE_TIME% | %CHANGE_MONGO_SAVE_TIME% |\n" +
		                                                            "\t | Active Assigned Units      | %LAST_ACTIVE_ASSIGNED_UNITS% | %PREV_ACTIVE_ASSIGNED_UNITS% | %CHANGE_ACTIVE_ASSIGNED_UNITS% |\n" +
		                                                            "\t | Connected Assigned Units   | %LAST_CONNECTED_ASSIGNED_UNITS% | %PREV_CONNECTED_ASSIGNED_UNITS% | %CHANGE_CONNECTED_ASSIGNED_UNITS% |\n" +
		                                                            "\t | Active Server              | %LAST_ACTIVE_SERVER% | %PREV_ACTIVE_SERVER% | %CHANGE_ACTIVE_SERVER% |\n" +
		                                                            
		                                                            "\t |____________________________|_________________________|_________________________|_________________________|\n"  +
		                                                            
		                                                            "\n\n" + 
		                                                            "Thank you,\nThe SolarTech Team.";
	
	
	/***
	 * 
	 * @param fullName   - the full name of user to add to email
	 * @param email      - the email address of user to receive mail
	 * @param ermc       - the current SmartzoneMonitorCondition instance
	 * @param serverName - the server the data was pulled from
	 */
	public ServersDataMonitorAlertEmail(  String fullName , String email , SmartzoneMonitorCondition ermc , String serverName  ) {
		super(  fullName , email  );
		this.ermc     = ermc;
		this.serverName = serverName;
	}
	
	/**
	 * Compose the email alert subject line from the condition's error subject.
	 */
	@Override
	protected void composeSubject() {
		// String.replace swaps every occurrence, so the subject never keeps a literal placeholder
		// even when errorSubject is null.
		emailSubject = BASE_SUBJECT.replace("%ERROR_SUBJECT%", ermc.errorSubject != null? ermc.errorSubject : "undefined" );
	}
	
	/**
	 * Compose the email alert's body from the current and previous data pulled from the server.
	 */
	@Override
	protected void composeMessageBody() {
		HashMap<String,String> tempServData;
		
		try {
			// The timestamp is taken from the condition, not from the pull itself, and
			// Date.toString renders it in the JVM's default time zone.
			Date date = new Date(  ermc.lastTimestamp  );
			// If this server has no entry in the current data, tempServData is null. The first get
			// below then throws, the catch logs it, and emailMessage is left without the body from
			// this call.
			tempServData = ermc.diagnosticConnectionData.get( serverName );
			// First pass: header texts and the "Last Pulled Data" column. "%23s" right-aligns each
			// value in 23 characters, e.g. "426.0G" gets 17 leading spaces and the 21-character
			// "[Value NOT AVAILABLE]" gets 2. Values longer than 23 characters are not cut, so
			// they widen their row.
			emailMessage = BASE_BODY.replace("%FULL_NAME%"  , fullName)
			        .replace("%ERROR_TYPE%", ermc.conditionText != null ? ermc.conditionText : "[Value NOT AVAILABLE]"  )
					.replace("%ERROR_SUBJECT%", ermc.errorSubject != null ? ermc.errorSubject : "[Value NOT AVAILABLE]"  )
					.replace("%ERROR_VALUE%" , ermc.errorValue != null? ermc.errorValue : "[Value NOT AVAILABLE]" )
			        .replace("%TIME_STAMP%", date.toString()  )
			        .replace("%SERVER%"    , serverName  )
			        .replace("%LAST_TIME_SINCE_START%", String.format("%23s", tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) != null ? tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_TIME_SINCE_START%", String.format("%23s", tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) != null ? tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_AVAILABLE_HEAP%", String.format("%23s", tempServData.get( ServerDataToCompare.AVAILABLE_HEAP_KEY ) != null ? tempServData.get( ServerDataToCompare.AVAILABLE_HEAP_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_MONGO_QUERY_TIME%", String.format("%23s", tempServData.get( ServerDataToCompare.MONGO_QUERY_TIME_KEY ) != null ? tempServData.get( ServerDataToCompare.MONGO_QUERY_TIME_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_MONGO_SAVE_TIME%", String.format("%23s", tempServData.get( ServerDataToCompare.MONGO_SAVE_TIME_KEY ) != null ? tempServData.get( ServerDataToCompare.MONGO_SAVE_TIME_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", tempServData.get( ServerDataToCompare.ACTIVE_ASSIGNED_UNITS_KEY ) != null? tempServData.get( ServerDataToCompare.ACTIVE_ASSIGNED_UNITS_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", tempServData.get( ServerDataToCompare.CONNECTED_ASSIGNED_UNITS_KEY ) != null  ? tempServData.get( ServerDataToCompare.CONNECTED_ASSIGNED_UNITS_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%LAST_ACTIVE_SERVER%", String.format("%23s", tempServData.get( ServerDataToCompare.ACTIVE_SERVER_KEY ) != null ? tempServData.get( ServerDataToCompare.ACTIVE_SERVER_KEY ) : "[Value NOT AVAILABLE]" ));
			
			
			// Second pass: the "Previous Saved Data" column. It is filled from the previous pull's
			// map only when that map and this server's entry exist. Otherwise every cell is filled
			// with the placeholder text so that no %PREV_...% token stays in the email.
			if (   ermc.lastDiagnosticConnectionData != null && ermc.lastDiagnosticConnectionData.get( serverName ) != null   ) {
				// Reuses tempServData. The current-pull map is no longer needed once the first
				// pass has run.
				tempServData = ermc.lastDiagnosticConnectionData.get( serverName );
				emailMessage = emailMessage.replace("%PREV_TIME_SINCE_START%", String.format("%23s", tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) != null ? tempServData.get( ServerDataToCompare.TIME_SINCE_START_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_AVAILABLE_HEAP%", String.format("%23s", tempServData.get( ServerDataToCompare.AVAILABLE_HEAP_KEY ) != null? tempServData.get( ServerDataToCompare.AVAILABLE_HEAP_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_MONGO_QUERY_TIME%", String.format("%23s", tempServData.get( ServerDataToCompare.MONGO_QUERY_TIME_KEY ) != null  ? tempServData.get( ServerDataToCompare.MONGO_QUERY_TIME_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_MONGO_SAVE_TIME%", String.format("%23s", tempServData.get( ServerDataToCompare.MONGO_SAVE_TIME_KEY ) != null ? tempServData.get( ServerDataToCompare.MONGO_SAVE_TIME_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", tempServData.get( ServerDataToCompare.ACTIVE_ASSIGNED_UNITS_KEY ) != null ? tempServData.get( ServerDataToCompare.ACTIVE_ASSIGNED_UNITS_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", tempServData.get( ServerDataToCompare.CONNECTED_ASSIGNED_UNITS_KEY ) != null ? tempServData.get( ServerDataToCompare.CONNECTED_ASSIGNED_UNITS_KEY ) : "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_ACTIVE_SERVER%", String.format("%23s", tempServData.get( ServerDataToCompare.ACTIVE_SERVER_KEY ) != null ? tempServData.get( ServerDataToCompare.ACTIVE_SERVER_KEY ) : "[Value NOT AVAILABLE]" ));
			} else {
				// The same seven PREV placeholders as the branch above must be replaced here, so
				// any row added to BASE_BODY has to be added in both branches.
				emailMessage = emailMessage.replace("%PREV_TIME_SINCE_START%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_AVAILABLE_HEAP%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_MONGO_QUERY_TIME%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_MONGO_SAVE_TIME%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", "[Value NOT AVAILABLE]" ))
			        .replace("%PREV_ACTIVE_SERVER%", String.format("%23s", "[Value NOT AVAILABLE]" ));
			}
					
			// Third pass: the "Data-Variation" column from the condition's dataDifferences. A null
			// field shows "[Value NOT AVAILABLE]". Any other value goes through "%s", so its
			// toString() is what appears.
			emailMessage = emailMessage.replace("%CHANGE_TIME_SINCE_START%", String.format("%23s", ermc.dataDifferences.timeSinceStart != null ? ermc.dataDifferences.timeSinceStart : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_AVAILABLE_HEAP%", String.format("%23s", ermc.dataDifferences.availableHeap != null ? ermc.dataDifferences.availableHeap : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_MONGO_QUERY_TIME%", String.format("%23s", ermc.dataDifferences.mongoQueryTime != null ? ermc.dataDifferences.mongoQueryTime : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_MONGO_SAVE_TIME%", String.format("%23s", ermc.dataDifferences.mongoSaveTime != null ? ermc.dataDifferences.mongoSaveTime : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", ermc.dataDifferences.activeAssignedUnits != null ? ermc.dataDifferences.activeAssignedUnits : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", ermc.dataDifferences.connectedAssignedUnits != null ? ermc.dataDifferences.connectedAssignedUnits : "[Value NOT AVAILABLE]" ))
			        .replace("%CHANGE_ACTIVE_SERVER%", String.format("%23s", ermc.dataDifferences.activeServer != null ? ermc.dataDifferences.activeServer : "[Value NOT AVAILABLE]" ));
			
		} catch (  Exception | Error ex  ) {
			// Error is caught as well as Exception, so a failure while composing never leaves this
			// method. It is only logged, and emailMessage keeps whatever value it had before the
			// failing assignment.
			Log.error(  LOG_ID , ex  );
		}
	}
	
}
