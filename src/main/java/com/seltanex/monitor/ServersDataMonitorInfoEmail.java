/*
 * Builds the cleared-alert email about one server from the state of a monitor condition. The
 * subject carries the condition's errorSubject. The body fills a text template with the condition
 * type, subject, value and last timestamp, then with a table whose columns come from three
 * sources: the condition's latest-pull map, its previous-pull map and its dataDifferences, each
 * looked up by server name. The condition is read only when the subject and body are composed, so
 * any change to it after construction shows up in the email.
 */
package com.seltanex.monitor;

import com.seltanex.info.Log;

import java.util.Date;
import java.util.HashMap;

public class ServersDataMonitorInfoEmail extends SmartzoneMonitorEmail
{
    /**
     * The condition whose fields fill the subject and body. Only the reference is kept, so the
     * email shows the values the condition holds at composition time.
     */
    private SmartzoneMonitorCondition ermc;
    
    /**
     * Used as the key into both data maps of the condition, and also as the text put in place of
     * %SERVER%.
     */
    private String serverName;
    
    private final static String LOG_ID = "SMARTZONE_MONITOR_INFO_EMAIL";

    /**
     * The placeholder gets errorSubject, or the word undefined when that is null.
     */
    private static final String BASE_SUBJECT = "Clear: Server [%ERROR_SUBJECT%]";

    /**
     * Placeholders are swapped by plain String.replace, which replaces every occurrence, and a
     * placeholder that is never filled stays in the text as written. Each table column is 23
     * characters wide between its bars, to match the %23s padding used when the cells are filled.
     */
    private final String BASE_BODY = "Hello %FULL_NAME%,\n"
                                     + "This is an Server-Data info message providing "
                                     + "the details of an alert that is no longer active."
                                    
                                     + "\n\nThe following Server-Data Error has been resolved:\n"
                                     + "\t-> Error Type: %ERROR_TYPE%\n"
                                     + "\t-> Parameter of Interest for this notification: %ERROR_SUBJECT%\n"
                                     + "\t-> Parameter of Interest's change that triggered this notification: %ERROR_VALUE%\n"
                                     + "\t-> Most Recent Data Pulled On: %TIME_STAMP%\n"
    
                                     + "\n\t Server: %SERVER%\n"

                                    
                                    + "\t ____________________________________________________________________________________________________________\n"
                                    + "\t | Data-Point                 | Last Pulled Data        | Previous Saved Data     | Data-Variation (value)  |\n"
                                    + "\t |____________________________|_________________________|_________________________|_________________________|\n"
                                    + "\t | Time Since Start           | %LAST_TIME_SINCE_START% | %PREV_TIME_SINCE_START% | %CHANGE_TIME_SINCE_START% |\n"
                                    + "\t | Available Heap             | %LAST_AVAILABLE_HEAP% | %PREV_AVAILABLE_HEAP% | %CHANGE_AVAILABLE_HEAP% |\n"
                                    + "\t | Mongo Query Time           | %LAST_MONGO_QUERY_TIME% | %PREV_MONGO_QUERY_TIME% | %CHANGE_MONGO_QUERY_TIME% |\n"
                                    + "\t | Mongo Save Time            | %LAST_MONGO_SAVE_TIME% | %PREV_MONGO_SAVE_TIME% | %CHANGE_MONGO_SAVE_TIME% |\n"
                                    + "\t | Active Assigned Units      | %LAST_ACTIVE_ASSIGNED_UNITS% | %PREV_ACTIVE_ASSIGNED_UNITS% | %CHANGE_ACTIVE_ASSIGNED_UNITS% |\n"
                                    + "\t | Connected Assigned Units   | %LAST_CONNECTED_ASSIGNED_UNITS% | %PREV_CONNECTED_ASSIGNED_UNITS% | %CHANGE_CONNECTED_ASSIGNED_UNITS% |\n"
                                    + "\t | Active Server              | %LAST_ACTIVE_SERVER% | %PREV_ACTIVE_SERVER% | %CHANGE_ACTIVE_SERVER% |\n"
                                    + "\t |____________________________|_________________________|_________________________|_________________________|\n"

    
                                    +"\n\nThank you,\n"
                                    + "The SolarTech Team.";
    
    /**
     * Creates the info email for a server alert that is no longer active.
     * 
     * @param fullName of the user to be sent the email to. String.
     * @param email of the user to be sent the email to. String.
     * @param ermc SmartzoneMonitorCondition type object whose alert has been cleared.
     * @param serverName the server the email is about.
     */

    public ServersDataMonitorInfoEmail(String fullName, String email,
            final SmartzoneMonitorCondition ermc, final String serverName)
    {
        super(fullName, email);
        // Only references are stored here. Nothing is composed until composeSubject and
        // composeMessageBody run.
        this.ermc = ermc;
        this.serverName = serverName;
    }
    
    @Override
    protected void composeSubject()
    {
        // A null errorSubject gives the subject Clear: Server [undefined].
        this.emailSubject = BASE_SUBJECT.replace("%ERROR_SUBJECT%",
                this.ermc.errorSubject != null ? this.ermc.errorSubject : "undefined");
    }
    
    /**
     * Fills the body template with the condition details and with the latest,
     * previous and changed data of the server. The body is left untouched when
     * there is no latest data for the server.
     */
    @Override
    protected void composeMessageBody()
    {
        try
        {
            // Returning here leaves emailMessage with whatever value it already held, so the body
            // is not filled when there is no condition or no latest-pull map.
            if (this.ermc == null || this.ermc.diagnosticConnectionData == null)
                return;
            
            // lastTimestamp is the timeStamp that the shown check methods store when they raise an
            // alert. Date reads it as milliseconds since the epoch, and toString prints it in the
            // default time zone.
            Date date = new Date(this.ermc.lastTimestamp);
            HashMap<String, String> tempServData;
            
            // A server missing from the latest pull gives null here, and the body is then left
            // unfilled.
            tempServData = this.ermc.diagnosticConnectionData.get(this.serverName);
            
            if (tempServData != null)
            {   
                // A missing value becomes [Value NOT AVAILABLE] rather than null. Each table cell
                // is right-aligned to 23 characters with %23s, so a value of 1.5 gets 20 leading
                // spaces. Values longer than 23 characters are not cut, and they push that row's
                // bars out of line.
                this.emailMessage = this.BASE_BODY
                        .replace("%FULL_NAME%", this.fullName)
                        .replace("%ERROR_TYPE%", this.ermc.conditionText != null ? this.ermc.conditionText : "[Value NOT AVAILABLE]")
                        .replace("%ERROR_SUBJECT%", this.ermc.errorSubject != null? this.ermc.errorSubject : "[Value NOT AVAILABLE]")
                        .replace("%ERROR_VALUE%", this.ermc.errorValue != null? this.ermc.errorValue : "[Value NOT AVAILABLE]" )
                        .replace("%TIME_STAMP%", date.toString())
                        .replace("%SERVER%", this.serverName)

                        .replace("%LAST_TIME_SINCE_START%", String.format("%23s", tempServData.get("Time since start") != null?tempServData.get("Time since start") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_AVAILABLE_HEAP%", String.format("%23s", tempServData.get("Available Heap") != null? tempServData.get("Available Heap") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_MONGO_QUERY_TIME%", String.format("%23s", tempServData.get("Mongo Query Time") != null? tempServData.get("Mongo Query Time") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_MONGO_SAVE_TIME%", String.format("%23s", tempServData.get("Mongo Save Time") != null? tempServData.get("Mongo Save Time") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", tempServData.get("Active Assigned Units") != null? tempServData.get("Active Assigned Units") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", tempServData.get("Connected Assigned Units") != null? tempServData.get("Connected Assigned Units") : "[Value NOT AVAILABLE]"))
                        .replace("%LAST_ACTIVE_SERVER%", String.format("%23s", tempServData.get("Active Server") != null? tempServData.get("Active Server") : "[Value NOT AVAILABLE]"));
                
                // With no previous entry, for example for a server seen for the first time, every
                // previous-data cell shows the not-available text padded to 23 characters.
                if (this.ermc.lastDiagnosticConnectionData == null || this.ermc.lastDiagnosticConnectionData.get(this.serverName) == null)
                {
                    this.emailMessage = this.emailMessage
                            .replace("%PREV_TIME_SINCE_START%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_AVAILABLE_HEAP%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_MONGO_QUERY_TIME%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_MONGO_SAVE_TIME%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", "[Value NOT AVAILABLE]"))
                            .replace("%PREV_ACTIVE_SERVER%", String.format("%23s", "[Value NOT AVAILABLE]"));
                            
                } else
                {
                    // tempServData is reused for the previous pull; the latest-pull values were
                    // already substituted above and are no longer needed.
                    tempServData = ermc.lastDiagnosticConnectionData.get(this.serverName);

                    this.emailMessage = this.emailMessage
                            .replace("%PREV_TIME_SINCE_START%", String.format("%23s", tempServData.get("Time since start") != null?tempServData.get("Time since start") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_AVAILABLE_HEAP%", String.format("%23s", tempServData.get("Available Heap") != null? tempServData.get("Available Heap") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_MONGO_QUERY_TIME%", String.format("%23s", tempServData.get("Mongo Query Time") != null? tempServData.get("Mongo Query Time") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_MONGO_SAVE_TIME%", String.format("%23s", tempServData.get("Mongo Save Time") != null? tempServData.get("Mongo Save Time") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", tempServData.get("Active Assigned Units") != null? tempServData.get("Active Assigned Units") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", tempServData.get("Connected Assigned Units") != null? tempServData.get("Connected Assigned Units") : "[Value NOT AVAILABLE]"))
                            .replace("%PREV_ACTIVE_SERVER%", String.format("%23s", tempServData.get("Active Server") != null? tempServData.get("Active Server") : "[Value NOT AVAILABLE]"));
                }
                
                // The change column reads the fields of dataDifferences, which the check methods
                // set from ServerDataChanges.getServerDataChanges just before sending. A null
                // field shows the not-available text.
                this.emailMessage = this.emailMessage
                        .replace("%CHANGE_TIME_SINCE_START%", String.format("%23s", this.ermc.dataDifferences.timeSinceStart != null? this.ermc.dataDifferences.timeSinceStart : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_AVAILABLE_HEAP%", String.format("%23s", this.ermc.dataDifferences.availableHeap != null? this.ermc.dataDifferences.availableHeap : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_MONGO_QUERY_TIME%", String.format("%23s", this.ermc.dataDifferences.mongoQueryTime != null? this.ermc.dataDifferences.mongoQueryTime : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_MONGO_SAVE_TIME%", String.format("%23s", this.ermc.dataDifferences.mongoSaveTime != null? this.ermc.dataDifferences.mongoSaveTime : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_ACTIVE_ASSIGNED_UNITS%", String.format("%23s", this.ermc.dataDifferences.activeAssignedUnits != null? this.ermc.dataDifferences.activeAssignedUnits : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_CONNECTED_ASSIGNED_UNITS%", String.format("%23s", this.ermc.dataDifferences.connectedAssignedUnits != null? this.ermc.dataDifferences.connectedAssignedUnits : "[Value NOT AVAILABLE]"))
                        .replace("%CHANGE_ACTIVE_SERVER%", String.format("%23s", this.ermc.dataDifferences.activeServer != null? this.ermc.dataDifferences.activeServer : "[Value NOT AVAILABLE]"));
            }
        } catch (final Exception | Error ex)
        {
            // Any Exception or Error raised while filling is logged here and not passed on.
            // Because emailMessage is reassigned after each stage, a throw in a later stage leaves
            // the text from the earlier stages, with the later placeholders still in it.
            Log.error(LOG_ID, ex);
        }
    }
}
