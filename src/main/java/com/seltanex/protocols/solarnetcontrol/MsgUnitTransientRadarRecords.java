/*
 * Request for a unit's transient radar records between startDate and endDate, with three flags
 * that default to false and two arrays of gap strings; invoke dispatches it to the handler's
 * transientRecords.
 */
package com.seltanex.protocols.solarnetcontrol;

public class MsgUnitTransientRadarRecords extends SolarNetControlMessage {

	public final static int ID = 0x0041;
	
	public String unitID;
	public long startDate;
	public long endDate;
	public boolean correctRecords = false;
	public boolean useNetworkStats = false;
	public boolean useBackblazeBackup = false;
	public String[] gapInfo;
	public String[] gapFillInfo;

	public MsgUnitTransientRadarRecords() {
	}
		
    @Override
    public void invoke(SolarNetControlPacketHandler h)
    {
        h.transientRecords(this);
    }

}
