package com.seltanex.protocols.carrier;

import java.util.Map;

/**
 * Each boolean picks a debug action on the receiving side; result carries the text reply.
 */
public class MsgDebug extends CarrierControlPacket {
	public static final int ID = 38;
	@Override  public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { 
		h.debug(this); 
	}

	public boolean dumpAllStacks = false;

	public boolean countActiveConnectingThreads = false;

	public boolean regenerateInterchangeReports = false;
	
	public boolean upgradeReport = false;
	
	public boolean debugSolarTrak = false;
	
	public boolean debugServerConnections = false;
	
	public boolean getUnitTimes = false;
	
	public String result;
	
	public boolean checkForDuplicateSolarcomms = false;
	public boolean fetchDuplicateSolarcommsInSolarTechOrganization = false;
	
	public boolean debugOrganization = false;
	public String organizationID = null;
	public String organizationName = null;

	public boolean deleteFontFromDatabase = false;
	/**
	 * Empty by default, not null.
	 */
	public String targetDeleteFontMd5 = "";

    public boolean debugSmartZoneScenarios = false;
    public boolean smartzoneDebugOn = false;
    public String scenarioID = "";

    /**
     * When set, vpnTransportDebug is applied to every VPN transport.
     */
    public boolean setVpnTransportDebug = false;
    public boolean vpnTransportDebug = false;

    public boolean setSmartzoneSensorDebug = false;

    /**
     * A non-null tag asks for the log levels; a non-empty one first sets that tag to
     * setLogLevelValue. The answer carries the levels that differ from the default, by tag.
     */
    public String setLogLevelTag = null;
    public int setLogLevelValue;
    public Map<String, Integer> currentNonDefaultLogLevels;
}
