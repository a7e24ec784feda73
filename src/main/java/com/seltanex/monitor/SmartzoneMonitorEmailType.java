/*
 * Names the four kinds of monitor email that SmartzoneMonitorEmailFactory switches on. Each one
 * carries a readable label.
 */
package com.seltanex.monitor;

public enum SmartzoneMonitorEmailType
{
	ALERT						( "Alert-Monitoring-Message" ),
	ALERT_CLEARED				( "Alert-Cleared Message" ),
	SERVER_DATA_ALERT 			( "Server-Data Monitoring-Alert-Message" ),
	SERVER_DATA_ALERT_CLEARED	( "Server-Data Alert-Cleared Message" );
	
	public final String label;

    private SmartzoneMonitorEmailType( String label )
    {
        this.label = label;
    }
}
