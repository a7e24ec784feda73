package com.seltanex.monitor;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.util.HashMap;

/**
 * Base for server-data conditions; subclasses decide when to alert or clear, this class sends the
 * mails and keeps the latest and previous pulls keyed by server.
 */
public class ServersDataMonitorErrorCondition extends SmartzoneMonitorCondition
{
    private final static String LOG_ID = "SERVER_DATA_MONITOR_ERROR_CONDITION";

    /**
     * This is the de facto constructor of the Error Condition. The error
     * condition stores TWO HashMaps for data storage:
     *
     * -> a Hashmap to keep the previous MONITORING data pull from the servers.
     * This Hashmap provides the 'before' view on the emails.
     *
     * -> a Hashmap to keep the LATEST MONITORING data pull from the servers.
     * Its content provides the most recent data that the code can operate
     * checks on and the 'after' view on the emails.
     *
     * @param conditionText a brief but descriptive title for the
     * configurations of the condition to be constructed.
     */
    public ServersDataMonitorErrorCondition( String conditionText)
    {
        this.msgSent = false;
        this.conditionText = conditionText;
        this.diagnosticConnectionData  = new HashMap<>();
        this.lastDiagnosticConnectionData = new HashMap<>();     
    }


    @Override
    /*
     * Copies the data stored in the HashMap of "DiagnosticConnectionData"
     * (data from latest pull) into the HashMap of LastDiagnosticConnectionData.
     */
    public void setLastDiagnosticConnectionData()
    {
         // putAll overwrites entries for servers in the latest pull but keeps entries for servers
         // missing from it, so an old server's previous data survives until it reports again.
         lastDiagnosticConnectionData.putAll(diagnosticConnectionData);
    }
    
    /**
     * Prepares and sends the email to every user to alert about the server.
     *
     * Nothing is sent when an alert has already been sent, unless the
     * notification clears the alert.
     * 
     * @param notificationType the kind of email to build.
     * @param serverKey This is a parameter that is passed as-be to the emails
     * so that their content can be compiled in their most specific format.
     * Nothing is sent when it is null.
     */
    @Override
    public void sendNotification(final SmartzoneMonitorEmailType notificationType,
            final String serverKey)
    {
        
        // Once an alert is sent, further alerts are suppressed; only a clear notification may
        // still go out, and it is what lets the flags be reset.
        if (this.msgSent && notificationType != SmartzoneMonitorEmailType.SERVER_DATA_ALERT_CLEARED)
            return;

        // Email every user to alert.
        boolean allEmailsSent = true;
        // Checked before any mail is built, so a null key sends nothing and leaves msgSent
        // unchanged.
        if (serverKey == null) return;
        for (final MsgUserAccount user : this.usersToAlert) {
            final SmartzoneMonitorEmail notificationEmail = SmartzoneMonitorEmailFactory.buildEmail(
                    notificationType, user.fullName, user.email, this, null, null, serverKey);
            // Every user is still mailed after a failure; the flag only records whether any send
            // returned false.
            allEmailsSent = notificationEmail.send() && allEmailsSent;
        }
        SmartzoneMonitor.getStatisticsCollector().countAlertSent();
        // Left unset when a send failed, so the alert is sent again on the next check.
        this.msgSent = allEmailsSent;

        if (!allEmailsSent) Log.error(LOG_ID, "There was a problem while sending the aler email for [%s, %s] to one of the recepients.", serverKey, this.conditionText);
    }
    
}
