/*
 * Response built from the message it answers (passed to the MsgResponse constructor), carrying a
 * dynamic tracking test result of status and messages strings plus the most recent alert history
 * record.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.partnerfeed.DynamicTrackingAlertHistoryDto;

public class MsgPartnerFeedResponse extends MsgResponse {

    public final static int ID = 0x0043;
    
    
    
    public MsgPartnerFeedResponse(SolarNetControlMessage m) {
    	super(m);
    }
    
    public DynamicTrackingTestResult dynamicTrackingTestResult;
    public DynamicTrackingAlertHistoryDto mostRecentHistory;
    
    public static class DynamicTrackingTestResult {
        public String status;
        public String messages;
    }
    
    
}
