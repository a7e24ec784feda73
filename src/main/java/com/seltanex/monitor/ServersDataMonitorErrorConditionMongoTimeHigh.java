/*
 * Raises an alert for a server in the latest pull whose Mongo query time or save time is above
 * TIME_THRESHOLD, and names which of the two is high. It sends a cleared notice for servers where
 * both times are back under the threshold. When the previous pull has an entry for the same
 * server, it supplies the old value shown beside the new one and the change table; without one,
 * the old times count as 0. Alerts are skipped while msgSent is set.
 */
package com.seltanex.monitor;

import java.util.HashMap;

public class ServersDataMonitorErrorConditionMongoTimeHigh extends ServersDataMonitorErrorCondition
{
    private final int TIME_THRESHOLD = 10000;
    
    /**
     * Used only when both times are high. Each placeholder gets the getMongoTime text for that
     * metric on its own indented line.
     */
    private final String ERROR_VALUE = "\n"
                                       + "\t\tMongo-Query-Time: %QUERY_VALUE%\n"
                                       + "\t\tMongo-Save-Time: %SAVE_VALUE%";

    public ServersDataMonitorErrorConditionMongoTimeHigh()
    {
        super( ServerDataMonitorConditionType.MONGO_TIME_HIGH.getValue());
        
    }
    
    @Override
    public void checkWarningCondition(final long timeStamp) throws NumberFormatException
    {
        if (this.msgSent) return;
        
        ServerDataToCompare newServData, oldServData;
        HashMap<String, String> newSer, oldSer;
        boolean queryTimeIsSuspicious, saveTimeIsSuspicious;
        
        for (String newSerKey : this.diagnosticConnectionData.keySet() )
        {   
            newSer = this.diagnosticConnectionData.get(newSerKey);
            
            if (newSer == null)
                continue;
            
            newServData = new ServerDataToCompare(newSer);
            oldServData = null;
            
            oldSer = this.lastDiagnosticConnectionData.get( newSerKey );
            
            // Having no previous entry leaves oldServData null, and the branches below turn that
            // into an old time of 0.
            if (oldSer != null) oldServData = new ServerDataToCompare(oldSer);
            
            queryTimeIsSuspicious = newServData.mongoQueryTime > TIME_THRESHOLD;
            saveTimeIsSuspicious = newServData.mongoSaveTime > TIME_THRESHOLD;
            
            if (!queryTimeIsSuspicious && !saveTimeIsSuspicious)
                continue;
            
            // Example with TIME_THRESHOLD 10000: query 12000 and save 15000 take this branch,
            // query 12000 and save 8000 take the next, and query 8000 and save 15000 fall to the
            // last.
            if (queryTimeIsSuspicious && saveTimeIsSuspicious)
            {
                this.errorSubject = "Mongo-Query-Time & Mongo-Save-Time";
                this.errorValue = ERROR_VALUE
                                    .replaceAll("%QUERY_VALUE%", ServerDataChanges.getMongoTime(newServData.mongoQueryTime, oldServData != null? oldServData.mongoQueryTime : 0))
                                    .replaceAll("%SAVE_VALUE%", ServerDataChanges.getMongoTime(newServData.mongoSaveTime, oldServData != null? oldServData.mongoSaveTime : 0));

            } else if (queryTimeIsSuspicious && newServData.mongoSaveTime <= TIME_THRESHOLD)
            {
                // With the both-high case already taken, the save test on this branch always
                // holds, so this branch runs whenever only the query time is high.
                this.errorSubject = "Mongo-Query-Time";
                this.errorValue = ServerDataChanges.getMongoTime(newServData.mongoQueryTime, oldServData != null? oldServData.mongoQueryTime : 0);
                
            } else
            {
                // Reached only when the save time alone is above the threshold.
                this.errorSubject = "Mongo-Save-Time";
                this.errorValue = ServerDataChanges.getMongoTime(newServData.mongoSaveTime, oldServData != null? oldServData.mongoSaveTime : 0);
            }
                
            // sendNotification hands this condition itself to the email factory, so these fields
            // must be set before the call for the email to read them.
            this.lastTimestamp = timeStamp;
            this.dataDifferences = ServerDataChanges.getServerDataChanges(newServData, oldServData);
            this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT, newSerKey);
        }
    }
    
    @Override
    public void checkConditionsNeedReset()
    {
        ServerDataToCompare newServData;
        HashMap<String, String> newSer;
        
        for (String newSerKey : this.diagnosticConnectionData.keySet() )
        {   
            newSer = this.diagnosticConnectionData.get(newSerKey);
            
            if (newSer == null)
                continue;
            
            newServData = new ServerDataToCompare(newSer);
            
            // Both times must be strictly below 10000 to clear. A time of exactly 10000 neither
            // alerts, since that needs more than 10000, nor clears.
            if (newServData.mongoQueryTime < TIME_THRESHOLD && newServData.mongoSaveTime < TIME_THRESHOLD)
            {
                // The cleared type gets past the msgSent check in sendNotification, so every
                // server that meets this test is mailed on each call.
                this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT_CLEARED, newSerKey);
                this.resetAllErrorConditionFlags();
            }
            
        }
    }
}
