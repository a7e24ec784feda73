/*
 * Raises a low-heap alert for a server in the latest pull whose time since start is above
 * MINUTES_THRESHOLD while its available heap is below VALUE_THRESHOLD. It sends a cleared notice
 * once the heap is above the threshold or the time since start falls under it. Both checks walk
 * the condition's latest-pull map, and the previous-pull map only feeds the change table of the
 * alert. No new alert goes out while msgSent is set.
 */
package com.seltanex.monitor;

import java.util.HashMap;

public class ServersDataMonitorErrorConditionHeapLow extends ServersDataMonitorErrorCondition
{
    /**
     * Compared directly with timeSinceStart as parsed by ServerDataToCompare. Both the alert test
     * and the clear test use strict comparisons, so a value exactly equal to it neither raises nor
     * clears.
     */
    private final long MINUTES_THRESHOLD = 1800000;
    private final double VALUE_THRESHOLD = 2;
    
    private final String ERROR_SUBJECT = "Available Heap";
    private final String ERROR_VALUE = "%VALUE% with Time-since-Start of %TIME_VALUE%";

    public ServersDataMonitorErrorConditionHeapLow()
    {
        super( ServerDataMonitorConditionType.LOW_HEAP.getValue());
    }
    
    @Override
    public void checkWarningCondition(final long timeStamp) throws NumberFormatException
    {
        if (this.msgSent) return;
        
        ServerDataToCompare newServData, oldServData;
        HashMap<String, String> newSer, oldSer;
        String timeString;
        
        for (String newSerKey : this.diagnosticConnectionData.keySet() )
        {   
            newSer = this.diagnosticConnectionData.get(newSerKey);
            
            if (newSer == null)
                continue;
            
            newServData = new ServerDataToCompare(newSer);
            oldServData = null;
            
            oldSer = this.lastDiagnosticConnectionData.get( newSerKey );
            // The raw text is kept only for the alert wording, while the comparison below uses the
            // parsed timeSinceStart.
            timeString = newSer.get("Time since start");

            if (oldSer != null) oldServData = new ServerDataToCompare(oldSer);
            
            // Example: timeSinceStart 2000000 and availableHeap 1.5 raise the alert. An
            // availableHeap of exactly 2 raises nothing here, and checkConditionsNeedReset does
            // not clear it either, because that needs a heap above 2.
            if (newServData.timeSinceStart > MINUTES_THRESHOLD && newServData.availableHeap < VALUE_THRESHOLD)
            {
                this.lastTimestamp = timeStamp;
                this.errorSubject = ERROR_SUBJECT;
                this.errorValue = ERROR_VALUE.replace("%VALUE%", Double.toString(newServData.availableHeap))
                                             .replace("%TIME_VALUE%", timeString.trim());
                this.dataDifferences = ServerDataChanges.getServerDataChanges(newServData, oldServData);
                // Once a send to every user succeeds, msgSent is set. Later servers in this loop
                // still overwrite the error fields, but their sendNotification calls return
                // without mailing.
                this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT, newSerKey);
            }
            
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
            
            // The cleared type gets past sendNotification's msgSent check, so each server meeting
            // this test is sent a cleared email on every call.
            if (newServData.availableHeap > VALUE_THRESHOLD || newServData.timeSinceStart < MINUTES_THRESHOLD)
            {
                this.sendNotification(SmartzoneMonitorEmailType.SERVER_DATA_ALERT_CLEARED, newSerKey);
                this.resetAllErrorConditionFlags();
            }
            
        }
    }
}
