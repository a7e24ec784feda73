/*
 * Raises an alert when a server's connected assigned units dropped by more than
 * UNITS_DIFF_THRESHOLD between the previous and the latest pull while its time since start kept
 * growing, so a restart does not count. A server with no previous entry is not checked; its latest
 * data is stored instead as the baseline for the next pull. The reset check clears a server once
 * the drop is under the threshold or its time since start has stopped growing.
 */
package com.seltanex.monitor;

import java.util.HashMap;

public class ServersDataMonitorErrorConditionUnitsLow extends ServersDataMonitorErrorCondition
{
    
    private final int UNITS_DIFF_THRESHOLD = 500;

    private final String ERROR_SUBJECT = "Connected Assigned Units";

    public ServersDataMonitorErrorConditionUnitsLow()
    {
        super( ServerDataMonitorConditionType.UNIT_DECREASE_WITHOUT_RESTART.getValue());
    }
    
    @Override
    public void checkWarningCondition(final long timeStamp) throws NumberFormatException
    {
        if (this.msgSent) return;
        
        ServerDataToCompare newServData, oldServData;
        HashMap<String, String> newSer, oldSer;
        for (String newSerKey : this.diagnosticConnectionData.keySet() )
        {
            newSer = this.diagnosticConnectionData.get(newSerKey);

            if (newSer == null)
                continue;

            newServData = new ServerDataToCompare(newSer);

            oldSer = this.lastDiagnosticConnectionData.get(newSerKey);
            
            if (oldSer != null)
            {
                oldServData = new ServerDataToCompare(oldSer);

                // Example: old 2000 units and new 1400 with a rising time since start give a drop
                // of 600, which is above 500 and alerts. A drop of exactly 500 neither alerts here
                // nor clears below. A rise in units makes the difference negative and never
                // alerts.
                if ( (newServData.timeSinceStart > oldServData.timeSinceStart)
                        && (oldServData.connectedAssignedUnits - newServData.connectedAssignedUnits) > UNITS_DIFF_THRESHOLD)
                {

                    this.lastTimestamp = timeStamp;
                    this.errorSubject = ERROR_SUBJECT;
                    this.errorValue = ServerDataChanges.getUnits(newServData.connectedAssignedUnits, oldServData.connectedAssignedUnits);
                    this.dataDifferences = ServerDataChanges.getServerDataChanges(newServData, oldServData);
                    this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT, newSerKey);
                }
            
            } else
            {
                // Stores the same map object that is held in the latest-pull map, so the next pull
                // for this server is compared against it.
                this.lastDiagnosticConnectionData.put( newSerKey, newSer );
            }
        }
    }
    
    @Override
    public void checkConditionsNeedReset()
    {
        ServerDataToCompare newServData, oldServData = null;
        HashMap<String, String> newSer, oldSer;
        
        for (String newSerKey : this.diagnosticConnectionData.keySet() )
        {   
            newSer = this.diagnosticConnectionData.get(newSerKey);
            
            if (newSer == null)
                continue;
            
            newServData = new ServerDataToCompare(newSer);
            
            oldSer = this.lastDiagnosticConnectionData.get( newSerKey );
            
            // A server with no previous entry is neither cleared nor reported.
            if (oldSer == null)
                continue;
            
            oldServData = new ServerDataToCompare(oldSer);
            
            // An old time since start equal to or above the new one is taken as a restart, and it
            // clears whatever the unit drop is.
            if ( (oldServData.connectedAssignedUnits - newServData.connectedAssignedUnits) < UNITS_DIFF_THRESHOLD
                        || oldServData.timeSinceStart >= newServData.timeSinceStart)
            {
                this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT_CLEARED, newSerKey);
                this.resetAllErrorConditionFlags();
            }
            
        }
    }
}
