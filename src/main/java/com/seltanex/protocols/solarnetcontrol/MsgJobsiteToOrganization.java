/*
 * Message holding a dry-run flag and a console message string; invoke dispatches it to the
 * handler's convertJobsiteToOrganization.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgJobsiteToOrganization extends SolarNetControlMessage
{

	public final static int ID = 0x0037;
	  
	
	public Boolean isDryRun;
	public String consoleMessage;
	
    @Override
    public void invoke(SolarNetControlPacketHandler h)
    {
        h.convertJobsiteToOrganization(this);
    }
    
}
